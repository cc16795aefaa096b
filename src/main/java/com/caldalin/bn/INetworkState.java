/*
 * Declares checks for network, Wi-Fi and GPS availability and the connected Wi-Fi SSID.
 */
package com.caldalin.bn;

public interface INetworkState {
    boolean isNetworkAvailable();
    boolean isWifiAvailable();
    boolean isGPSAvailable();
    String getConnectionWifiSSID();
}
