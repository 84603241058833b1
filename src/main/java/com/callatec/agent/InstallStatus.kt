/*
 * Keeps one JSON record per install job in a private SharedPreferences file, keyed by the job id,
 * and mirrors the most recently written record into a single notification. A job is opened by
 * begin or offer and advanced by update until a terminal stage freezes it. accept claims an
 * offered update and hands it to Installer, while decline closes it. recover rewrites records left
 * unfinished by a restart, and flush resends each terminal result until acknowledge marks it. Most
 * methods that read and then write a record are synchronized on this object, so their steps don't
 * interleave.
 */
package com.callatec.agent

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.lang.ref.WeakReference

object InstallStatus {
    private val main = Handler(Looper.getMainLooper())
    private var foreground = WeakReference<Activity>(null)
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("install_status", Context.MODE_PRIVATE)
    /**
     * Non-string or unparsable values are dropped, because the cast failure is caught too. Newest
     * started comes first, and records without started sort last as 0.
     */
    fun records(c: Context): List<JSONObject> = prefs(c).all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }.sortedByDescending { it.optLong("started") }
    @Synchronized fun update(c: Context, id: Int, stage: String, detail: String = "", percent: Int = -1) {
        // An unknown id parses "{}", so it gets a fresh record with no package or started time. A
        // terminal record is never changed again.
        val p = prefs(c); val o = JSONObject(p.getString(id.toString(), "{}")!!); if (o.optBoolean("terminal")) return
        // A percent of -1 means unknown, and notify draws it as an indeterminate bar.
        o.put("id", id).put("stage", stage).put("detail", detail).put("percent", percent)
        // These stages end a record; later updates are ignored.
        if (stage == "Installed successfully" || stage == "Update declined" || stage == "Installation failed") o.put("terminal", true).put("success", stage == "Installed successfully").put("ack", false).put("seen", false)
        // commit writes the record to disk before the notification reflects it.
        p.edit().putString(id.toString(), o.toString()).commit(); notify(c, o)
    }
    @Synchronized fun begin(c: Context, id: Int, pkg: String): Boolean {
        // A repeated push for a known id does not restart the job. It returns false and resends
        // any unacknowledged results instead.
        if (prefs(c).contains(id.toString())) { flush(c); return false }
        // visibleRecords only lists records that carry presentation 2.
        prefs(c).edit().putString(id.toString(), JSONObject().put("id", id).put("package", pkg).put("presentation", 2).put("started", System.currentTimeMillis()).put("stage", "Downloading").toString()).commit(); return true
    }
    /**
     * Jobs still in progress sort first (key 0), and terminal or offered ones after them (key 1).
     * Within each group the oldest comes first, so a Downloading job started at 200 precedes a
     * terminal one started at 100.
     */
    fun visibleRecords(c: Context) = records(c).filter { it.optInt("presentation") == 2 && !it.optBoolean("dismissed") }.sortedWith(compareBy<JSONObject>{ if (it.optBoolean("terminal") || it.optString("stage")=="Update available") 1 else 0 }.thenBy{it.optLong("started")})
    @Synchronized fun offer(c: Context, id: Int, pkg: String, url: String, name: String = "") {
        if (!begin(c, id, pkg)) return
        val o = JSONObject(prefs(c).getString(id.toString(), "{}")!!)
        val fallback = mapOf("com.carriez.flutter_hbb" to "RustDesk", "com.callatec.launcher" to "Box Home", "com.callatec.connector" to "Box Connector", "com.mvas.stb.emu.pro" to "StbEmu", "com.mvas.stb.emu.free" to "StbEmu")
        // For a package that is not installed, getApplicationInfo throws, which yields null here.
        val installed = runCatching { c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(pkg, 0)).toString() }.getOrNull()
        // The name comes from the explicit name, then the installed label, then the fallback map,
        // then "App update".
        o.put("url", url).put("name", name.ifBlank { installed ?: fallback[pkg] ?: "App update" }).put("stage", "Update available")
        prefs(c).edit().putString("$id", o.toString()).commit(); notify(c, o)
    }
    /**
     * Only an "Update available" record can move to Downloading. A second accept therefore gets
     * null, and Installer runs at most once per offer.
     */
    @Synchronized fun claim(c: Context, id: Int): JSONObject? { val pr = prefs(c); val raw = pr.getString(id.toString(), null) ?: return null; val o = JSONObject(raw); if (o.optBoolean("terminal") || o.optString("stage") != "Update available") return null; o.put("stage", "Downloading").put("percent", -1); pr.edit().putString(id.toString(), o.toString()).commit(); return o }
    fun accept(c: Context, id: Int) { val o = claim(c, id) ?: return; Installer.install(c.applicationContext, o.getString("package"), o.getString("url"), id) }
    /**
     * The record becomes terminal with success false, is hidden from the list, and its result is
     * reported.
     */
    @Synchronized fun decline(c: Context, id: Int) { val o = records(c).firstOrNull { it.optInt("id") == id } ?: return; if (o.optString("stage") != "Update available") return; update(c, id, "Update declined", "Customer declined this update. Nothing was downloaded or installed."); dismiss(c, id); flush(c) }
    /**
     * Only finished or unconfirmed records can be hidden. Cancelling id 71 removes the shared
     * notification, whichever record it showed.
     */
    @Synchronized fun dismiss(c: Context, id: Int) { val pr = prefs(c); val raw = pr.getString(id.toString(), null) ?: return; val o = JSONObject(raw); if (o.optBoolean("terminal") || o.optString("stage") == "Result not confirmed") { o.put("dismissed", true); pr.edit().putString(id.toString(), o.toString()).commit(); (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(71) } }
    @Synchronized fun appName(c: Context, id: Int, name: String) { val pr = prefs(c); val raw = pr.getString(id.toString(), null) ?: return; pr.edit().putString(id.toString(), JSONObject(raw).put("name", name).toString()).commit() }
    /**
     * Holding the activity weakly does not keep a finished activity alive.
     */
    fun bind(a: Activity) { foreground = WeakReference(a) }
    /**
     * An older activity unbinding after a newer one bound leaves the newer reference in place.
     */
    fun unbind(a: Activity) { if (foreground.get() === a) foreground.clear() }
    fun open(c: Context) { c.startActivity(Intent(c, InstallationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
    /**
     * Every terminal record in the visible list is marked seen and dismissed.
     */
    @Synchronized fun seen(c: Context) { visibleRecords(c).filter { it.optBoolean("terminal") }.forEach { it.put("seen", true).put("dismissed", true); prefs(c).edit().putString(it.getInt("id").toString(), it.toString()).commit() } }
    @Synchronized fun acknowledge(c: Context, id: Int) {
        val p = prefs(c); val raw = p.getString(id.toString(), null) ?: return
        val o = JSONObject(raw).put("ack", true); p.edit().putString(id.toString(), o.toString()).commit()
    }
    private fun notify(c: Context, o: JSONObject) {
        // Without notification permission on API 33+, the record is still saved, only not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        runCatching {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(NotificationChannel("app_installs", "App installations", NotificationManager.IMPORTANCE_LOW))
            val pi = PendingIntent.getActivity(c, 71, Intent(c, InstallationActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val p = o.optInt("percent", -1)
            // All records share id 71, so each call replaces the notification with the record just
            // written.
            val b = NotificationCompat.Builder(c, "app_installs").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(o.optString("stage")).setContentText(o.optString("name", "App update")).setContentIntent(pi).setOnlyAlertOnce(true).setAutoCancel(o.optBoolean("terminal"))
            // The bar is drawn only for in-progress stages, and a negative percent becomes an
            // indeterminate bar at 0.
            if (!o.optBoolean("terminal") && o.optString("stage") != "Update available") b.setProgress(100, p.coerceAtLeast(0), p < 0)
            nm.notify(71, b.build())
        }
    }
    /**
     * "Result not confirmed" is not terminal, so a later recover rewrites it again and dismiss can
     * still hide it.
     */
    fun recover(c: Context) { records(c).filter { !it.optBoolean("terminal") }.forEach { when (val s = it.optString("stage")) {
        "Downloading", "Preparing installation" -> update(c, it.getInt("id"), "Installation failed", "Transfer was interrupted by an app restart. Please push the APK again.")
        "Update available" -> Unit
        else -> update(c, it.getInt("id"), "Result not confirmed", "The box restarted before a result was saved. Android may still return a result. Please check the app before pushing it again.")
    } } }
    /**
     * Results are sent again on every call until acknowledge sets ack.
     */
    fun flush(c: Context) { records(c).filter { it.optBoolean("terminal") && !it.optBoolean("ack") }.forEach { FleetClient.sendInstallResult(it.getInt("id"), it.optBoolean("success"), it.optString("detail")) } }
}
