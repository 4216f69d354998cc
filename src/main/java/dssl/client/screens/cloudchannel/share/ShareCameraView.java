/*
 * Lets the user share a camera with another account by email, choosing rights through five
 * checkboxes, and lists the accounts that already have access along with their rights. The view
 * only collects input and renders results: each action goes to a presenter built in onViewCreated,
 * and the presenter calls back through pushMessage, discardAllUsersFromGuestList,
 * addUserToGuestList and finalizeEditGuestList. The guest list is fetched in two cases: in onStart
 * if the cloud is already available, or later when an availability event arrives. A private helper
 * wraps a set of rights checkboxes and links them so that granting a higher right also grants the
 * rights it depends on.
 */
package dssl.client.screens.cloudchannel.share;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

public class ShareCameraView extends Screen implements ShareCameraContracts.IView {

    private TextInputLayout shareToWhomTextLayout;
    private TextView shareToWhomTextView;
    private TextView guestUsersTitle;
    private LinearLayout guestUsersList;

    private LayoutInflater inflater;

    /**
     * Wraps the checkboxes on the main screen. The edit dialog builds its own instance over its
     * own inflated layout.
     */
    private SharedRightsComboboxManipulator rightsCombobox;

    private ShareCameraContracts.IPresenter presenter;

    private CloudDataLayerDoorway doorway;
    private Cloud cloud;

    /**
     * Only the layout resource is set here. Views, the presenter and the cloud handle are created
     * later, in onViewCreated.
     */
    public ShareCameraView(){
        setSectionId(R.layout.cloud_camera_share_screen);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes before checking availability, so an availability event that arrives after the
        // check is still received by onCloudAvailable. The check also relies on cloud and
        // presenter, which onViewCreated assigned earlier.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
    
        if ( cloud.getAvailability() == Server.AvailabilityState.AVAILABLE ) {
            presenter.getSharedCamersUsers();
        }
    }

    @Override
    public void onStop() {
        // Unsubscribes before the superclass stops, so no availability callback reaches a screen
        // that is stopping.
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        super.onStop();
    }

    @dssl.client.eventbus.Subscribe(tagged = Subscribe.Tags.Enable)
    @UiThread
    public void onCloudAvailable( SessionAvailableEvent e) {
        // Reacts only to the AVAILABLE state. Other availability states leave the current guest
        // list untouched.
        if ( e.serverAvailabilityState == Server.AvailabilityState.AVAILABLE ) {
            presenter.getSharedCamersUsers();
        }
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                         ViewGroup container,
                         Bundle savedInstanceState) {
        // Kept so that guest rows and the edit dialog layout can be inflated later, outside the
        // view-creation callbacks.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The lambda reads shareToWhomTextLayout when it runs, not when it is created, so it can
        // be declared before that field is assigned.
        CompoundButton.OnCheckedChangeListener resetError = (buttonView, isChecked) -> shareToWhomTextLayout.setError(null);

        shareToWhomTextLayout = view.findViewById(R.id.share_camera_whom_til);
        shareToWhomTextView = view.findViewById(R.id.share_camera_whom);
        shareToWhomTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shareToWhomTextLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        guestUsersTitle = view.findViewById(R.id.guest_users_title);
        guestUsersTitle.setVisibility(View.GONE);
        guestUsersList = view.findViewById(R.id.guest_users);

        rightsCombobox = new SharedRightsComboboxManipulator(view);
        Button shareConfirm = view.findViewById(R.id.share_confirm);

        // A CompoundButton holds only one change listener, so enablePaidChannelCheckboxes at the
        // end of this method replaces these. Health and setup lose resetError in both modes, and
        // in paid mode view, audio and archive lose it too.
        rightsCombobox.healthCheckBox.setOnCheckedChangeListener(resetError);
        rightsCombobox.viewCheckBox.setOnCheckedChangeListener(resetError);
        rightsCombobox.audioCheckBox.setOnCheckedChangeListener(resetError);
        rightsCombobox.archiveCheckBox.setOnCheckedChangeListener(resetError);
        rightsCombobox.setupCheckBox.setOnCheckedChangeListener(resetError);

        // The button can fire only after this method returns, so doorway, which is assigned below,
        // is set by the time the listener reads it.
        shareConfirm.setOnClickListener(v -> {

            String whom = shareToWhomTextView.getText().toString();
            shareToWhomTextLayout.setError(null);

            // Patterns.EMAIL_ADDRESS needs a full match, so an empty field or a bare name such as
            // "bob" fails here and shows the error.
            if ( !isValidEmail(whom) ) {
                shareToWhomTextLayout.setError(doorway.getContextString(R.string.invalid_email));
                return;
            }

            Boolean health = rightsCombobox.healthCheckBox.isChecked();

            // Health is the base right. Without it no share request is sent and a hint is shown
            // instead.
            if ( !health ) {
                shareToWhomTextLayout.setError(doorway.getContextString(R.string.shared_no_rights_hint));
                return;
            }

            Boolean canView = rightsCombobox.viewCheckBox.isChecked();
            Boolean audio = rightsCombobox.audioCheckBox.isChecked();
            Boolean archive = rightsCombobox.archiveCheckBox.isChecked();
            Boolean setup = rightsCombobox.setupCheckBox.isChecked();

            presenter.requestShare(whom, health, canView, audio, archive, setup);

            // Clears the form after the request is handed off. Clearing the text fires
            // onTextChanged, which clears the error. Unchecking health already cascades to the
            // other boxes, but each box is also reset directly.
            shareToWhomTextView.setText("");
            rightsCombobox.healthCheckBox.setChecked(false);
            rightsCombobox.viewCheckBox.setChecked(false);
            rightsCombobox.audioCheckBox.setChecked(false);
            rightsCombobox.archiveCheckBox.setChecked(false);
            rightsCombobox.setupCheckBox.setChecked(false);
        });

        doorway = new CloudDataLayerDoorway();
        cloud = Cloud.getInstance();
        // The presenter gets this screen's arguments. isPaidChannel is asked for only after the
        // presenter exists, which is why this step comes last.
        presenter = new ShareCameraPresenter(this, doorway, cloud, getArguments());

        rightsCombobox.enablePaidChannelCheckboxes(presenter.isPaidChannel());
    }

    @Override
    public void pushMessage(String message) {

        // Centers the toast text when its message view can be found (text toasts have no view
        // from target SDK 30 on).
        Toast errorToast = Toast.makeText(MainActivity.context, message, Toast.LENGTH_SHORT);

        TextView centeredMessage = errorToast.getView() == null ? null : errorToast.getView().findViewById(android.R.id.message);
        if (centeredMessage != null)
            centeredMessage.setGravity(Gravity.CENTER);

        errorToast.show();
    }

    @Override
    public void discardAllUsersFromGuestList() {

        // Clears every row. The presenter is expected to re-add the current guests afterwards.
        if ( guestUsersList.getChildCount() > 0 ) {
            guestUsersList.removeAllViews();
        }
    }

    @Override
    public void addUserToGuestList(String email, String rights) {

        // Inflated without a parent and then attached by addView. A click on the row opens the
        // rights editor for that email.
        View guestUserEntryView = inflater.inflate(R.layout.cloud_camera_share_user_entry, null);
        TextView guestUserEntryNameTv = guestUserEntryView.findViewById(R.id.guest_user_entry_name);
        TextView guestUserEntryRightsTv = guestUserEntryView.findViewById(R.id.guest_user_entry_rights);
        guestUserEntryNameTv.setText(email);
        guestUserEntryRightsTv.setText(rights);

        guestUserEntryView.setOnClickListener(v -> guestUserRightsModify(email));

        guestUsersList.addView(guestUserEntryView);
        // The tag is the row's position in the list, set after it is added. The first row gets "0"
        // and the third gets "2".
        guestUserEntryView.setTag(Integer.toString(guestUsersList.indexOfChild(guestUserEntryView)));
    }

    @Override
    public void finalizeEditGuestList() {

        // The title starts as GONE in onViewCreated and changes only here. Rows added by
        // addUserToGuestList do not show the title until this runs.
        if ( guestUsersList.getChildCount() > 0 ) {
            guestUsersTitle.setVisibility(View.VISIBLE);
            guestUsersList.setVisibility(View.VISIBLE);
        }
        else {
            guestUsersTitle.setVisibility(View.GONE);
            guestUsersList.setVisibility(View.GONE);
        }

        guestUsersTitle.invalidate();
        guestUsersList.invalidate();
    }

    private void guestUserRightsModify(String email) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousNeutralAction);
        View dialogView = inflater.inflate(R.layout.cloud_camera_share_edit_user, null);

        // A separate manipulator over the dialog's freshly inflated checkboxes. Changes made in
        // the dialog do not touch the main form.
        final SharedRightsComboboxManipulator rightsEditing = new SharedRightsComboboxManipulator(dialogView);
        // The presenter fills in the user's current rights before the dependency listeners are
        // installed on the next line. Values set during this call do not cascade; for example, a
        // stored setup=true does not force the other boxes on.
        presenter.requestFillRightsRepresenter(rightsEditing, email);
        rightsEditing.enablePaidChannelCheckboxes(presenter.isPaidChannel());

        builder  .setTitle(email)
                .setNeutralButton(MainActivity.context.getString(R.string.forbid_access), (dialog, which) -> {

                    // Revoking needs a second confirmation. Only its OK button sends the delete
                    // request and closes the editor.
                    askCloseAccessUser((dialog1, which1) -> {
                        presenter.requestDeleteUser(email);
                        dialog.dismiss();
                    });

                })
                .setPositiveButton(MainActivity.context.getString(R.string.confirm_edit_guest_user_rights), (dialog, which) -> {

                            final Boolean health = rightsEditing.healthCheckBox.isChecked();

                            // Saving with health unchecked means removing all access, so it goes
                            // through the same confirm-and-delete path as the neutral button
                            // instead of sending an edit.
                            if ( !health ) {
                                askCloseAccessUser((dialog2, which2) -> {
                                    presenter.requestDeleteUser(email);
                                    dialog.dismiss();
                                });
                                return;
                            }

                            final Boolean view = rightsEditing.viewCheckBox.isChecked();
                            final Boolean audio = rightsEditing.audioCheckBox.isChecked();
                            final Boolean archive = rightsEditing.archiveCheckBox.isChecked();
                            final Boolean setup = rightsEditing.setupCheckBox.isChecked();

                            presenter.requestEditUserRights(email, health, view, audio, archive, setup);
                            dialog.dismiss();
                        }
                )
                .setNegativeButton(MainActivity.context.getString(R.string.cancel), (dialog, which) -> {});

        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void askCloseAccessUser(DialogInterface.OnClickListener clickHandler) {

        // Uses the default dialog theme, unlike the editor. Cancel does nothing; only OK runs
        // clickHandler.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);

        builder.setTitle(MainActivity.context.getString(R.string.forbid_access));
        builder.setMessage(MainActivity.context.getString(R.string.are_you_sure));
        builder.setPositiveButton(MainActivity.context.getString(R.string.ok), clickHandler);
        builder.setNegativeButton(MainActivity.context.getString(R.string.cancel), (dialog2, which2) -> {});

        builder.show();
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.share_with_another_user);
    }

    private static boolean isValidEmail( CharSequence target ) {

        // A null target is rejected before the matcher runs. Any other value must fully match the
        // platform email pattern.
        if ( target == null ) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Implements the presenter's RightsRepresenter, so the presenter can set checkbox states
     * through the setXRights methods without seeing the views.
     */
    private class SharedRightsComboboxManipulator implements ShareCameraContracts.RightsRepresenter {

        CheckBox healthCheckBox;
        CheckBox viewCheckBox;
        CheckBox audioCheckBox;
        CheckBox archiveCheckBox;
        CheckBox setupCheckBox;

        SharedRightsComboboxManipulator(View from) {

            healthCheckBox = from.findViewById(R.id.share_camera_health);
            viewCheckBox = from.findViewById(R.id.share_camera_view);
            audioCheckBox = from.findViewById(R.id.share_camera_audio);
            archiveCheckBox = from.findViewById(R.id.share_camera_archive);
            setupCheckBox = from.findViewById(R.id.share_camera_settings);
        }

        /**
         * View, audio and archive can be changed by the user only on a paid channel. Health and
         * setup are always enabled. setChecked still works on disabled boxes, so the cascades
         * below can change them in either mode.
         */
        void enablePaidChannelCheckboxes(boolean isPaidChannel) {

            viewCheckBox.setEnabled(isPaidChannel);
            audioCheckBox.setEnabled(isPaidChannel);
            archiveCheckBox.setEnabled(isPaidChannel);

            if ( isPaidChannel ) {

                // Paid-mode rules form a chain: health is needed for view, view for audio and
                // archive, and setup needs all of them. Unchecking health clears the other four.
                // Clearing view then clears audio, archive and setup again through the view
                // listener.
                healthCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if ( !isChecked ) {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });

                viewCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Checking view forces health on. Unchecking view clears its dependents but
                    // leaves health. For example, with all five checked, unchecking view leaves
                    // only health checked.
                    if ( isChecked ) {
                        healthCheckBox.setChecked(true);
                    } else {
                        audioCheckBox.setChecked(false);
                        archiveCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });

                audioCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Checking audio pulls in view and health. Unchecking audio drops setup,
                    // because setup requires every other right.
                    if ( isChecked ) {
                        healthCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                    } else {
                        setupCheckBox.setChecked(false);
                    }
                });

                archiveCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Works like the audio rule: archive depends on view and health, and setup
                    // cannot stay checked without archive.
                    if ( isChecked ) {
                        healthCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                    } else {
                        setupCheckBox.setChecked(false);
                    }
                });

                setupCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Checking setup turns on the other four. Each of those fires its own
                    // listener, which only confirms rights already being set. Unchecking setup
                    // leaves the others as they are.
                    if ( isChecked ) {
                        archiveCheckBox.setChecked(true);
                        audioCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                        healthCheckBox.setChecked(true);
                    }
                });

            } else { // end isPaidChannel case

                // On a free channel, unchecking health clears everything, including setup. The
                // setup listener then clears view, audio and archive again, with no further
                // effect.
                healthCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if ( !isChecked ) {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                        setupCheckBox.setChecked(false);
                    }
                });

                setupCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // With view, audio and archive disabled, setup is the only way to change them.
                    // Checking it turns on all four rights, and unchecking it turns off the three
                    // disabled ones but keeps health.
                    if ( isChecked ) {
                        archiveCheckBox.setChecked(true);
                        audioCheckBox.setChecked(true);
                        viewCheckBox.setChecked(true);
                        healthCheckBox.setChecked(true);
                    } else {
                        archiveCheckBox.setChecked(false);
                        audioCheckBox.setChecked(false);
                        viewCheckBox.setChecked(false);
                    }
                });
            }

        }

        @Override
        public void setHealthRights(boolean isChecked) {
            // setChecked fires whatever listener is installed at that moment, so after
            // enablePaidChannelCheckboxes has run, these setters can trigger the dependency
            // cascades. The same applies to the four setters below.
            healthCheckBox.setChecked(isChecked);
        }

        @Override
        public void setViewRights(boolean isChecked) {
            viewCheckBox.setChecked(isChecked);
        }

        @Override
        public void setAudioRights(boolean isChecked) {
            audioCheckBox.setChecked(isChecked);
        }

        @Override
        public void setArchiveRights(boolean isChecked) {
            archiveCheckBox.setChecked(isChecked);
        }

        @Override
        public void setSetupRights(boolean isChecked) {
            setupCheckBox.setChecked(isChecked);
        }
    }
}
