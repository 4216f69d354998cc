package dssl.client.screens.cloudchannel.publish;

import dssl.client.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a channel is published on the cloud's public page: the texts shown with it, the player size
 * of the embed code, what viewers may do, and the link's guid (empty when unpublished). The same
 * keys are sent to /tv-update and read from the /tv-get reply.
 */
public class PublishingDescriptionEntity {
    public String resource_guid = "";
    public String link_guid = "";
    public String title = "";
    public String description = "";
    public String additional_text = "";
    public String additional_link = "";
    public boolean is_active = false;
    /** Asks the cloud for a new link, the old one stops working. */
    public boolean recreate = false;
    public int res_x = 0;
    public int res_y = 0;
    public boolean is_allow_archive = false;
    public boolean is_allow_audio = false;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("resource_guid", resource_guid);
        json.put("link_guid", link_guid);
        json.put("title", title);
        json.put("description", description);
        json.put("additional_text", additional_text);
        json.put("additional_link", additional_link);
        json.put("is_active", is_active);
        json.put("recreate", recreate);
        json.put("res_x", res_x);
        json.put("res_y", res_y);
        json.put("is_allow_archive", is_allow_archive);
        json.put("is_allow_audio", is_allow_audio);
        return json;
    }

    /**
     * Reads the reply's top-level keys; missing ones keep their empty defaults, and a reply that
     * is not JSON throws.
     */
    public static PublishingDescriptionEntity fromJson(Response response) throws JSONException {
        JSONObject json = new JSONObject(response.received_string);
        PublishingDescriptionEntity entity = new PublishingDescriptionEntity();
        entity.resource_guid = json.optString("resource_guid", "");
        entity.link_guid = json.optString("link_guid", "");
        entity.title = json.optString("title", "");
        entity.description = json.optString("description", "");
        entity.additional_text = json.optString("additional_text", "");
        entity.additional_link = json.optString("additional_link", "");
        entity.is_active = json.optBoolean("is_active", false);
        entity.recreate = json.optBoolean("recreate", false);
        entity.res_x = json.optInt("res_x", 0);
        entity.res_y = json.optInt("res_y", 0);
        entity.is_allow_archive = json.optBoolean("is_allow_archive", false);
        entity.is_allow_audio = json.optBoolean("is_allow_audio", false);
        return entity;
    }
}
