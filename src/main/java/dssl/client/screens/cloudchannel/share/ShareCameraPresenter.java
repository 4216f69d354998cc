/*
 * Links the camera-sharing screen to a ShareCameraInteractor that it creates itself and passes
 * itself to. It checks each rights combination before any request, wraps the email and flags in a
 * GuestUser, and shows any message the interactor returns. View updates are posted to the main
 * thread through doorway, and are skipped if the weakly held view is gone. Deleting a guest is
 * sent as a rights edit with every right false.
 */
package dssl.client.screens.cloudchannel.share;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.models.GuestUser;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.List;

/** Presenter for sharing camera */
public class ShareCameraPresenter implements ShareCameraContracts.IPresenter {

    private WeakReference<ShareCameraContracts.IView> weakView;
    private CloudDataLayerDoorway doorway;
    private ShareCameraContracts.IInteractor interactor;

    public ShareCameraPresenter(ShareCameraContracts.IView view,
                                CloudDataLayerDoorway doorway,
                                Cloud cloud,
                                Bundle channelBundle) {
        weakView = new WeakReference<>(view);
        this.doorway = doorway;
        this.interactor = new ShareCameraInteractor(this, doorway, cloud, channelBundle);
    }

    @Override
    public void requestShare(String userEmail, Boolean health, Boolean view, Boolean audio,
                             Boolean archive, Boolean setup) {
        // An invalid combination sends no request and only shows the invalid-rights message.
        if (consistencyCheck(userEmail, health, view, audio, archive, setup)) {
            GuestUser newGuestUser = new GuestUser(userEmail, health, view, audio, archive, setup);
            String result = interactor.requestShareCamera(newGuestUser);
            if (!result.isEmpty()) {
                pushMessage(result);
            }
        } else {
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");
            pushMessage(doorway.getContextString(R.string.invalid_set_of_rights));
        }
    }

    @Override
    public void requestDeleteUser(String userEmail) {
        // All-false rights pass consistencyCheck because no rule is triggered, so removal is
        // expressed as an empty set of rights.
        requestEditUserRights(userEmail, false, false, false, false, false);
    }

    @Override
    public void requestEditUserRights(String userEmail, Boolean health, Boolean view, Boolean audio,
                                      Boolean archive, Boolean setup) {
        if (consistencyCheck(userEmail, health, view, audio, archive, setup)) {
            GuestUser newGuestUser = new GuestUser(userEmail, health, view, audio, archive, setup);
            String result = interactor.requestEditUserRights(newGuestUser);
            if (!result.isEmpty()) {
                pushMessage(result);
            }
        } else {
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");
            pushMessage(doorway.getContextString(R.string.invalid_set_of_rights));
        }
    }

    @Override
    public void getSharedCamersUsers() {
        interactor.getSharedCameraUsers();
    }

    @Override
    public void pushMessage(final String message) {
        // The view is touched only inside the posted runnable, and only if it still exists at that
        // moment.
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ShareCameraContracts.IView view = weakView.get();
                if (view != null) {
                    view.pushMessage(message);
                }
            }
        });
    }

    /**
     * Builds a label such as the health text followed by ", view, audio" for a guest with health,
     * view and audio rights. Other rights are listed only when health is granted; without health
     * the no-rights text is returned instead.
     */
    private String asUserFriendlyString(GuestUser guestUser) {
        String result;
        if (guestUser.getRights().hasHealth()) {
            result = doorway.getContextString(R.string.health);
            if (guestUser.getRights().hasView()) {
                result += ", " + doorway.getContextString(R.string.view).toLowerCase();
            }
            if (guestUser.getRights().hasAudio()) {
                result += ", " + doorway.getContextString(R.string.audio).toLowerCase();
            }
            if (guestUser.getRights().hasArchive()) {
                result += ", " + doorway.getContextString(R.string.archive).toLowerCase();
            }
            if (guestUser.getRights().hasSetup()) {
                result += ", " + doorway.getContextString(R.string.setup).toLowerCase();
            }
        } else {
            result = doorway.getContextString(R.string.user_has_no_rights);
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Something suspicious going on - guest user has no health rights on camera");
        }
        return result;
    }

    @Override
    public void pushSharedUsersInformation(final List<GuestUser> sharedUsers, final String description) {
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ShareCameraContracts.IView view = weakView.get();
                if (view == null) {
                    return;
                }
                // Only an "OK" description rebuilds the list, and it does so in order: clear, add
                // each user, then finalize.
                if (description.equals("OK")) {
                    view.discardAllUsersFromGuestList();
                    for (GuestUser currentUser : sharedUsers) {
                        view.addUserToGuestList(currentUser.getUserEmail(), asUserFriendlyString(currentUser));
                    }
                    view.finalizeEditGuestList();
                } else {
                    view.pushMessage(doorway.getContextString(R.string.error_at_receiving_shared_users));
                }
            }
        });
    }

    @Override
    public void requestFillRightsRepresenter(final ShareCameraContracts.RightsRepresenter representer, final String userEmail) {
        // Reads from the interactor's cache, so it works only after a guest list has been fetched;
        // an unknown email is only logged.
        final GuestUser guestUser = interactor.getCachedGuestUser(userEmail);
        if (guestUser == null) {
            doorway.logDebug(getClass().getSimpleName(), "Error : Guest User Not Exist ");
            return;
        }
        // Cached rights are checked again, so a server list with an invalid combination shows an
        // error instead of filling the controls.
        if (consistencyCheck(userEmail,
                guestUser.getRights().hasHealth(),
                guestUser.getRights().hasView(),
                guestUser.getRights().hasAudio(),
                guestUser.getRights().hasArchive(),
                guestUser.getRights().hasSetup())) {
            doorway.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    representer.setHealthRights(guestUser.getRights().hasHealth());
                    representer.setViewRights(guestUser.getRights().hasView());
                    representer.setAudioRights(guestUser.getRights().hasAudio());
                    representer.setArchiveRights(guestUser.getRights().hasArchive());
                    representer.setSetupRights(guestUser.getRights().hasSetup());
                }
            });
        } else {
            pushMessage(doorway.getContextString(R.string.error_at_receiving_rights));
        }
    }

    @Override
    public boolean isPaidChannel() {
        return interactor.isPaidChannel();
    }

    /** @return true when the user data is consistent, false otherwise */
    private boolean consistencyCheck(String userEmail, Boolean health, Boolean view, Boolean audio,
                                     Boolean archive, Boolean setup) {
        // Rules: the email must be non-empty; setup needs all four other rights; archive or audio
        // needs view; any right needs health. For example, view plus audio without health gives
        // false, while all rights false with an email gives true.
        boolean result = !userEmail.isEmpty();
        if (setup && !(health && view && audio && archive)) {
            result = false;
        }
        if ((archive || audio) && !view) {
            result = false;
        }
        if ((view || audio || archive || setup) && !health) {
            result = false;
        }
        if (!result) {
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");
        }
        return result;
    }

}
