/*
 * Finds cameras through SSDP replies. From each reply it takes the description location and the
 * uuid from the USN header, and for a new uuid it fetches the XML description. The parsed Camera
 * is sent on the discovery subscription with the Create tag. Requested uuids are remembered until
 * shutdown, which also cancels this instance's pending HTTP requests.
 */
package dssl.client.services;

import com.android.volley.Request;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.DiscoveryCamerasEvent;
import dssl.client.network.SimpleHttpNetworking;
import dssl.client.network.request.XmlRequest;
import dssl.client.restful.Camera;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Scanner;

import timber.log.Timber;

public class DiscoveryCameras extends DiscoveryBase<Camera, DiscoveryCamerasEvent>
{
    /**
     * Maps uuid to location; only the keys are consulted, to skip devices already requested.
     */
    private HashMap<String, String> processedCameras = new HashMap<>();
    private final static String UUID_IDENTIFIER = "uuid:";

    public DiscoveryCameras()
    {
        super(DiscoveryCamerasEvent::new);
    }

    @Override
    public synchronized void shutdown()
    {
        processedCameras.clear();
        // Cancels only the requests in the shared default queue that were tagged by this instance.
        SimpleHttpNetworking.getInstance().cancelDefaultRequestQueue(request -> request.getTag() == this);
        super.shutdown();
    }

    /**
     * Skips the status line and scans the headers in order. It drops the whole reply at a TRASSIR
     * search target, at a location line without an accepted XML URL, or at a USN with no uuid or a
     * known one. The request is sent at the start of the pass after both values are found, so
     * another line must follow the one that completes them.
     */
    @Override
    protected void parseHeaderValues(DatagramPacket receivePacket)
    {
        Scanner sc = new Scanner(new String(receivePacket.getData(), 0, receivePacket.getLength()));
        sc.nextLine();
        boolean location = false;
        boolean uuid = false;
        String  locationValue = "";
        String  uuidValue = "";
        boolean request = false;
        while(sc.hasNextLine())
        {
            if(request)
            {
                processedCameras.put(uuidValue, locationValue);
                SimpleHttpNetworking.getInstance().addToDefaultRequestQueue(buildRequest(locationValue));
                return;
            }
            String str = sc.nextLine();
            if(str.toUpperCase().contains("ST:DSSL:TRASSIR"))
            {
                return;
            }
            if(str.toUpperCase().contains(LOCATION))
            {
                locationValue = getLocation(str);
                if(locationValue != null)
                {
                    location = true;
                }
                else
                {
                    return;
                }
            }
            else if(str.toUpperCase().contains(USN))
            {
                uuidValue = getUuid(str);
                if (uuidValue != null && !processedCameras.containsKey(uuidValue))
                {
                    uuid = true;
                }
                else
                {
                    return;
                }
            }
            if(location && uuid)
            {
                request = true;
            }
        }
    }

    /**
     * Takes the text between "uuid:" and "::", or the line end if there is no "::". For "USN:
     * uuid:abc-1::upnp:rootdevice" it returns "abc-1"; without "uuid:" before "::" it returns
     * null.
     */
    private String getUuid(String str)
    {
        int pos = str.indexOf("::");
        if(pos < 0)
        {
            pos = str.length();
        }
        int upos = str.indexOf(UUID_IDENTIFIER);
        if(upos >= 0 && upos < pos)
        {
            return str.substring(upos + UUID_IDENTIFIER.length(), pos);
        }
        return null;
    }

    private String  getLocation(String str)
    {
        if(!str.contains("sxml") && str.contains("xml"))
        {
            Timber.d(str);
            return  str.substring(str.toLowerCase().indexOf(LOCATION.toLowerCase()) + LOCATION.length() + 1).trim();
        }
        return null;
    }

    private Request<Camera> buildRequest(String locationValue)
    {
        Request<Camera> cameraRequest = new XmlRequest<>
        (
            Request.Method.GET,
            locationValue,
            Camera.class,
            camera -> subscription.send(camera, Subscribe.Tags.Create),
            e -> Timber.e("Error while fetching ssdp response")
        );
        // This tag is the identity that the cancel filter in shutdown compares against.
        cameraRequest.setTag(this);
        return cameraRequest;
    }
}
