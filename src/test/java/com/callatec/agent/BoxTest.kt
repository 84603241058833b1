/*
 * Robolectric tests that drive the agent through real broadcasts, receivers and activities.
 * FleetServer serves a 300000-byte APK and collects the posted results. Receivers and coroutines
 * run on the paused main looper, while downloads run on threads, so the helpers idle the looper
 * and poll until the background work shows.
 */
package com.callatec.agent

import android.Manifest
import android.app.*
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.net.*
import android.os.Looper
import android.view.ViewGroup
import android.widget.*
import com.callatec.fleet.FleetServer
import com.callatec.launcher.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class BoxTest {
    private val c = RuntimeEnvironment.getApplication()
    private val fleet = FleetServer(Files.createTempDirectory("apks").toFile().also { File(it, "app.apk").writeBytes(ByteArray(300_000)) })
    private val apk = "${fleet.url}/app.apk"
    @After fun stop() = fleet.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls 250 times with 20 ms sleeps, about five seconds, idling the main looper each time.
     */
    private fun waitFor(what: () -> Boolean) { repeat(250) { idle(); if (what()) return; Thread.sleep(20) }; fail("timed out") }
    /**
     * Gives background threads roughly 300 ms, so a check that nothing was reported means
     * something.
     */
    private fun settle() = repeat(10) { Thread.sleep(30); idle() }
    private fun push(id: Int, url: String = apk, server: String? = fleet.url, offer: Boolean = false, name: String? = null, pkg: String = "com.example") {
        // A null server or name extra reads back as null, so the receiver stores no server and
        // sets no name.
        c.sendBroadcast(Intent("com.callatec.agent.PUSH").setPackage(c.packageName).putExtra("id", id).putExtra("package", pkg).putExtra("url", url).putExtra("offer", offer).putExtra("server", server).putExtra("name", name)); idle() }
    private fun rec(id: Int) = InstallStatus.records(c).first { it.getInt("id") == id }
    private fun stage(id: Int) = rec(id).optString("stage")
    private fun reported() = fleet.results.map { JSONObject(it).let { o -> o.getInt("id") to o.getBoolean("success") } }
    private fun sessions() = c.packageManager.packageInstaller.allSessions.size
    private fun committed() = shadowOf(c).broadcastIntents.any { it.component?.className == InstallResultReceiver::class.java.name }
    /**
     * FLAG_NO_CREATE fetches the PendingIntent that Installer made for this id, because matching
     * ignores extras. Its stored id extra then reaches InstallResultReceiver together with the
     * fill-in status.
     */
    private fun status(id: Int, s: Intent) = PendingIntent.getBroadcast(c, id, Intent(c, InstallResultReceiver::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE).send(c, 0, s).also { idle() }
    /**
     * Walks content, then ScrollView, then LinearLayout. Buttons pass the TextView cast because
     * Button extends TextView.
     */
    private fun views(a: Activity) = ((a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /**
     * Calling onCreate again replays startup. Records left at begin or "Preparing installation"
     * become failures, "Installing" becomes "Result not confirmed", and the offer stays. Only ids
     * 1 and 2 are reported.
     */
    @Test fun startUpRecoversAndReports() = with(InstallStatus) {
        begin(c, 1, "a"); begin(c, 2, "b"); update(c, 2, "Preparing installation")
        begin(c, 3, "c"); update(c, 3, "Installing"); push(4, offer = true); c.onCreate()
        assertEquals(listOf("Installation failed", "Installation failed", "Result not confirmed", "Update available"), (1..4).map(::stage))
        waitFor { reported().toSet() == setOf(1 to false, 2 to false) }
    }

    /**
     * Follows one push through the user-confirmation step to success. It checks that exactly one
     * success is reported after the acknowledgement, and that notification 71 opens
     * InstallationActivity.
     */
    @Test fun pushedInstallEndsWithAndroidsStatus() = with(InstallStatus) {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push(6, name = "Example"); waitFor { committed() }; assertEquals("Example", rec(6).getString("name"))
        status(6, Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("Waiting for confirmation", stage(6)); assertEquals("confirm", shadowOf(c).nextStartedActivity.action)
        status(6, Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS)); assertEquals("Installed successfully", stage(6))
        // Waiting for ack before flush checks that flushing an acknowledged record sends nothing
        // more.
        waitFor { rec(6).optBoolean("ack") }; flush(c); settle(); assertEquals(listOf(6 to true), reported())
        val tap = c.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == 71 }.notification.contentIntent
        assertEquals(InstallationActivity::class.java.name, shadowOf(tap).savedIntent.component!!.className)
    }

    /**
     * A failure with no server is not reported. Pushing the same id with a server reports it
     * without opening a session, and a new id reports its own failure.
     */
    @Test fun failedDownloadIsResentOnRepeatedPush() = with(InstallStatus) {
        push(5, "${fleet.url}/none.apk", server = null); waitFor { stage(5) == "Installation failed" }; settle(); assertTrue(fleet.results.isEmpty())
        push(5); waitFor { reported() == listOf(5 to false) }; assertEquals(0, sessions())
        push(7, "${fleet.url}/none.apk"); waitFor { 7 to false in reported() }
    }

    /**
     * The 1920dp width gives a scale of 2. Declining reports a failure, and the package
     * "com.callatec.connector" is expected to show as "Box Connector".
     */
    @Test @Config(qualifiers = "w1920dp") fun homeAndInstallationsScreens() = with(InstallStatus) {
        begin(c, 1, "run"); begin(c, 2, "done"); update(c, 2, "Installed successfully"); begin(c, 5, "fail"); update(c, 5, "Installation failed")
        push(3, offer = true, pkg = "com.callatec.connector"); push(4, offer = true, name = "X", pkg = "x")
        val cm = c.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) })
        val home = Robolectric.setupActivity(HomeActivity::class.java); val l = views(home); val rows = visibleRecords(c).map { it.optString("name").ifBlank { it.getString("package") } }
        assertEquals("Ethernet", l[0].text); assertEquals(48f, l[0].textSize); assertEquals(rows, l.drop(1).map { "${it.text}".substringBefore(":") })
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).lastRequestedPermission.requestedPermissions.single()); shadowOf(home).clearNextStartedActivities()
        l[1].performClick(); val a = Robolectric.buildActivity(InstallationActivity::class.java, shadowOf(home).nextStartedActivity!!).setup()
        fun names() = views(a.get()).filter { it !is Button }.map { it.text.lines()[0] }
        fun click(name: String, b: String) = views(a.get()).dropWhile { it.text.lines()[0] != name }.drop(1).takeWhile { it is Button }.single { it.text == b }.performClick()
        assertEquals(rows, names()); click("done", "Dismiss"); assertFalse("done" in names())
        click("X", "Decline"); assertEquals("Update declined", stage(4)); assertFalse("X" in names()); waitFor { 4 to false in reported() }
        click("Box Connector", "Install"); accept(c, 3); waitFor { committed() }; settle(); assertEquals(1, sessions())
        // After stop, only the running id 1 and the installing id 3 stay visible.
        a.pause().stop(); assertEquals(listOf(1, 3), visibleRecords(c).map { it.getInt("id") })
        shadowOf(cm).setActiveNetworkInfo(null); assertEquals("Offline", views(Robolectric.setupActivity(HomeActivity::class.java))[0].text)
    }
}
