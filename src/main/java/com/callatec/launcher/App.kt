/*
 * At startup the app sets FleetClient's context first, then recovers interrupted records and
 * flushes pending results.
 */
package com.callatec.launcher

import android.app.Application
import com.callatec.agent.FleetClient
import com.callatec.agent.InstallStatus

class App : Application() {
    override fun onCreate() { super.onCreate(); FleetClient.init(this); InstallStatus.recover(this); InstallStatus.flush(this) }
}
