/*
 * Parses each received discovery datagram as text header lines and turns matching replies into
 * LocalTrassirModel entries. The first header after the status line must carry the ST search
 * target, and that line also decides whether the sender is a web server or a plain server. A USN
 * line finds or creates the model under its GUID in discoveredItems. Each later LOCATION line
 * fills in the model's address, plus ports for web servers, and sends the model to the
 * subscription as Create or Update. USN must therefore come before LOCATION in the same packet, or
 * the location is skipped.
 */
package dssl.client.services;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.DiscoveryLocalTrassirModels;
import dssl.client.restful.LocalTrassirModel;

import java.net.DatagramPacket;
import java.util.Scanner;

/**
 * Класс, обрабатывающий SSDP-ответы от серверов, расположенных в локальной сети
 */
public class DiscoveryServers extends DiscoveryBase<LocalTrassirModel, DiscoveryLocalTrassirModels> {
    /**
     * Matched case-insensitively against the first header line; the same text followed by ':' and
     * WEB marks a web server.
     */
    public final static String ST = "ST:DSSL:TRASSIR";
    private static final String HTTPS_SCHEME = "https://";
    private static final String DSSL_IDENTIFIER = "dssl:";
    private static final String SDK_PORT_PARAMETER = "port_webserver=";
    private static final String VIDEO_PORT_PARAMETER = "port_video=";
    private static final String WEB = "WEB";
    private static final String SERV = "SERV";

    public DiscoveryServers() {
        super(DiscoveryLocalTrassirModels::new);
    }

    @Override
    protected void parseHeaderValues(DatagramPacket response) {
        // Bytes past getLength() in the packet buffer are ignored, so only the received reply is
        // decoded.
        Scanner headerValuesScanner = new Scanner(new String(response.getData(), 0, response.getLength()));
        headerValuesScanner.nextLine(); // Skipping header

        String value;
        int index;
        LocalTrassirModel model = null;
        String key;
        boolean DSSLProtocolSupported = false;
        boolean isWEBServer = false;
        boolean isModelCreated = false;
        while (headerValuesScanner.hasNextLine()) {
            value = headerValuesScanner.nextLine();
            // Only the first header line is checked for the search target; if it lacks ST the
            // whole packet is dropped, even when ST appears on a later line.
            if (!DSSLProtocolSupported) {
                DSSLProtocolSupported = value.toUpperCase().contains(ST);
                if (!DSSLProtocolSupported)
                    return;
                else
                    isWEBServer = value.toUpperCase().contains(ST + ":" + WEB);
            } else {
                // Lines without a colon cannot be split into key and value; index keeps the colon
                // position for the LOCATION branch below.
                if ((index = value.indexOf(':')) < 0)
                    continue; // Bad value
                key = value.substring(0, index).trim();

                if (key.toUpperCase().contains("USN")) {
                    String modelName = parseHeaderValue(value, "USN");
                    // The GUID is read from the USN line with WEB or SERV as the marker, chosen by
                    // the server kind found on the first line.
                    String modelGuid = parseHeaderValue(value, isWEBServer ? WEB : SERV);
                    if (modelName == null || modelGuid == null)
                        continue;

                    // An already known GUID reuses its model and keeps the stored name;
                    // isModelCreated then stays false and the later send is tagged Update.
                    model = discoveredItems.get(modelGuid);
                    if (model == null) {
                        model = new LocalTrassirModel();
                        model.setGuid(modelGuid);
                        model.setName(modelName);
                        discoveredItems.put(modelGuid, model);
                        // Once set, the flag stays true for the rest of this packet, so every send
                        // from it is tagged Create.
                        isModelCreated = true;
                    }
                }

                if (key.toUpperCase().contains("LOCATION"))
                    if (model == null)
                        continue;
                    else {
                        String ipAddress;

                        // Moves past the key's colon, so value holds only the location text with
                        // its leading space.
                        index++;

                        value = value.substring(index);

                        if (isWEBServer) {
                            index = value.indexOf(HTTPS_SCHEME);
                            if (index < 0)
                                continue; // Bad value

                            index += HTTPS_SCHEME.length();
                            int endIndex = value.indexOf(":", index);
                            if (endIndex < 0)
                                continue; // Wrong value

                            ipAddress = value.substring(index, endIndex);
                            model.setAddress(ipAddress);

                            // The SDK port is read only when an '&' follows it, so a
                            // port_webserver value at the end of the line is left unset; the
                            // example above gives 8080.
                            if ((index = value.indexOf(SDK_PORT_PARAMETER)) >= 0) {
                                index += SDK_PORT_PARAMETER.length();
                                endIndex = value.indexOf("&", index);
                                if (endIndex > 0)
                                    model.setSdkPort(Integer.parseInt(value.substring(index, endIndex)));
                            }
                            // Everything after port_video= is parsed as an integer, so this
                            // parameter must end the line; in the example it gives 3081.
                            if ((index = value.indexOf(VIDEO_PORT_PARAMETER)) >= 0) {
                                index += VIDEO_PORT_PARAMETER.length();
                                model.setVideoPort(Integer.parseInt(value.substring(index)));
                            }
                        } else {
                            index = value.indexOf(DSSL_IDENTIFIER);
                            if (index < 0)
                                continue; // Wrong value

                            index += DSSL_IDENTIFIER.length();
                            int endIndex = value.indexOf(",", index);
                            if (endIndex < 0)
                                continue; // Wrong value

                            ipAddress = value.substring(index, endIndex);
                            model.setAddress(ipAddress);
                        }

                        // Sent once for each LOCATION line that yields an address; lines that fail
                        // a check above are skipped before this point.
                        subscription.send(model,
                                (isModelCreated ? Subscribe.Tags.Create : Subscribe.Tags.Update));
                    }
            }
        }
    }
}
