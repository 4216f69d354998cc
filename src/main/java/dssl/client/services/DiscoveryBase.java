/*
 * Every 80 seconds a background request multicasts an SSDP M-SEARCH, then reads replies until 20
 * seconds pass with none or discovery shuts down. Each reply whose first line is exactly the HTTP
 * 200 OK status goes to the subclass's parseHeaderValues. Progress goes out on the discovery
 * subscription as one event object sent with the tags Running, Processed and Finish. shutdown
 * clears mRunning, which the receive loop checks, and closes the socket so a blocked receive
 * returns at once.
 */
package dssl.client.services;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.function.Supplier;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Scanner;

import timber.log.Timber;

// Periodical SSDP (Simple Service Discovery Protocol) discovery
public abstract class DiscoveryBase<DiscoveredItem, EventToSpam>
{
    /**
     * Both are in milliseconds: 80 seconds between discovery rounds, and 20 seconds of receive
     * silence that end a round.
     */
    public final static int     DISCOVERY_REPEATING_TIMEOUT = 80 * 1000;
    public final static int     DISCOVERY_PROCESSING_TIMEOUT = 20 * 1000;
    public final static String  HTTP_OK_RESPONSE = "HTTP/1.1 200 OK";
    protected final static String LOCATION = "LOCATION";
    protected final static String USN = "USN";

    protected boolean           mRunning = false;
    private DatagramSocket      clientSocket = null;
    protected Subscription      subscription = SubscriptionWindow.getDiscoverySubscription();

    public HashMap<String, DiscoveredItem>    discoveredItems = new HashMap<>();

    protected Request           periodical_discovery_request = null;

    /**
     * Built once from the constructor's supplier and sent again for every progress tag, so
     * subscribers receive the same instance each time.
     */
    protected EventToSpam eventToSpam;

    public DiscoveryBase(Supplier<EventToSpam> eventConstructor)
    {
        periodical_discovery_request = MainActivity.connection.makeBackgroundRequest(getClass().getSimpleName());
        periodical_discovery_request.addHandler(new DiscoveryProcess());
        periodical_discovery_request.setPeriodTimeout(DISCOVERY_REPEATING_TIMEOUT);
        eventToSpam = eventConstructor.get();
    }

    public synchronized void     start()
    {
        mRunning = true;
        periodical_discovery_request.restart();
    }

    public synchronized void    shutdown()
    {
        mRunning = false;
        closeSocket();
        periodical_discovery_request.cancel();
        discoveredItems.clear();
    }

    /**
     * Looks for a colon-separated segment whose trimmed text equals key, ignoring case, and
     * returns the trimmed text after its colon up to the next colon or the end of the line;
     * otherwise it returns null. For "MX: 3" and key "mx", the first colon is at 2, "MX" matches,
     * and no colon follows, so it returns "3". A line starting with a colon gives null at once.
     */
    protected String parseHeaderValue(String line, String key)
    {
        int pos0 = -1;
        int pos1 = line.indexOf(':');
        while(pos1 > 0)
        {
            pos0++;
            String s = line.substring(pos0, pos1);
            pos0 = pos1 + 1;
            pos1 = line.indexOf(':', pos0);
            if(key.equalsIgnoreCase(s.trim()))
            {
                if(pos1 < 0)
                {
                    return line.substring(pos0).trim();
                }
                return line.substring(pos0, pos1).trim();
            }
            if(pos1 > 0)
            {
                pos0 = pos1;
                pos1 = line.indexOf(':', pos1 + 1);
            }
        }
        return null;
    }

    private String parseStartLine(String s)
    {
        Scanner sc = new Scanner(s);
        return sc.nextLine();
    }

    private String parseStartLine(DatagramPacket packet)
    {
        // Decodes only the received length, because the shared buffer may still hold bytes from a
        // longer earlier packet.
        String s = new String(packet.getData(), 0, packet.getLength());
        return parseStartLine(s);
    }

    /**
     * Closing makes a receive blocked on this socket throw, which ends the receive loop. Nulling
     * the field lets later checks see there is no socket.
     */
    private synchronized void closeSocket()
    {
        if(clientSocket != null)
        {
            clientSocket.close();
            clientSocket = null;
        }
    }

    protected abstract void parseHeaderValues(java.net.DatagramPacket receivePacket);

    protected class DiscoveryProcess extends BaseResponseHandler
    {
        @Override
        public void process(Response response)
        {
            // The Wi-Fi check applies only once the availability receiver exists; before that,
            // discovery goes ahead without it.
            if((MainActivity.availabilityReceiver != null) && (!NetworkAvailability.Receiver.isWiFiConnected()))
            {
                Timber.d("No WiFi connection.");
                return;
            }

            subscription.send((eventToSpam), Subscribe.Tags.Running);

            InetAddress remoteIPAddress = null;
            // The SSDP group, unless the system property dssl.ssdp.address names another host:port.
            String[] ssdp = System.getProperty("dssl.ssdp.address", "239.255.255.250:1900").split(":");

            try
            {
                remoteIPAddress = InetAddress.getByName(ssdp[0]);
            }
            catch (UnknownHostException e)
            {
                Timber.e("No host to spam SSDP");
            }

            if (remoteIPAddress == null)
            {
                Timber.d("getByName(): returns address of loopback interface.");
                return;
            }

            // MX 3 asks devices to answer within 3 seconds, and ST ssdp:all asks services of every
            // type to reply. The HOST line stays fixed whatever the property says.
            String mes = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\n"
                    + "ST: ssdp:all\r\n"
                    + "\r\n";

            byte[] sendData = mes.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, remoteIPAddress, Integer.parseInt(ssdp[1]));

            try
            {
                // Any socket left from an earlier round is closed first. If sending fails after
                // the socket is created, the socket stays set and the round still listens.
                closeSocket();
                clientSocket = new java.net.DatagramSocket();
                clientSocket.setReuseAddress(true);
                clientSocket.setSoTimeout(DISCOVERY_PROCESSING_TIMEOUT);
                clientSocket.send(sendPacket);
            }
            catch (Exception ex)
            {
                Timber.e(ex);
            }

            if (clientSocket == null)
            {
                Timber.d("Cannot create client socket.");
                return;
            }

            subscription.send((eventToSpam), Subscribe.Tags.Processed);

            // One 1024-byte buffer serves every reply, and a longer datagram is cut to 1024 bytes.
            byte[] receiveData = new byte[1024];

            while (mRunning)
            {
                // A fresh packet on each pass resets the length to the full buffer, since receive
                // shrinks it to the size of the last datagram.
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                try
                {
                    clientSocket.receive(receivePacket);
                }
                catch (Exception ex)
                {
                    // A timeout after 20 quiet seconds, or a socket closed by shutdown, lands here
                    // and ends the round.
                    closeSocket();
                    Timber.d(ex.getMessage());
                    break;
                }

                if (receivePacket.getAddress() == null)
                {
                    Timber.d("receivePacket.getAddress() == null");
                    break;
                }

                if(parseStartLine(receivePacket).equals(HTTP_OK_RESPONSE))
                {
                    try
                    {
                        parseHeaderValues(receivePacket);
                    }
                    catch(Exception e)
                    {
                        // A parse failure closes the socket, so the next receive attempt fails and
                        // the round ends.
                        closeSocket();
                        Timber.e(e);
                    }
                }
            }

            // Finish is sent on every path that leaves the loop, but not on the early returns
            // above.
            closeSocket();
            subscription.send((eventToSpam), Subscribe.Tags.Finish);
        }

        /**
         * Reset and restart of the periodic request both close any open socket, which ends a
         * receive still blocked from the previous run.
         */
        @Override
        public void reset(Response response)
        {
            closeSocket();
        }

        @Override
        public void restart(Response response)
        {
            try
            {
                closeSocket();
            }
            catch(Exception e)
            {
                Timber.e("onRestart socket closing error");
            }
        }
    }
}
