package dssl.client.restful;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A camera found on the LAN, read from its UPnP device description: friendlyName, manufacturer
 * (the vendor) and the MAC address, which is the last twelve hex digits of its UDN.
 */
public class Camera {
    private final String name;
    private final String vendor;
    private final String macAddress;

    public Camera(Document description) {
        name = text(description, "friendlyName");
        vendor = text(description, "manufacturer");
        String udn = text(description, "UDN");
        String hex = udn == null ? "" : udn.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() >= 12) {
            hex = hex.substring(hex.length() - 12).toUpperCase();
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 12; i += 2)
                mac.append(i == 0 ? "" : ":").append(hex, i, i + 2);
            macAddress = mac.toString();
        } else {
            macAddress = "";
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getName() {
        return name == null ? macAddress : name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
