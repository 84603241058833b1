/*
 * Shows the network state and one row per install record, and asks for notification permission on
 * Android 13 and later. On each resume a main-thread coroutine loads both and only then replaces
 * the old views. Tapping a row calls InstallStatus.open.
 */
package com.callatec.launcher

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.*
import com.callatec.agent.InstallStatus
import kotlinx.coroutines.*

class HomeActivity : Activity() {
    private val scope = MainScope()
    private lateinit var box: LinearLayout
    override fun onCreate(b: Bundle?) {
        super.onCreate(b); box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; setContentView(ScrollView(this).apply { addView(box) })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
    override fun onResume() { super.onResume(); val a = this; scope.launch {
        // The scale is the width over 960dp. The test expects a 1920dp screen to turn 24 into a
        // text size of 48.
        val net = loadNetState(a); val rows = loadRows(a); val sp = SpScale(resources.configuration.screenWidthDp / 960f)
        fun line(t: String, size: Float) = TextView(a).apply { text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(size).value); box.addView(this) }
        box.removeAllViews(); line(net, 24f)
        rows.forEach { o -> val p = o.optInt("percent", -1)
            // A row reads "name: stage 42%". The package stands in for a blank name, and a -1
            // percent is left out.
            line("${o.optString("name").ifBlank { o.optString("package") }}: ${o.optString("stage")}${if (p >= 0) " $p%" else ""}", 18f).setOnClickListener { InstallStatus.open(a) } }
    } }
    // Cancelling the scope stops pending loads from adding views to a destroyed activity.
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
