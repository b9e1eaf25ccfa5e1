/*
 * Reports whether the device is online, or on Wi-Fi, through NetworkUtils. It also registers a
 * connectivity callback that forwards network availability and loss to two lambdas through
 * NetworkStateCallback.
 */
package app.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.blankj.utilcode.util.NetworkUtils

object NetworkChecker {
    @SuppressLint("MissingPermission")
    fun isConnected(wifi: Boolean): Boolean {
        return if (wifi) {
            NetworkUtils.isWifiConnected()
        } else {
            NetworkUtils.isConnected()
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun registerNetworkCallback(ctx: Context, doOnAvailable: () -> Unit, doOnList: () -> Unit) {
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { conn ->
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .build()
            // Listing several transport types matches a network that has any one of them, while
            // INTERNET requires that network to claim internet access. doOnList is passed as the
            // handler for lost networks.
            conn.registerNetworkCallback(request, NetworkStateCallback(doOnAvailable, doOnList))

        }
    }
}
