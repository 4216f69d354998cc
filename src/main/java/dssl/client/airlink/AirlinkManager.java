/*
 * Java front end to native Airlink Wi-Fi provisioning code, which loads its two native libraries
 * when the class is first initialised.
 */
package dssl.client.airlink;

import dssl.client.util.WiFiUtils;

import java.io.Serializable;

public class AirlinkManager implements Serializable {

    static {
        System.loadLibrary("SmartConnection");
        System.loadLibrary("airlink");
    }

    public native int initAirlink();

    public native int stopAirlink();

    public int startAirlink(String aSsid, String aPassword, byte aVertion) {
        // Convenience overload that passes no raw password bytes and uses WiFiUtils.BROADCAST as
        // localIP.
        return startAirlink(aSsid, aPassword, "".toCharArray(), WiFiUtils.BROADCAST, aVertion);
    }

    public native int startAirlink(String aSsid, String aPassword, char[] aPasswordByte, String localIP, byte aVersion);
}
