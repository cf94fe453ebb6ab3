package org.lorrefen.apager.android2.services.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

import org.lorrefen.apager.android2.logging.MyLogger

/**
 * Classifies the device's active network as a ConnectivityMode and logs it through
 * logConnectionMode. On API 23 and up it reads the active network's NetworkCapabilities, and below
 * that it reads the NetworkInfo type. NONE covers both having no active network and a transport
 * that has no value in the enum.
 */
object NetworkTools {
    val TAG = NetworkTools::class.java.simpleName

    fun logConnectionMode(context: Context) {
        val mode = getConnectionMode(context)
        MyLogger.i(TAG, "Connection Type: $mode")
    }

    enum class ConnectivityMode {
        NONE,
        WIFI,
        MOBILE,
        ETHERNET,
        BLUETOOTH,
    }

    fun getConnectionMode(context: Context ): ConnectivityMode {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var result: ConnectivityMode = ConnectivityMode.NONE
            // With no active network there are no capabilities, so the result stays NONE.
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if (networkCapabilities != null) {
                // Transports are tested in the order Wi-Fi, cellular, ethernet, Bluetooth, so a
                // network reporting both Wi-Fi and cellular is returned as WIFI.
                result = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    ConnectivityMode.WIFI
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR )) {
                    ConnectivityMode.MOBILE
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    ConnectivityMode.ETHERNET
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    ConnectivityMode.BLUETOOTH
                } else {
                    ConnectivityMode.NONE
                }
            }
            return result
        } else {
            // Below API 23 a null activeNetworkInfo means no connection, and legacy types other
            // than the four listed, such as TYPE_VPN, map to NONE.
            val activeNetworkInfo: NetworkInfo? = cm.activeNetworkInfo
            if (activeNetworkInfo != null) {
                // connected to the internet
                return when (activeNetworkInfo.type) {
                    ConnectivityManager.TYPE_WIFI      -> ConnectivityMode.WIFI
                    ConnectivityManager.TYPE_MOBILE    -> ConnectivityMode.MOBILE
                    ConnectivityManager.TYPE_ETHERNET  -> ConnectivityMode.ETHERNET
                    ConnectivityManager.TYPE_BLUETOOTH -> ConnectivityMode.BLUETOOTH
                    else                               -> ConnectivityMode.NONE
                }
            }

            return ConnectivityMode.NONE
        }
    }
}
