/*
 * Shows a cloud channel's device details (name, coordinates, login, IP address, vendor, model,
 * timezone) and sends edits of them to the presenter. onCreateView finds the field layouts, wires
 * the error-clearing watchers and buttons, creates the presenter if there is none yet, and then
 * makes the fields read-only for shared channels. onResume asks the presenter to refill the table,
 * and the IView setters below write the values into the fields. Applying validates the form,
 * builds a parameter map from textEditToJsonField plus the timezone, and hands it to
 * presenter.requestEditDevice; the returned string, empty on success, sets the status label. The
 * same presenter instance is passed to PickTimezoneSubview, so both screens share its state.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SettingsSnackbarPermissionListener;
import dssl.client.restful.Cloud;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.ResourceUtils;
import dssl.client.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ChannelSpecificsView extends Screen implements ChannelSpecificsContracts.IView {

    // Editable fields and the JSON keys they are sent under.
    private static final Map<Integer, String> textEditToJsonField = collectFieldsWithJsonMapping();
    /**
     * Built once when the class loads and wrapped as unmodifiable, so applyChanges always sends
     * exactly these three fields. Vendor, model and IP address are never sent, and the timezone is
     * added separately.
     */
    private static Map<Integer, String> collectFieldsWithJsonMapping() {
        Map<Integer, String> hm = new HashMap<>();
        hm.put(R.id.specifics_login, "dev_login");
        hm.put(R.id.specifics_coordinates, "device_coordinates");
        hm.put(R.id.specifics_name, "device_name");
        return Collections.unmodifiableMap(hm);
    }

    /**
     * Every field layout whose hint animation is switched off in lockAnimationAndUnsupportedFields
     * and back on in unlockAnimationIfNeeded.
     */
    private static final ArrayList<Integer> allTextInputLayouts = new ArrayList<>(Arrays.asList
                    (R.id.specifics_name, R.id.specifics_coordinates, R.id.specifics_vendor,
                            R.id.specifics_model, R.id.specifics_ip_address, R.id.specifics_timezone,
                            R.id.specifics_login));
    /**
     * Subset of allTextInputLayouts whose edit text is made read-only when the animation is
     * locked.
     */
    private static final ArrayList<Integer>  disabledTextInputLayouts = new ArrayList<>(Arrays.asList
            (R.id.specifics_vendor, R.id.specifics_model, R.id.specifics_ip_address));

    private LayoutInflater inflater;

    private TextInputLayout nameField;
    private TextInputLayout coordinatesField;
    private TextInputLayout vendorField;
    private TextInputLayout modelField;
    private TextInputLayout ipAddressField;
    private TextInputLayout timezonesTextView;
    private TextInputLayout loginField;

    /**
     * Guards the lock and unlock methods so each one acts only when the state actually changes.
     */
    boolean animationLocked = false;

    /**
     * Stays null until onCreateView runs; onResume, setEditLabel, applyChanges and the lock
     * methods all look up views through it.
     */
    private ViewGroup containedView;

    private ChannelSpecificsContracts.IPresenter presenter;

    public ChannelSpecificsView() {
        super();
        containedView = null;
        setSectionId(R.layout.cloud_channel_specifics_screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout set with setSectionId in the constructor; the cast
        // relies on that layout's root being a ViewGroup.
        containedView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;

        nameField = containedView.findViewById(R.id.specifics_name);
        coordinatesField = containedView.findViewById(R.id.specifics_coordinates);
        loginField = containedView.findViewById(R.id.specifics_login);

        ipAddressField = containedView.findViewById(R.id.specifics_ip_address);
        vendorField = containedView.findViewById(R.id.specifics_vendor);
        modelField = containedView.findViewById(R.id.specifics_model);
        timezonesTextView = containedView.findViewById(R.id.specifics_timezone);

        final TextView coordinatesHint = containedView.findViewById(R.id.specifics_coordinates_hint);

        // Reset errors.

        nameField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the error left by validateFields as soon as the user edits the name, so a
                // stale message does not stay under the corrected value.
                nameField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        coordinatesField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                coordinatesField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The end icon first asks for fine location permission; only when it is granted does
        // LocationPermissionListener have the presenter fill in the current location.
        coordinatesField.setEndIconOnClickListener(
                v -> checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        new LocationPermissionListener()));

        loginField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                loginField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Must run after containedView is assigned because it looks fields up by id. With hint
        // animation off, values the presenter fills in later appear without the hint-collapse
        // animation until unlockAnimationIfNeeded is called.
        lockAnimationAndUnsupportedFields();

        final Button applyButton = containedView.findViewById(R.id.specifics_apply);
        applyButton.setOnClickListener(v -> applyChanges());

        final Button changePasswordButton = containedView.findViewById(R.id.change_password);
        changePasswordButton.setOnClickListener(v -> changePassword());


        final ImageButton infoButton = containedView.findViewById(R.id.specifics_coordinates_show_info);
        infoButton.setOnClickListener(v -> {
            // Treats both GONE and INVISIBLE as hidden; hiding always uses GONE, so the hint gives
            // back its layout space.
            if (coordinatesHint.getVisibility() == View.GONE || coordinatesHint.getVisibility() == View.INVISIBLE)
                coordinatesHint.setVisibility(View.VISIBLE);
            else
                coordinatesHint.setVisibility(View.GONE);

        });

        // The presenter is created only on the first onCreateView and then kept, with the
        // fragment's arguments, across later view recreations.
        if (presenter == null)
            presenter = new ChannelSpecificsPresenter(
                    this, new CloudDataLayerDoorway(), Cloud.getInstance(), getArguments());
        // A shared channel can only be viewed: name and coordinates are locked, the login and IP
        // fields are hidden, and the apply, change-password and info buttons are hidden or
        // disabled.
        if (presenter.isSharedChannel()) {
            nameField.getEditText().setEnabled(false);

            coordinatesField.getEditText().setEnabled(false);
            coordinatesField.setEndIconVisible(false);

            loginField.setVisibility(View.GONE);
            ipAddressField.setVisibility(View.GONE);

            applyButton.setVisibility(View.GONE);
            changePasswordButton.setVisibility(View.GONE);
            infoButton.setEnabled(false);
        }
        // These three are disabled whether or not the channel is shared, the same fields
        // lockAnimationAndUnsupportedFields disables.
        ipAddressField.getEditText().setEnabled(false);
        vendorField.getEditText().setEnabled(false);
        modelField.getEditText().setEnabled(false);

        // Open the timezone picker on click.
        if (presenter.areTimezonesAvailable() && !presenter.isSharedChannel()) {
            timezonesTextView.getEditText().setOnClickListener(v -> {
                final PickTimezoneSubview pickTimezoneSubview = new PickTimezoneSubview();

                // setTimzone may have appended a " (UTC ...)" suffix; stripTimezone removes it so
                // the presenter can find the index of the current zone, and the picker opens
                // scrolled to that entry.
                int beginningIdx = presenter.getTimezoneIndex(
                        presenter.stripTimezone(timezonesTextView.getEditText().getText().toString()));
                // Adds beginning_idx to the subview's existing argument bundle;
                // PickTimezoneSubview.fillTimezones reads it back and casts it to Integer.
                Bundle pticArgs = pickTimezoneSubview.getArguments();
                pticArgs.putSerializable("beginning_idx", beginningIdx);
                pickTimezoneSubview.setArguments(pticArgs);


                // Must happen before the subview creates its view, because fillTimezones and the
                // adapter's filter both call this presenter.
                pickTimezoneSubview.passPresenter(presenter);

                // Show the timezones subview.
                if (MainActivity.isTablet())
                    ((MainActivity) MainActivity.context).setCurrentScreen(pickTimezoneSubview,
                            false);
                else
                    ((MainActivity) MainActivity.context).placeFragmentToContent(pickTimezoneSubview,
                            R.id.screen_container_phone);

            });
        } else {
            // With no timezone list, or on a shared channel, the field is read-only and opens no
            // picker.
            timezonesTextView.getEditText().setEnabled(false);
        }

        return containedView;
    }

    @Override
    public void onStart() {
        Timber.i("ChannelSpecificsView.onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the fields are repopulated each time the
        // screen comes back into view.
        presenter.requestRefillTable();

        containedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setName(String name) {
        nameField.getEditText().setText(name);
    }

    @Override
    public void setCoordinates(String coordinates) {
        coordinatesField.getEditText().setText(coordinates);
    }

    @Override
    public void setLogin(String login) {
        loginField.getEditText().setText(login);
    }

    @Override
    public void setIp(String ip) {
        ipAddressField.getEditText().setText(ip);
    }

    @Override
    public void setVendor(String vendor) {
        vendorField.getEditText().setText(vendor);
    }

    @Override
    public void setModel(String model) {
        modelField.getEditText().setText(model);
    }

    /**
     * Example: timezone "Zone" with timeshift "+03:00" is shown as "Zone (UTC +03:00)"; a null or
     * empty timeshift shows just "Zone". applyChanges and the picker strip this suffix again with
     * stripTimezone.
     */
    @Override
    public void setTimzone(String timezone, String timeshift) {
        String timezoneText;
        if (timeshift == null || timeshift.isEmpty())
            timezoneText = timezone;
        else
            timezoneText = timezone + " (UTC " + timeshift + ")";

        timezonesTextView.getEditText().setText(timezoneText);
    }

    @Override
    public void pushToastMessage(String message) {
        Toast.makeText(MainActivity.context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void pushLabelMessage(String message,
                                                       ChannelSpecificsContracts.IView.LabelMessageType type) {
        // Each type picks the label colour; PLAINTEXT is the last case, so it needs no break.
        switch (type) {
            case SUCCESS:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.colorSuccess));
                break;
            case ERROR:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.colorError));
                break;
            case PLAINTEXT:
                setEditLabel(message, ResourceUtils.safeGetColor(R.color.textColorPrimary));
        }
    }

    /**
     * Replays the show animation on every call, then replaces the status text under the apply
     * button and sets its colour.
     */
    private void setEditLabel(final String message, final int colorCode) {
        final TextView applyState = containedView.findViewById(R.id.specifics_apply_state);
        applyState.startAnimation(AnimationUtils.loadAnimation(MainActivity.context,
                R.anim.show_drag_and_drop));
        applyState.setText(message);
        applyState.setTextColor(colorCode);
    }

    /**
     * Builds the password dialog with empty placeholder listeners; the real positive handler is
     * attached after show so that failed validation can return without closing the dialog.
     */
    private void changePassword() {
        AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.context);
        ad.setTitle(MainActivity.context.getString(R.string.change_password));
        ad.setPositiveButton(MainActivity.context.getString(R.string.confirm),
                (dialog, whichButton) -> {

                });
        ad.setNegativeButton(MainActivity.context.getString(R.string.cancel),
                (dialog, whichButton) -> {

                });
        ad.setView(inflater.inflate(R.layout.change_password_layout, null));
        final AlertDialog dialog = ad.create();

        // getButton and getWindow are only usable as needed once the dialog is shown, so the size
        // change and the listener replacement must come after this call.
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            params.copyFrom(window.getAttributes());
            // Width is the screen's own width, capped at 1200 pixels; for example, a
            // 1600-pixel-wide screen gets a 1200-pixel dialog.
            params.width = Math.min(containedView.getWidth(), 1200);
            dialog.getWindow().setAttributes(params);
        }

        final InputMethodManager inputMgr = (InputMethodManager)
                MainActivity.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the soft keyboard open for typing the password; the toggle at the end of a
        // successful confirm closes it again.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.SHOW_IMPLICIT);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextInputLayout passwordInputLayout =
                        dialog.findViewById(R.id.change_password_input_til);
                passwordInputLayout.setError(null);
                final TextView pswIn = dialog.findViewById(R.id.change_password_input);
                final TextView confirmPswIn = dialog.findViewById(R.id.confirm_password_input);
                final String psw = pswIn.getText().toString();
                final String confirmPsw = confirmPswIn.getText().toString();

                // Both the empty check and the mismatch check report on the first password field's
                // layout, and each returns early with the dialog still open.
                if (psw.isEmpty()) {
                    passwordInputLayout.setError(
                            MainActivity.context.getString(R.string.password_empty));
                    return;
                }

                if (!psw.equals(confirmPsw)) {
                    passwordInputLayout.setError(
                            MainActivity.context.getString(R.string.passwords_not_match));
                    return;
                }

                // The presenter returns an empty string on success; any error text is shown as a
                // toast on the main thread, and the dialog is dismissed in either case.
                final String errorMessage = presenter.requestChangePassword(psw);
                if (!errorMessage.isEmpty()) {
                    MainActivity.runOnMainThread(() -> Toast.makeText(MainActivity.context,
                            errorMessage, Toast.LENGTH_LONG).show());
                }
                dialog.dismiss();

                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Clears all three errors first, then stops at the first failing field. Login is not checked,
     * and coordinates pass or fail only by Utils.validateCoordinates.
     */
    private boolean validateFields() {
        nameField.setError(null);
        coordinatesField.setError(null);
        loginField.setError(null);

        if (nameField.getEditText().getText().toString().isEmpty()) {
            nameField.setError(MainActivity.context.getString(R.string.empty_device_name));
            return false;
        }

        final String coordinatesText = coordinatesField.getEditText().getText().toString();
        if (!Utils.validateCoordinates(coordinatesText)) {
            coordinatesField.setError(MainActivity.context.getString(R.string.illegal_coordinates));
            return false;
        }

        return true;
    }

    private void applyChanges() {
        if (!validateFields())
            return;

        // Without camera information from the cloud nothing is sent; the label instead asks the
        // user to wait for the connection.
        if (!presenter.haveReceivedInformationAboutCamera()) {
            Timber.d("%s: Failed to edit information: " +
                    "failed to get CloudCamera instance", getClass().getSimpleName());

            setEditLabel(MainActivity.context.getString(R.string.wait_for_connection_to_cloud_few_sec),
                    ResourceUtils.safeGetColor(R.color.colorError));
            return;
        }

        final HashMap<String, String> deviceParameters = new HashMap<>();
        // The group name is always sent as an empty string alongside the mapped fields.
        deviceParameters.put("device_group_name", "");

        // Each mapped layout id is looked up in containedView and its current text is stored under
        // its JSON key.
        for (Map.Entry<Integer, String> entry : textEditToJsonField.entrySet()) {
            TextInputLayout fieldTIL = containedView.findViewById(entry.getKey());
            deviceParameters.put(entry.getValue(), fieldTIL.getEditText().getText().toString());
        }
        if (presenter.areTimezonesAvailable()) {
            // The displayed text is stripped of its UTC suffix and turned back from the localized
            // name by unlocalizeTimezone before it is sent as device_timezone.
            String timezone = presenter.stripTimezone(timezonesTextView.getEditText().getText().toString());
            deviceParameters.put("device_timezone", presenter.unlocalizeTimezone(timezone));
        }

        // An empty result means the request was sent; any other string is the error shown in the
        // label.
        final String occuredError = presenter.requestEditDevice(deviceParameters);
        if (occuredError.isEmpty())
            setEditLabel(MainActivity.context.getString(R.string.edit_sent_to_cloud),
                    ResourceUtils.safeGetColor(R.color.textColorPrimary));
        else
            setEditLabel(occuredError, ResourceUtils.safeGetColor(R.color.colorError));
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.camera_specifics);
    }

    /**
     * Does its work only once until unlockAnimationIfNeeded resets the flag; it turns off the hint
     * animation on every field and disables the unsupported ones.
     */
    private void lockAnimationAndUnsupportedFields() {
        if (!animationLocked) {
            for (Integer textInputLayoutID : allTextInputLayouts) {
                final TextInputLayout textInputLayout = containedView.findViewById(textInputLayoutID);

                textInputLayout.setHintAnimationEnabled(false);
            }

            for (Integer textInputLayoutID : disabledTextInputLayouts) {
                TextInputLayout textInputLayout = containedView.findViewById(textInputLayoutID);
                textInputLayout.getEditText().setEnabled(false);
            }

            animationLocked = true;
        }
    }

    /**
     * Re-enables only the hint animation; the fields disabled by the lock stay disabled.
     */
    @Override
    public void unlockAnimationIfNeeded() {
        if (animationLocked) {
            for (Integer textInputLayoutID : allTextInputLayouts) {
                final TextInputLayout textInputLayout = containedView.findViewById(textInputLayoutID);

                textInputLayout.setHintAnimationEnabled(true);
            }

            animationLocked = false;
        }
    }

    /**
     * Passes the base screen's dsslScreenLayout to the snackbar listener, and on a granted
     * permission has the presenter write the current location into the coordinates field.
     */
    private class LocationPermissionListener extends SettingsSnackbarPermissionListener {
        LocationPermissionListener() { super(dsslScreenLayout); }
        @Override
        public void onPermissionGranted(@NonNull String permission) {
            presenter.insertCurrentLocationToCoordinates();
        }
    }
}
