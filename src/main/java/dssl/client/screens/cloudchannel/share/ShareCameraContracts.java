package dssl.client.screens.cloudchannel.share;

import dssl.client.models.GuestUser;

import java.util.List;

/**
 * Contracts of the share-camera screen. The interactor talks to the cloud and returns "" when a
 * request was sent, or a message for the user when it was not; the presenter checks the rights and
 * moves results to the main thread; the view only displays them.
 */
public class ShareCameraContracts {

    public interface IView {
        void pushMessage(String message);
        void discardAllUsersFromGuestList();
        void addUserToGuestList(String email, String rights);
        void finalizeEditGuestList();
    }

    public interface IPresenter {
        void requestShare(String userEmail, Boolean health, Boolean view, Boolean audio, Boolean archive, Boolean setup);
        void requestDeleteUser(String userEmail);
        void requestEditUserRights(String userEmail, Boolean health, Boolean view, Boolean audio, Boolean archive, Boolean setup);
        void getSharedCamersUsers();
        void pushMessage(String message);
        /**
         * description "OK" marks a successful answer; the list then replaces the shown one.
         */
        void pushSharedUsersInformation(List<GuestUser> sharedUsers, String description);
        void requestFillRightsRepresenter(RightsRepresenter representer, String userEmail);
        boolean isPaidChannel();
    }

    public interface IInteractor {
        String requestShareCamera(GuestUser guestUser);
        String requestEditUserRights(GuestUser guestUser);
        void getSharedCameraUsers();
        /**
         * The guest user from the last received list, or null when there is none with this email.
         */
        GuestUser getCachedGuestUser(String userEmail);
        boolean isPaidChannel();
    }

    /**
     * Shows one guest user's rights, for example the check boxes of the edit dialog.
     */
    public interface RightsRepresenter {
        void setHealthRights(boolean isChecked);
        void setViewRights(boolean isChecked);
        void setAudioRights(boolean isChecked);
        void setArchiveRights(boolean isChecked);
        void setSetupRights(boolean isChecked);
    }
}
