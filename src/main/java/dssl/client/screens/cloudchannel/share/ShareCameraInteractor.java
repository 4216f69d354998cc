/*
 * Talks to the cloud API for the camera-sharing presenter: it sends share, rights-edit and
 * guest-list requests through Cloud and hands each outcome back to the presenter, which it holds
 * weakly. Sharing takes two steps. The share request's handler reads the role id and hash the
 * server returns, then issues a rights edit carrying the rights the caller asked for. A
 * successfully parsed guest list is cached in lastSharedUsers, and rights edits work only on users
 * found there, so the list has to be loaded first. Request methods return an empty string once a
 * request is sent, or a message to show.
 */
package dssl.client.screens.cloudchannel.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dssl.client.R;
import dssl.client.models.GuestUser;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.SimpleSuccessHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/** Interactor with cloud API for sharing camera */
public class ShareCameraInteractor implements ShareCameraContracts.IInteractor {
    /**
     * Held weakly; every reporting path checks it for null and drops the result if the presenter
     * is gone.
     */
    private WeakReference<ShareCameraContracts.IPresenter> weakPresenter;
    private CloudDataLayerDoorway doorway;
    /**
     * Filled once from the bundle's "channel_id" entry; it keys the guest-list request, and its
     * server id selects the camera whose device id keys the rights diff.
     */
    private ChannelId containedChannelId;
    private Cloud cloud;
    private Bundle bundle;
    private boolean paidChannel;
    /**
     * Starts empty, so getCachedGuestUser finds nothing until the first guest-list fetch succeeds;
     * only a successful parse replaces it.
     */
    private List<GuestUser> lastSharedUsers;

    public ShareCameraInteractor(ShareCameraContracts.IPresenter presenter,
                                 CloudDataLayerDoorway doorway,
                                 Cloud cloudModel,
                                 Bundle channelBundle) {
        // These defaults must be set before processBundleData, which reads the bundle only while
        // containedChannelId is still null.
        containedChannelId = null;
        paidChannel = false;
        weakPresenter = new WeakReference<>(presenter);
        this.doorway = doorway;
        cloud = cloudModel;
        bundle = channelBundle;
        processBundleData();
        lastSharedUsers = Collections.emptyList();
    }

    @Override
    public String requestShareCamera(GuestUser guestUser) {
        // Demo accounts are refused locally and nothing is sent; the presenter shows the returned
        // message.
        if (cloud.isDemoAccount()) {
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        }

        // The region is the first dot-separated piece of cloud.redirect, so "ab.cd" gives "ab".
        // The "ru" default applies only when split yields no pieces, as for a string of dots only;
        // an empty redirect yields one empty piece and so an empty region.
        String[] pieces = cloud.redirect.split("\\.");
        String region = "ru";
        if (pieces.length != 0) {
            region = pieces[0];
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("language",  doorway.getContextString(R.string.country_code));
            jsonParams.put("region", region);
            jsonParams.put("email", guestUser.getUserEmail());
        }
        catch (JSONException e) {
            return  doorway.getContextString(R.string.error);
        }

        // The share request itself carries no rights; the handler keeps them and applies them once
        // the server has created the guest's role.
        RequestShareCamera encapsulate = new RequestShareCamera(this, guestUser.getRights());
        cloud.requestShareCamera(jsonParams, encapsulate);

        // An empty result means the request was dispatched; the presenter shows only non-empty
        // results.
        return "";
    }

    @Override
    public String requestEditUserRights(GuestUser guestUser) {
        // An edit needs the role id and hash, which exist only on users from the last fetched
        // list, so the target must be in that cache.
        GuestUser guestUserFromCache = getCachedGuestUser(guestUser.getUserEmail());
        if (guestUserFromCache == null) {
            return "Error : Guest User Not Exist ";
        }
        // Changes the cached object in place, so the cache shows the new rights before the server
        // confirms them.
        guestUserFromCache.setRight(guestUser.getRights());
        return requestEditCamera(guestUserFromCache);
    }

    private String requestEditCamera(GuestUser guestUser) {
        final CloudCamera cam = cloud.getCameraByDeviceGuid(containedChannelId.getServerId());
        JSONObject jsonParams = new JSONObject();
        try {
            // Rights go through Gson to JSON and are nested as {"device": {deviceId: rights}}
            // under "rights_diff", alongside the role id and hash.
            JSONObject jsonCameraRights = new JSONObject(new Gson().toJson(guestUser.getRights()));
            JSONObject jsonCameraGuid = new JSONObject();
            jsonCameraGuid.put(cam.deviceId, jsonCameraRights);
            JSONObject jsonDevice = new JSONObject();
            jsonDevice.put("device", jsonCameraGuid);

            jsonParams.put("role_id", guestUser.getRoleId());
            jsonParams.put("role_hash", guestUser.getRoleHash());
            jsonParams.put("rights_diff", jsonDevice);
        } catch (JSONException e) {
            Log.e("GMS", "getKey failed");
            return "getKey failed";
        }
        // On success the handler makes the presenter reload the guest list and then show the
        // success text; on failure it only shows the failure text.
        cloud.requestCameraGuestUserRights(
                jsonParams,
                new GetConfirmChangesHandler(
                        this,
                        doorway.getContextString(R.string.guest_user_rights_edited_successfully),
                        doorway.getContextString(R.string.guest_user_could_not_change_user_rights)));
        return "";
    }

    @Override
    public void getSharedCameraUsers() {
        cloud.getSharedCameraUsers(containedChannelId, new GetSharedCameraUsers(this));
    }

    @Nullable
    @Override
    public GuestUser getCachedGuestUser(String userEmail) {
        // Returns the first user whose email matches exactly, case-sensitively, or null when none
        // does.
        for(GuestUser user : lastSharedUsers) {
            if (user.getUserEmail().equals(userEmail)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public boolean isPaidChannel() {
        return paidChannel;
    }

    private void processBundleData() {
        // The guard makes the bundle read happen once; the constructor is its only caller.
        if (containedChannelId == null) {
            containedChannelId = bundle.getParcelable("channel_id");
            paidChannel = (Boolean) bundle.getSerializable("paid_channel");
        }
    }

    /**
     * Holds the interactor weakly, so a request still in flight does not keep it alive.
     */
    private static class GetSharedCameraUsers extends JsonResponseHandler {
        WeakReference<ShareCameraInteractor> weakReceptor;

        GetSharedCameraUsers(ShareCameraInteractor receptor) {
            weakReceptor = new WeakReference<>(receptor);
        }

        @Override
        public void process(Response r) {
            List<GuestUser> guestUsers;
            try {
                Type listType = new TypeToken<List<GuestUser>>() {}.getType();
                // Parses the body as a JSON array of guest users.
                guestUsers = new Gson().fromJson(r.received_string, listType);
            } catch (JsonParseException e) {
                Timber.e(e);
                // On a parse failure the error is reported and the cache is left unchanged.
                doProcess(Collections.<GuestUser>emptyList(), "JSON exception");
                return;
            }
            doProcess(guestUsers, "OK");
        }

        @Override
        public void failed(Response r) {
            doProcess(Collections.<GuestUser>emptyList(), r.error_result.getMessage());
        }

        /**
         * "OK" is the success sentinel: the cache is replaced and the list is pushed. Any other
         * result is error text placed into the camera_sharing_failed format, with null or empty
         * text replaced by the unknown-error string.
         */
        private void doProcess(List<GuestUser> guestUsers, @Nullable String result) {
            ShareCameraInteractor receptor = this.weakReceptor.get();
            if (receptor == null) {
                return;
            }
            ShareCameraContracts.IPresenter presenter = receptor.weakPresenter.get();
            if (presenter == null) {
                return;
            }
            if (result != null && result.equals("OK")) {
                receptor.lastSharedUsers = guestUsers;
                presenter.pushSharedUsersInformation(guestUsers, result);
            } else {
                if (TextUtils.isEmpty(result)) {
                    result = receptor.doorway.getContextString(R.string.unknown_error);
                }
                presenter.pushMessage(String.format(
                        receptor.doorway.getContextString(R.string.camera_sharing_failed),
                        result));
            }
        }

    }

    private class RequestShareCamera extends JsonResponseHandler {

        GuestUser.Rules rights;
        WeakReference<ShareCameraInteractor> weakReceptor;

        /**
         * The rights kept here are attached to the user built from the server's reply.
         */
        RequestShareCamera(ShareCameraInteractor receptor, GuestUser.Rules userRights) {
            rights = userRights;
            weakReceptor = new WeakReference<>(receptor);
        }

        @Override
        protected boolean need_processing(Response r) {
            // The base handler's own acceptance comes first; the error-message check below runs
            // only when the base handler rejects the response.
            boolean processedAsUsual = super.need_processing(r);
            if (processedAsUsual) {
                return true;
            }
            String err = r.error_result.getMessage();
            if ((err != null) && err.equals("User already exists")) {
                // An already existing guest user is handled like a successful share
                r.error_result = null;
                return true;
            }
            return false;
        }

        @Override
        public void process(Response r) {
            // On success the shared user's rights are then set through requestEditCamera
            int roleId = -1;
            String roleHash = "";
            String userEmail = "";
            String result = "OK";
            try {
                JSONObject receivedJson = new JSONObject(r.received_string);
                JSONArray roleArray = receivedJson.getJSONArray("roles");
                userEmail = receivedJson.getString("receiver_email");
                // Only the first entry of "roles" is used.
                roleHash = roleArray.getJSONObject(0).getString("role_hash");
                roleId = roleArray.getJSONObject(0).getInt("role_id");
            } catch (JSONException e) {
                result = "JSON exception";
            }
            // If parsing failed, the -1 and empty defaults are passed along but not used, because
            // the result is no longer "OK".
            doProcess(roleId, roleHash, userEmail, result);
        }

        @Override
        public void failed(Response r) {
            doProcess(-1, "", "", r.error_result.getMessage());
        }

        private void doProcess(int roleId,
                               String roleHash,
                               String userEmail,
                               @Nullable String result) {
            ShareCameraInteractor receptor = this.weakReceptor.get();
            if (receptor == null) {
                return;
            }

            // Success is not reported here; the follow-up rights edit reports through its own
            // handler.
            if (result != null && result.equals("OK")) {
                GuestUser receivedUser = new GuestUser(roleId, roleHash, userEmail);
                receivedUser.setRight(rights);
                receptor.requestEditCamera(receivedUser);
            } else {
                if (TextUtils.isEmpty(result)) {
                    result = receptor.doorway.getContextString(R.string.unknown_error);
                }
                // The presenter is needed only on the failure path, since success goes on to
                // requestEditCamera.
                ShareCameraContracts.IPresenter presenter = receptor.weakPresenter.get();
                if (presenter == null) {
                    return;
                }
                presenter.pushMessage(String.format(
                        receptor.doorway.getContextString(R.string.camera_sharing_failed),
                        result));
            }
        }
    }

    /**
     * The base class hands the interactor to processSuccess or processFailure; both message texts
     * are resolved when the request is made.
     */
    private static class GetConfirmChangesHandler extends SimpleSuccessHandler<ShareCameraInteractor> {

        private String onSuccess;
        private String onFailure;

        GetConfirmChangesHandler(final ShareCameraInteractor base,
                                 String onSuccess, String onFailure) {
            super(base);
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        protected void processSuccess(ShareCameraInteractor base) {
            ShareCameraContracts.IPresenter presenter = base.weakPresenter.get();
            if (presenter == null) {
                return;
            }
            // Reloading the list refreshes both the cache and the displayed guest list with the
            // new rights.
            presenter.getSharedCamersUsers();
            presenter.pushMessage(onSuccess);
        }

        @Override
        protected void processFailure(ShareCameraInteractor base) {
            ShareCameraContracts.IPresenter presenter = base.weakPresenter.get();
            if (presenter == null) {
                return;
            }
            presenter.pushMessage(onFailure);
        }
    }

}
