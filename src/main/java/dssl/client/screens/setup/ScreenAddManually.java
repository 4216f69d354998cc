/*
 * Adds a camera to the cloud account by its hexadecimal device ID, in two steps that share one
 * layout. The ID is typed or scanned, and MacAddressWatcher regroups it into colon-separated
 * pairs; the next button blocks touches, shows a progress overlay and runs a cloud search handled
 * by SearchHandler. A complete search result is stored in foundCameraObject, the screen flips to
 * the add layout filled from it, and the add button sends a request built from that result plus
 * login, password and optional coordinates, handled by AddHandler. setError and switchContents
 * undo the touch block and overlay, and shouldBack records which layout is showing. Between
 * onStart and onStop the screen follows cloud session events to show or clear a cloud error.
 */
package dssl.client.screens.setup;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SettingsSnackbarPermissionListener;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.FakeCloudCamera;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenSetup;
import dssl.client.services.LocationFetcher;
import dssl.client.util.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenAddManually extends Screen {
    private String                  currentMac;
    private Bundle                  settings;
    private ImageView               vendorView;
    private ImageView               vendorLabelview;
    /**
     * Share of the container's shorter side used as the vendor image width, e.g. 1080 px gives 594
     * px.
     */
    private double                  ADJUST_PERCENT = 0.55;

    private String                  vendor;
    private String                  vendorSearchTag;
    private String                  deviceType;

    /**
     * Values prefilled into the login and password fields; the ActiveCam password is used for
     * ActiveCam, for TrassirCam and when no tag is given.
     */
    private String                  defaultLogin = "admin";
    private String                  defaultPassword = "12345";
    private String                  defaultActivecamPassword = "admin";

    private TextInputLayout         macField = null;
    private TextInputLayout         loginField = null;
    private TextInputLayout         passwordField = null;
    private LinearLayout            errorLayout = null;
    private TextView                errorTextView = null;

    private Button                  qrButton = null;

    private LinearLayout            greyedOutLayout = null;
    private ImageView               progress = null;

    private Button                  nextButton = null;


    private LinearLayout            searchContent = null;
    private LinearLayout            addContent = null;
    private SwitchCompat            useGeolocation = null;


    AnimationDrawable       progressAnimation = null;

    /**
     * The "camera" object from the last successful search; sendAddRequest, setAddContentValues and
     * addDummyCamera read it, so the add step depends on a search having filled it.
     */
    JSONObject              foundCameraObject = null;

    /**
     * Non-null only while the geolocation switch is on with permission granted; its best location
     * becomes device_coordinates in the add request.
     */
    LocationFetcher         locationManager = null;

    private boolean                 passwordShown = false;

    /**
     * Starts true and is cleared by initWithTag for QR-capable vendors; setError hides the QR
     * button whatever this holds until hideError restores it.
     */
    private boolean                 hideQr = true;
    /**
     * True while the search layout is shown and false on the add layout; switchContents flips it.
     */
    private boolean                 shouldBack = true;
    /**
     * Number of repeated searches made because the camera data was incomplete; reset to 0 on
     * success and on giving up.
     */
    private int                     tryCount = 0;

    /**
     * Compared against the raw "tag" argument, not the display name that initWithTag stores in
     * vendor.
     */
    private ArrayList<String> VendorsWithQr = new ArrayList<String>(){{
        add(ScreenChoosePath.ACTIVCAM_TAG);
        add(ScreenChoosePath.TRASSIRCAM_TAG);
        add(ScreenChoosePath.LANSER_TAG);

    }};

    public ScreenAddManually() {
        setSectionId(R.layout.screen_setup_add_manually);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        vendorView = root.findViewById(R.id.vendor_image);
        vendorLabelview = root.findViewById(R.id.vendor_label);
        macField = root.findViewById(R.id.macField);
        loginField = root.findViewById(R.id.loginField);
        passwordField = root.findViewById(R.id.passwordField);
        errorLayout = root.findViewById(R.id.error_bar);
        errorTextView = root.findViewById(R.id.error_bar_text);
        greyedOutLayout = root.findViewById(R.id.greyed_out_layout);
        progress = root.findViewById(R.id.progressbar);
        nextButton = root.findViewById(R.id.next_button);
        qrButton = root.findViewById(R.id.read_qr_button);
        searchContent = root.findViewById(R.id.content_layout);
        addContent = root.findViewById(R.id.add_content_layout);
        useGeolocation = root.findViewById(R.id.use_geolocation);

        loginField.getEditText().setText(defaultLogin);

        // initWithTag has not run yet, so hideQr is still true and the button starts hidden;
        // hideError later applies the per-vendor value.
        qrButton.setVisibility(hideQr ? View.GONE : View.VISIBLE);

        progress.setBackgroundResource(R.drawable.cloud_like_progress);
        progressAnimation = (AnimationDrawable) progress.getBackground();

        // "tag" picks the vendor; "mac" prefills the ID field but is read only when "tag" is
        // present.
        settings = getArguments();

        if ((settings != null) && (settings.containsKey("tag"))) {
            vendor = settings.getString("tag");
            if (settings.containsKey("mac")) {
                macField.getEditText().setText(settings.getString("mac"));
            }
        }

        // vendor still holds the raw tag here, because initWithTag replaces it with a display name
        // only afterwards.
        passwordField.getEditText().setText(
                (vendor == null || vendor.contentEquals(ScreenChoosePath.ACTIVCAM_TAG)
                || vendor.contentEquals(ScreenChoosePath.TRASSIRCAM_TAG)) ?
                    defaultActivecamPassword : defaultPassword
        );


        // Sets the vendor images, display name, search tag and device type; it must run before the
        // sizing below, which reads the vendor image drawable.
        initWithTag(vendor);

        // Sizes the vendor image from the shorter container side: 1080x1920 gives 1080, width
        // 1080*0.55 = 594, and a 400x200 drawable (ratio 0.5) gives height 297.
        int widest = Math.min(container.getWidth(), container.getHeight());
        float ratio = ((float)  vendorView.getDrawable().getIntrinsicHeight()) /
                                    vendorView.getDrawable().getIntrinsicWidth();

        ViewGroup.LayoutParams viewLP = vendorView.getLayoutParams();
        viewLP.width = (int) (widest * ADJUST_PERCENT);

        viewLP = vendorView.getLayoutParams();
        viewLP.height = (int) (widest * ADJUST_PERCENT * ratio);

        // The label is sized the same way only when a sticker drawable was set; the HiWatch branch
        // sets none.
        if (vendorLabelview.getDrawable() != null) {
            ratio = ((float) vendorLabelview.getDrawable().getIntrinsicHeight()) /
                    vendorLabelview.getDrawable().getIntrinsicWidth();

            viewLP = vendorLabelview.getLayoutParams();
            viewLP.width = (int) (widest * ADJUST_PERCENT);

            viewLP = vendorLabelview.getLayoutParams();
            viewLP.height = (int) (widest * ADJUST_PERCENT * ratio);
            vendorView.requestLayout();
            vendorLabelview.requestLayout();
            root.requestLayout();
        }

        // Added after the prefill, so a "mac" argument is shown as given; later edits and scanned
        // values are reformatted.
        macField.getEditText().addTextChangedListener(new MacAddressWatcher());
        nextButton.setOnClickListener((l -> {
            // Blocks all touches on the window until setError, switchContents or a successful add
            // clears the flag.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
            greyedOutLayout.setVisibility(View.VISIBLE);
            progressAnimation.start();
            sendFindRequest();
        }));

        qrButton.setOnClickListener((l -> launchQRScanner()));
        // One watcher instance clears the error bar on any login or password edit.
        TextWatcher twatcher = new commonTextWatcher();
        passwordField.getEditText().addTextChangedListener(twatcher);
        loginField.getEditText().addTextChangedListener(twatcher);


        Button addbutton = root.findViewById(R.id.add_button);
        // If building the request fails, searchAnswerToAddRequestData calls setError, which lifts
        // the touch block set here.
        addbutton.setOnClickListener((l -> {
            greyedOutLayout.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
            progressAnimation.start();
            sendAddRequest(foundCameraObject);
        }));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Turning on without a fetcher unchecks the switch at once and asks for permission; the
        // permission listener creates the fetcher and re-checks, which then falls through with no
        // action. Turning off stops and drops the fetcher.
        useGeolocation.setOnCheckedChangeListener(
                (l, is) -> {
                    if (is) {
                        if (locationManager == null) {
                            useGeolocation.setChecked(false);
                            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                    new LocationPermissionListener());
                        }
                    } else if (locationManager != null) {
                        locationManager.stopFetching();
                        locationManager = null;
                    }
                }
                );
        // Geolocation starts off on every start and must be turned on again by the user.
        useGeolocation.setChecked(false);

        SubscriptionWindow.getCloudSubscription().subscribe(this);
        Cloud cloud = Cloud.getInstance();

        // Applies the current cloud state right away instead of waiting for the next session
        // event.
        if (cloud == null || !cloud.isOnline()) {
            onCloudUnavailable(null);
        } else
            onCloudAvailable(null);

        // The scanner screen leaves its result on MainActivity; "badqr" marks a failed scan, and
        // the value is cleared so it is used only once.
        String scannedqr = ((MainActivity) MainActivity.context).qr_answer;
        if (scannedqr != null) {
            if (!scannedqr.contentEquals("badqr")) {
                // Emptying the field first makes the watcher set currentMac to "", so the scanned
                // value is formatted as fresh input and not treated as a colon deletion.
                macField.getEditText().setText("");
                macField.getEditText().setText(scannedqr);
            }
            ((MainActivity) MainActivity.context).qr_answer = null;
        }
    }

    @Override
    public void onStop() {
        // Unchecking the switch also stops any running location fetch through the switch listener.
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        useGeolocation.setChecked(false);
        super.onStop();
    }

    @Subscribe(tagged = {Subscribe.Tags.Disable, Subscribe.Tags.Failed})
    @UiThread
    public void onCloudUnavailable(SessionAvailableEvent event) {
        setError(R.string.airlink_error_cloud);
    }

    @Subscribe(tagged = {Subscribe.Tags.Enable, Subscribe.Tags.Complete})
    @UiThread
    public void onCloudAvailable(SessionAvailableEvent event) {
        hideError();
    }

    /**
     * Runs on the main thread; restores the per-vendor QR visibility and re-enables next, but
     * leaves the overlay and touch block unchanged.
     */
    private void hideError() {
        MainActivity.runOnMainThread(() -> {
            qrButton.setVisibility(hideQr ? View.GONE : View.VISIBLE);
            macField.setErrorEnabled(false);
            loginField.setErrorEnabled(false);
            nextButton.setEnabled(true);
            errorLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public String getScreenTitle() {
        // Capitalises only the first letter of the display name, e.g. "HikVision" becomes
        // "Hikvision".
        return   MainActivity.context.getResources().getString(R.string.add) + " "
                + Character.toUpperCase(vendor.charAt(0)) +
                vendor.toLowerCase().substring(1);
    }

    /**
     * deviceType defaults to "PushCamera" and only Lanser changes it; a null tag is treated as
     * ActiveCam, and an unknown tag is only logged, leaving vendor, vendorSearchTag and deviceType
     * as they were.
     */
    private void initWithTag(String tag) {
        deviceType = "PushCamera";
        if (tag == null || tag.contentEquals(ScreenChoosePath.ACTIVCAM_TAG)) {
            vendorView.setImageResource(R.drawable.activecam);
            vendorLabelview.setImageResource(R.drawable.sticker_ac);
            vendor = "ActiveCam";
            vendorSearchTag = vendor;
        } else if (tag.contentEquals(ScreenChoosePath.HIKVISION_TAG)) {
            vendorView.setImageResource(R.drawable.hikvision);
            vendorLabelview.setImageResource(R.drawable.sticker_hik);
            vendor = "HikVision";
            vendorSearchTag = vendor;
        } else if (tag.contentEquals(ScreenChoosePath.HIWATCH_TAG)) {
            vendorView.setImageResource(R.drawable.hiwatch);
            vendorLabelview.setMaxHeight(0);
            vendor = "HiWatch";
            vendorSearchTag = vendor;
        } else if (tag.contentEquals(ScreenChoosePath.LANSER_TAG)) {
            vendorView.setImageResource(R.drawable.lanser);
            vendorLabelview.setImageResource(R.drawable.sticker_lanser);
            vendor = "Lanser";
            deviceType = "LanserP2P";
            // Lanser devices are searched under "NVR" rather than their display name.
            vendorSearchTag = "NVR";
        } else if (tag.contentEquals(ScreenChoosePath.TRASSIRCAM_TAG)) {
            vendorView.setImageResource(R.drawable.trassircam);
            vendorLabelview.setImageResource(R.drawable.sticker_trassircam);
            vendor = "TrassirCam";
            vendorSearchTag = vendor;
        } else {
            Log.e("ScreenAddManually", "Trying to initialize view with unkonwn vendor: " + tag);
        }
        // Only ever clears hideQr, never sets it back to true.
        if (VendorsWithQr.contains(tag))
            hideQr = false;

    }

    private void launchQRScanner() {
        checkPermission(Manifest.permission.CAMERA, new CameraPermissionListener());
    }

    /**
     * Shows the helper screen until the stored hit count reaches 2, then the scanner directly; the
     * count is not updated here.
     */
    private void launchQRScannerWithPermission() {
        Screen scanner;
        int hits = PreferenceManager.getDefaultSharedPreferences(MainActivity.context)
                .getInt("qr_helper_screen_hits", 0);
        if (hits >= 2) {
            scanner = new ScreenQrScanner();
        } else
            scanner = new ScreenQrHelper();

        boolean tablet = MainActivity.isTablet();
        if (tablet) {
            // On tablets the scanner replaces the preference pane, so this screen's arguments are
            // kept for restoring it afterwards.
            MainActivity.tabletRestoreBundle = getArguments();
        }

        ((MainActivity) MainActivity.context).placeFragmentToContent(scanner,
                    tablet ? R.id.PreferenceContent : R.id.screen_container_phone);
    }

    /**
     * Reformats the field on every edit; ignoreChange stops the write-back in afterTextChanged
     * from re-entering this method.
     */
    private class MacAddressWatcher implements TextWatcher {
        boolean ignoreChange = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        public void afterTextChanged(Editable s) {
            if (ignoreChange)
                return;

            hideError();

            // Example: "ab-cd e" is uppercased, stripped to "ABCDE", grouped as "AB:CD:E", then
            // adjusted if a colon was just deleted.
            String fromEdit = macField.getEditText().getText().toString().toUpperCase();
            String input = clearNonMacCharacters(fromEdit);
            String formatted = formatMacAddress(input);

            formatted = handleColonDeletion(fromEdit, formatted, macField.getEditText().getSelectionStart());

            ignoreChange = true;
            s.replace(0, s.length(), formatted);
            ignoreChange = false;
            // Kept for the next edit, where handleColonDeletion compares colon counts and lengths
            // against it.
            currentMac = formatted;


            // Looks the camera up by the bare hex digits; any channel that is not lost marks it as
            // already added, shown as a field error while next stays enabled.
            CloudCamera cam = Cloud.getInstance().getCameraByDeviceGuid(input);
            if (cam != null) {
                for (Channel ch: MainActivity.settings.getServerChannels(cam.id).values()) {
                    if (!ch.isLost()) {
                        macField.setError(getContext().getString(R.string.airlink_error_already_added));
                        return;
                    }
                }
            }
        }

        private String clearNonMacCharacters(String source) {
            return source.replaceAll("[^A-Fa-f0-9]", "");
        }

        // Groups hex digits in pairs separated by colons, at most 17 characters
        private String formatMacAddress(String source) {
            // A colon is added after each pair except at the end, so "A1B2" gives "A1:B2"; 14
            // digits would give 20 characters, cut to 17, which is six pairs.
            StringBuilder sb  = new StringBuilder();
            int currentSymbols = 0;
            for (int i = 0; i < source.length(); i++) {
                sb.append(source.charAt(i));
                currentSymbols++;
                if (currentSymbols == 2 && i != source.length() - 1) {
                    currentSymbols = 0;
                    sb.append(":");
                }
            }
            if (sb.length() > 17) {
                return sb.substring(0, 17);
            }
            return sb.toString();
        }

        /**
         * Backspacing over a colon alone would be undone by regrouping, so when the text has fewer
         * colons than currentMac and is exactly one character shorter, the digit before the cursor
         * is removed instead. Example: "AB:CD" with its colon deleted is "ABCD" with cursor 2; "A"
         * + ":CD" regroups to "AC:D". Empty text is returned as is.
         */
        private String handleColonDeletion(String source, String formatted, int cursor) {
            if (source.length() == 0)
                return source;
            if (currentMac != null && currentMac.length() > 1) {
                int prevcolons = colonCount(currentMac);
                int curcolons = colonCount(source);

                if (curcolons < prevcolons && source.length() == currentMac.length() - 1) {
                    formatted = formatMacAddress(clearNonMacCharacters(
                            formatted.substring(0, cursor - 1) + formatted.substring(cursor)
                    ));
                }
            }
            return formatted;
        }

        /**
         * Counts colons by deleting every other character.
         */
        private int colonCount(String source) {
            return source.replaceAll("[^:]","").length();
        }
    }


    /**
     * Treats the result as incomplete when the object is null or camera_id, camera_ip,
     * camera_model, camera_vendor or camera_video_channel_count is missing; -1 is the absent
     * channel count.
     */
    private boolean isFoundObjectEmpty() {
        return (foundCameraObject == null
                || foundCameraObject.optString("camera_id", null) == null
                || foundCameraObject.optString("camera_ip", null) == null
                || foundCameraObject.optString("camera_model", null) == null
                || foundCameraObject.optString("camera_vendor", null) == null
                || foundCameraObject.optInt("camera_video_channel_count", -1) == -1
        );
    }

    private void sendFindRequest() {
        // Sends the field text lower-cased with its colons, unlike the local lookup in
        // MacAddressWatcher, which uses uppercase digits only.
        String id = macField.getEditText().getText().toString().toLowerCase();
        String params = "device_id=" + id + "&vendor=" + vendorSearchTag;
        Cloud.getInstance().searchDevice(new SearchHandler(), params);
    }

    private void sendAddRequest(JSONObject cameraDataObject) {
        JSONObject requestData = searchAnswerToAddRequestData(cameraDataObject);
        // No further error here: searchAnswerToAddRequestData has already shown one.
        if (requestData == null)
            return;
        Cloud.getInstance().addDeviceToCloud(new AddHandler(), "device_type=" + deviceType,
                requestData.toString());
    }

    @Override
    public boolean performInnerBackPressed() {
        // On the add layout, back returns to the search layout instead of leaving the screen.
        if (!shouldBack) {
            switchContents();
            return true;
        }
        return super.performInnerBackPressed();
    }

    private class SearchHandler extends JsonResponseHandler {
        @Override
        public void process(Response result) {
            try {
                JSONObject answer = new JSONObject(result.received_string);
                // A response without "found" equal to 1 counts as no camera; "bound" equal to 1
                // means the camera is already linked.
                if (!answer.has("found") || answer.getInt("found") != 1) {
                    setError(R.string.airlink_error_no_cameras_found);
                    return;
                }

                if (answer.has("bound") && answer.getInt("bound") == 1) {
                    setError(R.string.airlink_error_already_added);
                    return;
                }

                foundCameraObject = answer.getJSONObject("camera");

                // Incomplete camera data: retry the search a few times before giving up
                if (isFoundObjectEmpty()) {
                    // Up to three repeat searches, four requests in all, before a cloud error is
                    // shown and the counter reset.
                    if (tryCount == 3) {
                        setError(R.string.airlink_error_cloud);
                        tryCount = 0;
                        return;
                    }
                    tryCount++;
                    sendFindRequest();
                    return;
                }
                // Search done: the counter is reset and the add layout is shown with the found
                // values.
                tryCount = 0;
                switchContents();
                setAddContentValues();
            } catch (JSONException ex) {
                setError(R.string.airlink_error_bad_json);
            }
        }

        @Override
        public void failed(Response result) {
            // An HTTP 403 or a FileNotFoundException is reported as denied permission; anything
            // else as a network error.
            if (result.status_code == 403 || result.error_result instanceof  FileNotFoundException) {
                setError(R.string.airlink_error_permission_denied);
            } else {
                setError(R.string.airlink_error_network);
            }
            super.failed(result);
        }
    }


    private class AddHandler extends JsonResponseHandler {
        @Override
        public void process(Response result) {
            try {
                JSONObject answer = new JSONObject(result.received_string);
                // A missing "success" key counts as success.
                int success = answer.optInt("success", 1);
                if (success == 1) {
                    addDummyCamera();
                    // None of setError or switchContents runs on this path, so the touch block and
                    // animation are cleared here before going to ScreenSetup; device healths
                    // refresh after 2 seconds.
                    MainActivity.runOnMainThread(() -> {
                        getScreen().getActivity().getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        );
                        getScreen().progressAnimation.stop();
                        getScreen().openFromBackStackOrPlace(ScreenSetup.class);
                        (new Handler()).postDelayed(() -> Cloud.getInstance().updateHealths(), 2000);
                    });
                } else {
                    // A non-success answer goes through failed, which returns to the search layout
                    // and shows the reason.
                    failed(result);
                }
            } catch (JSONException ex) {
                // Covers a bad response body and a JSONException from addDummyCamera; both return
                // to the search layout.
                switchContents();
                setError(R.string.airlink_error_bad_json);
            }
        }

        @Override
        public void failed(Response result) {
            // Flips back to the search layout before any error is shown.
            switchContents();
            if (result.received_string == null) {
                setError(R.string.airlink_error_no_cameras_found);
                return;
            }
            try {
                JSONObject answer = new JSONObject(result.received_string);
                // The server description is shown as is; one containing "bad username" also marks
                // the login field.
                if (answer.has("description")) {
                    String descr = answer.getString("description");
                    setError(descr);
                    if (descr.toLowerCase().contains("bad username")) {
                        MainActivity.runOnMainThread(() -> {
                            getScreen().loginField.setError(
                                    getScreen().getContext().getString(R.string.airlink_error_bad_login_password)
                                    );
                        });
                    }
                    return;
                }
            } catch (JSONException ex) {
                setError(R.string.airlink_error_bad_json);
                return;
            }

            // Reached only when the body is valid JSON without "description".
            setError(R.string.unknown);

            super.failed(result);
        }

        /**
         * Registers the new camera locally right away, keyed by the connection key built from
         * camera_id and the primary account, named from the cameraName field, with health UNKNOWN
         * until the delayed updateHealths.
         */
        private void addDummyCamera() throws JSONException {
            String key = Utils.createConnectionKey(foundCameraObject.getString("camera_id"),
                    Cloud.getInstance().primaryAccount);
            FakeCloudCamera camera = new FakeCloudCamera(key);

            camera.name = ((TextInputLayout) getView().findViewById(R.id.cameraName)).getEditText().
                    getText().toString();
            camera.id = foundCameraObject.getString("camera_id");
            camera.model = foundCameraObject.getString("camera_model");
            camera.vendor = foundCameraObject.getString("camera_vendor");
            camera.health = new DeviceHealth();
            camera.health.health_connection_state = DeviceHealth.HealthConnectionState.UNKNOWN;
            Cloud.getInstance().addCamera(camera);
        }

        private ScreenAddManually getScreen() {
            return ScreenAddManually.this;
        }

    }

    private void setError(int resourceId) {
        // Resolves the string resource and shows it through the String overload.
        setError(getString(resourceId));
    }

    /**
     * Every error lifts the touch block, hides the overlay, disables next and hides QR; hideError
     * is needed to enable next again.
     */
    private void setError(final String err) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                );
                progressAnimation.stop();
                greyedOutLayout.setVisibility(View.GONE);
                errorTextView.setText(err);
                qrButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void switchContents() {
        // shouldBack flips at once on the calling thread, while the layout toggles run on the main
        // thread; each call toggles both layouts and the label, so calls must alternate to keep
        // them matched to shouldBack.
        shouldBack = !shouldBack;
        MainActivity.runOnMainThread(() -> {
            hideError();
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
            progressAnimation.stop();
            greyedOutLayout.setVisibility(View.GONE);
            addContent.setVisibility((addContent.getVisibility() == View.VISIBLE) ?
                                            View.GONE : View.VISIBLE);
            searchContent.setVisibility((searchContent.getVisibility() == View.VISIBLE) ?
                                            View.GONE : View.VISIBLE);
            vendorLabelview.setVisibility((vendorLabelview.getVisibility() == View.VISIBLE) ?
                                            View.GONE : View.VISIBLE);

        });
    }

    /**
     * Builds the add request body; device_settings is an array of [key, value] pairs, and
     * coordinates are "lat, lon" such as "12.5, 45.25", or "" with no fetcher or fix. A missing
     * field shows an error and returns null.
     */
    private JSONObject searchAnswerToAddRequestData(JSONObject result) {
        JSONObject answer = new JSONObject();
        String json_array = null;
        try {
            String cameraName = ((TextInputLayout) getView().findViewById(R.id.cameraName)).getEditText().
                    getText().toString();
            answer.put("device_guid", result.getString("camera_id"));
            answer.put("device_name", cameraName);
            Location location = null;
            if (locationManager != null) {
                location = locationManager.getCurrentBestLocation();
            }

            answer.put("device_coordinates",
                    (location != null) ? (location.getLatitude() + ", " + location.getLongitude()) : "");
            answer.put("device_group_name", "");
            answer.put("device_vendor", result.getString("camera_vendor"));
            answer.put("device_model", result.getString("camera_model"));
            answer.put("device_video_channel_count", result.getInt("camera_video_channel_count"));
            json_array = new JSONArray()
                    .put(new JSONArray().put("dev_login").put(loginField.getEditText().getText().toString()))
                    .put(new JSONArray().put("dev_password").put(passwordField.getEditText().getText().toString()))
                    .put(new JSONArray().put("dev_ip_address").put(result.getString("camera_ip")))
                    .toString();
            answer.put("device_settings", new JSONArray(json_array));
        } catch (JSONException e) {
            setError(R.string.airlink_error_bad_json);
            return null;
        }
        return answer;
    }

    private void setAddContentValues() {
        // The camera name is prefilled with the model and can be edited before adding; the channel
        // count is shown as text.
        MainActivity.runOnMainThread(() -> {
            View mView = requireView();
            try {
                ((TextInputLayout) mView.findViewById(R.id.cameraName)).getEditText().
                        setText(foundCameraObject.getString("camera_model"));
                ((TextInputLayout) mView.findViewById(R.id.cameraIp)).getEditText().
                        setText(foundCameraObject.getString("camera_ip"));
                ((TextInputLayout) mView.findViewById(R.id.cameraId)).getEditText().
                        setText(foundCameraObject.getString("camera_id"));
                ((TextInputLayout) mView.findViewById(R.id.cameraChannelsCount)).getEditText().
                        setText(foundCameraObject.getString("camera_video_channel_count"));
            } catch (JSONException ex) {
                setError(R.string.airlink_error_bad_json);
            }
        });
    }

    private class CameraPermissionListener extends SettingsSnackbarPermissionListener {
        /**
         * Passes the screen layout to the base listener.
         */
        CameraPermissionListener() {
            super(dsslScreenLayout);
        }

        @Override
        public void onPermissionGranted(@NonNull String permissionName) {
            // The scanner opens only after camera permission is granted.
            launchQRScannerWithPermission();
        }
    }

    private class LocationPermissionListener extends SettingsSnackbarPermissionListener {
        LocationPermissionListener() {
            super(dsslScreenLayout);
        }

        @Override
        public void onPermissionGranted(@NonNull String permissionName) {
            // The fetcher is created before the switch is checked, so the switch listener sees it
            // and does not ask for permission again.
            locationManager = new LocationFetcher();
            locationManager.fetchLocation();
            useGeolocation.setChecked(true);

        }
    }


    /**
     * Clears the error bar whenever the login or password text changes.
     */
    private class commonTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideError();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
