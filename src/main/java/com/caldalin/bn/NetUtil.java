/*
 * Finds this device's IPv4 address and the hardware address behind it. Both public methods share
 * one scan of the network interfaces, and the MAC lookup falls back to the Wi-Fi service when that
 * scan gives nothing usable.
 */
package com.caldalin.bn;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetUtil {
    private static final String TAG = "NetUtil";

    /**
     * This device's IPv4 address on an interface that is up, loopback left out; "" when there is none.
     */
    public static String getIP() {
        InetAddress address = getIPv4Address();
        // With no address found, the empty string comes back rather than null.
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * The hardware address (AA:BB:...) of the interface that holds getIP(), else what the Wi-Fi
     * service reports.
     */
    public static String getMacAddress(Context context) {
        try {
            InetAddress address = getIPv4Address();
            byte[] mac = address == null ? null : NetworkInterface.getByInetAddress(address).getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // A colon goes before every byte but the first, and masking keeps two
                    // upper-case digits, so bytes 0x0A and 0xFF give "0A:FF".
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            LogUtil.w(TAG, "" + e.getMessage());
        }
        // Reached when no IPv4 address was found, the interface had no hardware address, or the
        // lookup threw.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? "" : wifi.getConnectionInfo().getMacAddress();
    }

    private static InetAddress getIPv4Address() {
        try {
            // The first match wins: interfaces are taken in the order the system lists them, so
            // with several up the result depends on that order.
            for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!netInterface.isUp() || netInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            LogUtil.w(TAG, "" + e.getMessage());
        }
        return null;
    }
}
