/*
 * Lists install records and lets the user act on them. show rebuilds every row from
 * InstallStatus.visibleRecords. Each button runs its action and then calls show again, so the
 * screen matches the records. onStop calls InstallStatus.seen.
 */
package com.callatec.agent

import android.app.Activity
import android.os.Bundle
import android.widget.*

class InstallationActivity : Activity() {
    private lateinit var list: LinearLayout
    override fun onCreate(b: Bundle?) { super.onCreate(b); list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; setContentView(ScrollView(this).apply { addView(list) }) }
    override fun onResume() { super.onResume(); InstallStatus.bind(this); show() }
    override fun onPause() { InstallStatus.unbind(this); super.onPause() }
    override fun onStop() { InstallStatus.seen(this); super.onStop() }
    private fun show() {
        list.removeAllViews(); val rs = InstallStatus.visibleRecords(this)
        if (rs.isEmpty()) list.addView(TextView(this).apply { text = "No app installations" })
        for (o in rs) { val id = o.getInt("id"); val st = o.optString("stage"); val p = o.optInt("percent", -1)
            // Blank parts are dropped. A record with no name, package "x", stage "Downloading",
            // percent 42 and no detail shows "x\nDownloading 42%". A percent of -1 shows the stage
            // alone.
            list.addView(TextView(this).apply { text = listOf(o.optString("name").ifBlank { o.optString("package") }, if (p >= 0) "$st $p%" else st, o.optString("detail")).filter { it.isNotBlank() }.joinToString("\n") })
            fun button(t: String, f: () -> Unit) = list.addView(Button(this).apply { text = t; setOnClickListener { f(); show() } })
            if (st == "Update available") { button("Install") { InstallStatus.accept(this, id) }; button("Decline") { InstallStatus.decline(this, id) } }
            // Only terminal records and "Result not confirmed" can be dismissed, while offers get
            // Install and Decline instead.
            if (o.optBoolean("terminal") || st == "Result not confirmed") button("Dismiss") { InstallStatus.dismiss(this, id) }
        }
    }
}
