/*
 * Sits between the publish view and the interactor it creates in its constructor, passing requests
 * down and turning results into view updates. Each push from the interactor's network handlers is
 * run through MainActivity.runOnMainThread before touching the view. The view is held weakly, so a
 * closed screen gets no updates. doPushPublishedLink holds the link-state display logic, and both
 * the new-link path and the full-description path use it.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;

import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;

public class PublishCameraPresenter implements PublishCameraContracts.IPresenter {
    private WeakReference<PublishCameraContracts.IView> weakView;
    private CloudDataLayerDoorway doorway;
    private PublishCameraContracts.IInteractor interactor;

    public PublishCameraPresenter(PublishCameraContracts.IView view, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle) {
        this.doorway = doorway;
        this.weakView = new WeakReference<>(view);
        // The interactor receives this presenter but keeps it only through a weak reference.
        this.interactor = new PublishCameraInteractor(this, doorway, cloud, bundle);
    }

    @Override
    public void requestPublishingDescription() {
        interactor.requestPublishingDescription();
    }

    @Override
    public void pushPublishedLink(final String link_guid, final String description, final int res_x, final int res_y) {
        // Called from network handlers; the view update is deferred to the main thread.
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                doPushPublishedLink(link_guid, description, res_x, res_y);
            }
        });
    }

    private void doPushPublishedLink(final String link_guid, final String description, int res_x, int res_y){
        PublishCameraContracts.IView view = weakView.get();
        // A null GUID is ignored entirely, leaving the view unchanged.
        if (view == null || link_guid == null)
            return;

        // An empty GUID means there is no link. An empty description shows the ready text, and a
        // non-empty one is shown as an error; links and the save button are hidden. For example,
        // after a timeout the GUID is empty and the description is the timeout message, so the
        // view shows an error state.
        if (link_guid.isEmpty())
        {
            String state_text;
            if (description.isEmpty()){
                state_text = doorway.getContextString(R.string.ready_to_publish);
                view.setStateText(state_text);
            }
            else {
                state_text = description;
                view.setStateTextError(state_text);
            }
            view.showLinksView(false);
            view.showSaveButton(false);
        }
        else {
            // With a GUID, the tube link and an iframe sized res_x by res_y are built from it, and
            // the links and save button are shown.
            String state_text = doorway.getContextString(R.string.ready_to_publish);
            view.setStateText(state_text);
            view.setLinkText(interactor.constructFullLinkFromGuid(link_guid));
            view.setIFrameText(interactor.constructIFrameTextFromGuid(link_guid, res_x, res_y));
            view.showLinksView(true);
            view.showSaveButton(true);
        }
    }

    @Override
    public void pushMessage(@NonNull final String message) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PublishCameraContracts.IView view = weakView.get();
                if (view == null)
                    return;
                view.pushPublishingMessage(message);
            }
        });
    }

    @Override
    public void pushPublishingInformation(final PublishingDescriptionEntity publishingDescription) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PublishCameraContracts.IView view = weakView.get();
                if (view == null)
                    return;

                String description = publishingDescription.description;
                // Without a link, the stored description is not displayed.
                if (publishingDescription.link_guid.isEmpty())
                    description = "";

                view.displayDescription(publishingDescription.title, description, publishingDescription.additional_text, publishingDescription.additional_link, publishingDescription.res_x, publishingDescription.res_y, publishingDescription.is_allow_archive, publishingDescription.is_allow_audio);
                view.showSharingSettingsView(publishingDescription.is_active);
                // An empty description is passed so that a missing link shows the ready text
                // rather than an error.
                doPushPublishedLink(publishingDescription.link_guid, "", publishingDescription.res_x, publishingDescription.res_y);
                view.setPublishCameraMainSwitch(publishingDescription.is_active);
                // ready() comes last, after the fields, the switch and the link state are all set.
                view.ready();
            }
        });
    }

    @Override
    public void requestEditPublishing(boolean is_active, boolean recreate, @NonNull String title, @NonNull String description, @NonNull String additional_text, @NonNull String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio) {
        // A non-empty result is an immediate error or a demo-account rejection. An empty result
        // means the request went out, and the outcome arrives later through pushMessage or
        // pushPublishedLink.
        String result = interactor.requestEditPublishing(is_active, recreate, title, description, additional_text, additional_link, res_x, res_y, is_allow_archive, is_allow_audio);
        if (!result.isEmpty())
            pushMessage(result);
    }

    @Override
    public boolean isChannelAlreadyPublished() {
        return interactor.isChannelAlreadyPublished();
    }
}
