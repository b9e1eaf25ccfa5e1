/*
 * Adapts ConnectivityManager network events to two lambdas: it logs each event, then runs
 * doOnAvailable when a network becomes usable and doOnLost when one is lost.
 */
package app.util

import android.net.ConnectivityManager
import android.net.Network
import app.log.AppLogger

class NetworkStateCallback(val doOnAvailable: () -> Unit, val doOnLost: () -> Unit) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)

        AppLogger.log("Network", "onAvailable")
        // ConnectivityManager delivers this on its own callback thread, not the main thread.
        doOnAvailable.invoke()
    }


    override fun onLost(network: Network) {
        super.onLost(network)
        AppLogger.log("Network", "onLost")
        doOnLost.invoke()
    }
}
