/*
 * Maps the security of a scanned Wi-Fi network onto the authentication numbers AirLink expects.
 * getAuthTypeBySsid takes the first scan result with the exact SSID and classifies it by the
 * substrings in its capabilities string.
 */
package dssl.client.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import dssl.client.MainActivity;

import java.util.List;

/** Wi-Fi facts the AirLink camera set-up needs. */
public final class WiFiUtils {
    /** The address AirLink sends its set-up packets to. */
    public static final String BROADCAST = "255.255.255.255";

    /** Authentication modes as the AirLink library numbers them. */
    public static final byte AuthModeOpen = 0;
    public static final byte AuthModeShared = 1;
    public static final byte AuthModeWPAPSK = 4;
    public static final byte AuthModeWPA2PSK = 7;
    public static final byte AuthModeWPA1PSKWPA2PSK = 9;
    public static final byte AuthModeUndefined = -1;

    private WiFiUtils() { }

    /** The authentication of the scanned network with this SSID; AuthModeUndefined if unknown. */
    public static byte getAuthTypeBySsid(String ssid) {
        WifiManager wifi = (WifiManager) MainActivity.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service, missing scan results or a null SSID all give AuthModeUndefined.
        List<ScanResult> results = wifi == null ? null : wifi.getScanResults();
        if (results == null || ssid == null)
            return AuthModeUndefined;
        for (ScanResult result : results) {
            // The match is case-sensitive, and only the first network with that SSID is judged.
            if (!ssid.equals(result.SSID))
                continue;
            String caps = result.capabilities == null ? "" : result.capabilities;
            boolean wpa = caps.contains("WPA-PSK");
            // RSN is the standard's name for WPA2, so either string counts; "WPA2-PSK" does not
            // contain "WPA-PSK", so the two flags stay separate.
            boolean wpa2 = caps.contains("WPA2-PSK") || caps.contains("RSN-PSK");
            // A network offering both, e.g. "[WPA-PSK-CCMP][WPA2-PSK-CCMP]", gets the mixed mode;
            // "[WPA2-PSK-CCMP][ESS]" alone gives AuthModeWPA2PSK.
            if (wpa && wpa2) return AuthModeWPA1PSKWPA2PSK;
            if (wpa2) return AuthModeWPA2PSK;
            if (wpa) return AuthModeWPAPSK;
            if (caps.contains("WEP")) return AuthModeShared;
            // No key management named at all means an open network; an EAP network reaching here
            // matches no AirLink mode.
            if (!caps.contains("EAP")) return AuthModeOpen;
            return AuthModeUndefined;
        }
        return AuthModeUndefined;
    }
}
