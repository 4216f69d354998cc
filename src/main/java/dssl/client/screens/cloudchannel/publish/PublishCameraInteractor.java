/*
 * Carries out the publishing screen's cloud work for one channel, whose id it reads from the
 * bundle in the constructor. requestPublishingDescription and requestEditPublishing send JSON to
 * the Cloud object together with a response handler. That handler later updates lastReceivedGuid
 * and the description entity and reports to the presenter. Handlers hold the interactor weakly and
 * the interactor holds the presenter weakly, so a reply arriving after either has been collected
 * is dropped. publishingDescriptionLock guards the entity, which both the edit request and the
 * description handler write.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;

import androidx.annotation.NonNull;

import dssl.client.R;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.SimpleSuccessHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCameraInteractor implements PublishCameraContracts.IInteractor {

    /**
     * Read from the bundle key "channel_id". Its channel id is sent as resource_guid in both kinds
     * of request.
     */
    private ChannelId containedChannelId = null;

    private CloudDataLayerDoorway doorway;
    /**
     * Weak reference: handlers reach the presenter only while it is still alive; otherwise they
     * return without doing anything.
     */
    private WeakReference<PublishCameraContracts.IPresenter> weakPresenter;
    private Cloud cloud;
    private Bundle bundle;

    /**
     * Link GUID from the latest reply. An empty value means unpublished, which is what
     * isChannelAlreadyPublished reports.
     */
    private String lastReceivedGuid = "";
    /**
     * Written by GetLinkHandler. Besides the server text, it can hold the tags "timeout",
     * "exception" or a "success=0:" prefix that record why no link came back.
     */
    private String lastReceivedDescription = "";
    private final Object publishingDescriptionLock = new Object();

    /**
     * Last known publishing settings. A fetched description replaces it whole, and an edit
     * overwrites it field by field before serialising it.
     */
    private PublishingDescriptionEntity publishingDescriptionEntity = new PublishingDescriptionEntity();

    public PublishCameraInteractor(PublishCameraContracts.IPresenter presenter, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle){
        this.doorway = doorway;
        this.weakPresenter = new WeakReference<>(presenter);
        this.cloud = cloud;
        this.bundle = bundle;
        processBundleData();
    }

    /**
     * Fills the id only if it is not yet set; the constructor calls this once.
     */
    private void processBundleData(){
        if (containedChannelId == null){
            containedChannelId = bundle.getParcelable("channel_id");
        }
    }

    @Override
    public void requestPublishingDescription() {
        try {
            JSONObject output = new JSONObject();
            // The request is keyed by the channel id, and GetPublishingDescription parses the
            // reply.
            output.put("resource_guid", containedChannelId.getChannelId());
            this.cloud.refreshPublishingDescription(output, new GetPublishingDescription(this));
        } catch (JSONException e) {
        }
    }

    @Override
    public String constructFullLinkFromGuid(@NonNull String guid) {
        // The default link type "tube" gives the shareable link the presenter shows in the view.
        return constructFullLinkFromGuid(guid,"tube");
    }

    @Override
    public String constructFullLinkFromGuid(@NonNull String guid, @NonNull String link_type) {
        // An empty GUID or link type yields an empty string instead of a malformed URL.
        if (guid.isEmpty() || link_type.isEmpty())
            return "";
        final String format = "https://%1$s/%2$s/%3$s?lang=en";
        // For example, cloud host H, type "tube" and guid "abc" give the https URL H/tube/abc with
        // the query lang=en.
        String result = String.format(format, cloud.getCloudLink(), link_type, guid);
       return result;
    }

    @Override
    public String constructIFrameTextFromGuid(@NonNull String guid, int width, int height) {
        // Negative sizes return an empty string; zero is accepted and gives a zero-sized frame.
        if (guid.isEmpty() || width < 0 || height < 0)
            return "";
        // The frame points at the "embed" form of the link, not the "tube" one.
        String link = constructFullLinkFromGuid(guid, "embed");
        final String format_iframe = "<iframe width=\"%1$d\" height=\"%2$d\" src=\"%3$s\" frameborder=\"0\" allowfullscreen></iframe>";
        // Locale.ENGLISH keeps the %d numbers as ASCII digits whatever the device locale is. For
        // example, 640 and 360 give width="640" height="360" around the embed URL.
        String result = String.format(Locale.ENGLISH, format_iframe, width, height, link);
        return result;
    }

    @Override
    public boolean isChannelAlreadyPublished() {
        // True only for a non-empty GUID; null also counts as unpublished.
        return !(lastReceivedGuid == null || lastReceivedGuid.isEmpty());
    }

    @Override
    public String requestEditPublishing(boolean is_active, boolean recreate, @NonNull String title, @NonNull String description, @NonNull String additional_text, @NonNull String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio) {
        // Demo accounts get a rejection message and no request is sent; the presenter shows any
        // non-empty return value.
        if (cloud.isDemoAccount())
            return doorway.getContextString(R.string.demo_account_changes_rejected);

        try {
            JSONObject output;
            // Writing every setting and serialising happen in one critical section, so a
            // description arriving at the same time cannot replace the entity halfway through.
            synchronized (publishingDescriptionLock) {
                publishingDescriptionEntity.title = title;
                publishingDescriptionEntity.description = description;
                publishingDescriptionEntity.additional_text = additional_text;
                publishingDescriptionEntity.additional_link = additional_link;
                publishingDescriptionEntity.resource_guid = containedChannelId.getChannelId();
                publishingDescriptionEntity.is_active = is_active;
                publishingDescriptionEntity.recreate = recreate;
                publishingDescriptionEntity.res_x = res_x;
                publishingDescriptionEntity.res_y = res_y;
                publishingDescriptionEntity.is_allow_archive = is_allow_archive;
                publishingDescriptionEntity.is_allow_audio = is_allow_audio;

                output = publishingDescriptionEntity.toJson();
            }

            // With recreate the reply carries a link GUID, so GetLinkHandler takes it together
            // with the resolution used for the iframe. Otherwise only an accept or error message
            // is needed, worded by whether publishing stays active.
            if (recreate) {
                this.cloud.publishChannel(output, new GetLinkHandler(this, res_x, res_y));
            }
            else {
                if (is_active) {
                    this.cloud.publishChannel(output, new GetConfirmChangesHandler(this, doorway.getContextString(R.string.changes_accepted), doorway.getContextString(R.string.error)));
                }
                else {
                    this.cloud.publishChannel(output, new GetConfirmChangesHandler(this, doorway.getContextString(R.string.no_longer_published), doorway.getContextString(R.string.error)));
                }
            }
            // An empty return means the request was dispatched; the result arrives later through a
            // handler.
            return "";
        } catch (JSONException e) {
            // Reached when building the JSON throws; the error text goes back for the presenter to
            // show.
            return doorway.getContextString(R.string.error);
        }

    }

    /**
     * Handles the reply to requestPublishingDescription, and stops quietly if the interactor or
     * the presenter is gone.
     */
    private static class GetPublishingDescription extends JsonResponseHandler {

        WeakReference<PublishCameraInteractor> weakReceptor;

        GetPublishingDescription(PublishCameraInteractor interactor) {
            this.weakReceptor = new WeakReference<>(interactor);
        }

        @Override
        public void failed(Response response) {
            // The base handling runs first, then the user sees the timeout message.
            super.failed(response);

            PublishCameraInteractor local_interactor = this.weakReceptor.get();
            if (local_interactor == null)
                return;

            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null)
                return;

            presenter.pushMessage(local_interactor.doorway.getContextString(R.string.server_error_timeout));
        }

        @Override
        public void process(Response response) {
            PublishCameraInteractor local_interactor = this.weakReceptor.get();
            if (local_interactor == null)
                return;

            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null)
                return;

            JSONObject input;
            try {
                input = new JSONObject(response.received_string);
                int success = input.optInt("success", 0);
                // Only success == 1 counts; a missing key defaults to 0 and is handled as a
                // failure.
                if (success == 1) {
                    // Swapping the entity and taking its GUID under the lock keeps an edit request
                    // from writing into the entity while it is being replaced.
                    synchronized (local_interactor.publishingDescriptionLock) {
                        // fromJson reads the whole Response, not the JSONObject parsed above; that
                        // object is used only for the success check.
                        local_interactor.publishingDescriptionEntity = PublishingDescriptionEntity.fromJson(response);
                        local_interactor.lastReceivedGuid = local_interactor.publishingDescriptionEntity.link_guid;
                        presenter.pushPublishingInformation(local_interactor.publishingDescriptionEntity);
                    }
                }
                else
                {
                    // A failed reply clears the GUID, so the channel then reads as unpublished.
                    local_interactor.lastReceivedGuid = "";
                    presenter.pushMessage(local_interactor.doorway.getContextString(R.string.error));
                }
            }
            catch (Exception ignored) {
                // Any exception here, whether from parsing, fromJson or the presenter call, is
                // stored on the response and handled like success=0.
                response.error_result = ignored;
                local_interactor.lastReceivedGuid = "";
                presenter.pushMessage(local_interactor.doorway.getContextString(R.string.error));
            }
        }
    }

    /**
     * Shows one of two fixed messages resolved from resources when the request was sent. The base
     * class calls processSuccess or processFailure with the interactor.
     */
    private static class GetConfirmChangesHandler extends SimpleSuccessHandler<PublishCameraInteractor> {
        private String onSuccess;
        private String onFailure;

        GetConfirmChangesHandler(PublishCameraInteractor local_interactor, String onSuccessMessage, String onFailureMessage) {
            super(local_interactor);
            this.onSuccess = onSuccessMessage;
            this.onFailure = onFailureMessage;
        }

        @Override
        protected void processSuccess(PublishCameraInteractor local_interactor) {
            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null) return;

            presenter.pushMessage(onSuccess);
        }

        @Override
        protected void processFailure(PublishCameraInteractor local_interactor) {
            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null) return;

            presenter.pushMessage(onFailure);
        }
    }

    /**
     * Handles replies to recreate requests, keeping the requested resolution so the presenter can
     * build the iframe for the new link.
     */
    private static class GetLinkHandler extends JsonResponseHandler {

        WeakReference<PublishCameraInteractor> weakReceptor;
        int cachedResX;
        int cachedResY;

        GetLinkHandler(PublishCameraInteractor interactor, int res_x, int res_y) {
            this.weakReceptor = new WeakReference<>(interactor);
            this.cachedResX = res_x;
            this.cachedResY = res_y;
        }

        @Override
        public void failed(Response response) {
            super.failed(response);

            PublishCameraInteractor local_interactor = this.weakReceptor.get();
            if (local_interactor == null)
                return;

            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null)
                return;

            // On timeout the GUID is cleared and the timeout text becomes the description; with an
            // empty GUID the presenter shows that text as an error state.
            local_interactor.lastReceivedGuid = "";
            local_interactor.lastReceivedDescription = "timeout";
            String error_text = local_interactor.doorway.getContextString(R.string.server_error_timeout);
            presenter.pushPublishedLink(local_interactor.lastReceivedGuid, error_text, cachedResX, cachedResY);
        }

        @Override
        public void process(Response response) {
            PublishCameraInteractor local_interactor = this.weakReceptor.get();
            if (local_interactor == null)
                return;

            PublishCameraContracts.IPresenter presenter = local_interactor.weakPresenter.get();
            if (presenter == null)
                return;

            String error_text;

            JSONObject input;
            try {
                input = new JSONObject(response.received_string);
                int success = input.optInt("success", 0);
                if (success == 1) {
                    // Missing keys fall back to empty strings, so an empty link_guid still leaves
                    // the channel unpublished.
                    local_interactor.lastReceivedGuid = input.optString("link_guid", "");
                    local_interactor.lastReceivedDescription = input.optString("description", "");
                    // The server's description is passed on, and the presenter shows it only when
                    // link_guid came back empty.
                    error_text = local_interactor.lastReceivedDescription;
                }
                else
                {
                    local_interactor.lastReceivedGuid = "";
                    // The server's text is kept with a "success=0:" prefix, while the user gets
                    // the generic error text.
                    local_interactor.lastReceivedDescription = "success=0:" + input.optString("description", "");
                    error_text = local_interactor.doorway.getContextString(R.string.error);
                }
            }
            catch (Exception ignored) {
                response.error_result = ignored;
                local_interactor.lastReceivedGuid = "";
                local_interactor.lastReceivedDescription = "exception";
                error_text = local_interactor.doorway.getContextString(R.string.error);
            }
            // Each path that reaches here sends the GUID and message set above to
            // pushPublishedLink once.
            presenter.pushPublishedLink(local_interactor.lastReceivedGuid, error_text, cachedResX, cachedResY);
        }
    }
}
