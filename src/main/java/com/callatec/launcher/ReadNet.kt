/*
 * Names the active network: Offline without a network or its capabilities, and Ethernet before
 * Wi-Fi.
 */
package com.callatec.launcher

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal fun readNet(ctx: Context): String {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; val n = cm.getNetworkCapabilities(cm.activeNetwork ?: return "Offline") ?: return "Offline"
    return when { n.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"; n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"; else -> "Online" }
}
