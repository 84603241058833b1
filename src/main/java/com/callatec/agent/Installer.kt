/*
 * Downloads an APK into the cache and installs it through a PackageInstaller session, recording
 * each stage with InstallStatus. The commit's outcome comes back as a broadcast to
 * InstallResultReceiver, which records it. Like a download or session error, a final outcome is
 * then flushed.
 */
package com.callatec.agent

import android.app.PendingIntent
import android.content.*
import android.content.pm.PackageInstaller.*
import android.os.Build
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object Installer {
    fun install(c: Context, pkg: String, url: String, id: Int) { thread { runCatching {
        val f = File(c.cacheDir, "$id.apk"); val h = URL(url).openConnection(); val n = h.contentLengthLong; var got = 0L; var last = -2
        h.getInputStream().use { inp -> f.outputStream().use { out -> val b = ByteArray(65536); while (true) { val r = inp.read(b); if (r < 0) break; out.write(b, 0, r); got += r
            // last starts at -2, so the first chunk always records a percent. After that, only a
            // change in the whole percent does: with n = 300000, reading 65536 bytes gives p = 21.
            // With an unknown length, p stays -1.
            val p = if (n > 0) (got * 100 / n).toInt() else -1; if (p != last) { last = p; InstallStatus.update(c, id, "Downloading", percent = p) } } } }
        InstallStatus.update(c, id, "Preparing installation")
        val pi = c.packageManager.packageInstaller; val sp = SessionParams(SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(pkg) }
        pi.openSession(pi.createSession(sp)).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { o -> f.inputStream().use { it.copyTo(o) } }; f.delete()
            // Request code id gives each install its own PendingIntent with its id extra. From
            // Android 12, FLAG_MUTABLE lets the installer add its status extras.
            val st = PendingIntent.getBroadcast(c, id, Intent(c, InstallResultReceiver::class.java).putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            InstallStatus.update(c, id, "Installing"); s.commit(st.intentSender)
        }
    }.onFailure { InstallStatus.update(c, id, "Installation failed", it.message ?: it.toString()); InstallStatus.flush(c) } } }
}

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Android always sets EXTRA_STATUS.
        val id = i.getIntExtra("id", -1); if (!i.hasExtra(EXTRA_STATUS)) return
        when (i.getIntExtra(EXTRA_STATUS, STATUS_FAILURE)) {
            STATUS_SUCCESS -> InstallStatus.update(c, id, "Installed successfully")
            // This is not final: the confirmation screen starts in a new task because a receiver
            // has no activity, and nothing is flushed until a later status.
            STATUS_PENDING_USER_ACTION -> { InstallStatus.update(c, id, "Waiting for confirmation"); i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; return }
            else -> InstallStatus.update(c, id, "Installation failed", i.getStringExtra(EXTRA_STATUS_MESSAGE) ?: "")
        }
        InstallStatus.flush(c)
    }
}
