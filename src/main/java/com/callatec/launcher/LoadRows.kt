/*
 * Suspends to fetch the visible records from InstallStatus and returns them as JSON objects.
 */
package com.callatec.launcher

import android.content.Context
import com.callatec.agent.InstallStatus
import org.json.JSONObject

internal suspend fun loadRows(ctx: Context): List<JSONObject> =
    InstallStatus.visibleRecords(ctx)
