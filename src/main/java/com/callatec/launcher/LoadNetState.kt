/*
 * Delegates to readNet in a suspending call and returns its result unchanged.
 */
package com.callatec.launcher

import android.content.Context

internal suspend fun loadNetState(ctx: Context) = readNet(ctx)
