/*
 * Receives pushed install commands and reports their outcomes to a fleet server. PushReceiver
 * saves the server address from the broadcast in the "fleet" preferences. It then either records
 * an offer or, if InstallStatus.begin accepts the id, starts Installer. sendInstallResult later
 * reads the same address, and it needs init to have run first.
 */
package com.callatec.agent

import android.content.*
import org.json.JSONObject
import java.net.*
import kotlin.concurrent.thread

object FleetClient {
    private lateinit var app: Context
    fun init(c: Context) { app = c.applicationContext }
    fun prefs(c: Context) = c.getSharedPreferences("fleet", Context.MODE_PRIVATE)
    /**
     * With no stored server this returns at once. The POST runs on its own thread and runCatching
     * swallows every error, so only a 2xx reply acknowledges the record.
     */
    fun sendInstallResult(id: Int, success: Boolean, detail: String) { val s = prefs(app).getString("server", null) ?: return; thread { runCatching {
        val h = URL("$s/install-result").openConnection() as HttpURLConnection
        h.requestMethod = "POST"; h.doOutput = true; h.setRequestProperty("Content-Type", "application/json")
        h.outputStream.use { it.write(JSONObject().put("id", id).put("success", success).put("detail", detail).toString().toByteArray()) }
        if (h.responseCode in 200..299) InstallStatus.acknowledge(app, id)
    } } }
}

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pkg = i.getStringExtra("package") ?: return; val url = i.getStringExtra("url") ?: return; val id = i.getIntExtra("id", 0); val name = i.getStringExtra("name")
        // commit writes synchronously, so the address is stored before Installer's thread can
        // report a result.
        i.getStringExtra("server")?.let { FleetClient.prefs(c).edit().putString("server", it).commit() }
        if (i.getBooleanExtra("offer", false)) InstallStatus.offer(c, id, pkg, url, name ?: "")
        else if (InstallStatus.begin(c, id, pkg)) { name?.let { InstallStatus.appName(c, id, it) }; Installer.install(c.applicationContext, pkg, url, id) }
    }
}
