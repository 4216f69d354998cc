/*
 * Declares the three roles of the camera-publishing screen and the calls between them. The
 * presenter and interactor share the request methods (fetching the description, checking whether
 * the channel is published, editing the publishing). The interactor's edit request returns a
 * String while the presenter's returns nothing, and the presenter's push methods receive results
 * for the view to show.
 */
package dssl.client.screens.cloudchannel.publish;

import androidx.annotation.NonNull;

public class PublishCameraContracts {

    /**
     * Presenter side. The request methods mirror the interactor's, and the push methods take
     * results (a link GUID with a message, a plain message, or a whole description entity) to
     * show.
     */
    interface IPresenter {
        void requestPublishingDescription();
        void pushPublishedLink(String link_guid, String description, int res_x, int res_y);
        void pushMessage(@NonNull String message);
        void pushPublishingInformation(PublishingDescriptionEntity publishingDescription);
        boolean isChannelAlreadyPublished();
        /**
         * Same parameters as the interactor's version but returns nothing, so any outcome must
         * reach the view through the push methods.
         */
        void requestEditPublishing(boolean is_active, boolean recreate, @NonNull String title, @NonNull String description, @NonNull String additional_text, @NonNull String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);
    }

    /**
     * Display surface with no return values. Each method sets one piece of screen state, and
     * ready() comes after the fetched description has been shown.
     */
    interface IView {
        void ready();
        void setLinkText(String link);
        void pushPublishingMessage(String message);
        void setStateText(String text);
        void setStateTextError(String text);
        void setPublishCameraMainSwitch(boolean is_active);
        void showSharingSettingsView(boolean is_shown);
        void displayDescription(@NonNull String title, @NonNull String description, @NonNull String additional_text, @NonNull String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);
        void showLinksView(boolean is_shown);
        void showSaveButton(boolean is_shown);
        void setIFrameText(String iframe_text);
    }

    /**
     * Data side: it builds link and iframe strings from a GUID and issues the cloud requests.
     * requestEditPublishing returns a message to show at once, or an empty string when the request
     * was sent.
     */
    interface IInteractor {
        void requestPublishingDescription();
        String constructFullLinkFromGuid(@NonNull String guid);
        String constructFullLinkFromGuid(@NonNull String guid, @NonNull String link_type);
        String constructIFrameTextFromGuid(@NonNull String guid, int res_x, int res_y);
        boolean isChannelAlreadyPublished();
        String requestEditPublishing(boolean is_active, boolean recreate, @NonNull String title, @NonNull String description, @NonNull String additional_text, @NonNull String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);
    }
}
