package dssl.client.restful;

import org.json.JSONObject;

/**
 * The health the cloud reports for one of its devices: whether the device is connected to it
 * ("connection": 1 or 0 in the device's "health" object).
 */
public class DeviceHealth {
    public enum HealthConnectionState { UNKNOWN, CONNECTED, DISCONNECTED }

    public HealthConnectionState health_connection_state = HealthConnectionState.UNKNOWN;

    public DeviceHealth() { }

    public DeviceHealth(JSONObject health) {
        int connection = health.optInt("connection", -1);
        if (connection == 1)
            health_connection_state = HealthConnectionState.CONNECTED;
        else if (connection == 0)
            health_connection_state = HealthConnectionState.DISCONNECTED;
    }
}
