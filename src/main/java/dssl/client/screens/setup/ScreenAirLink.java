/*
 * Shows whether the phone is on a Wi-Fi network and lets the user move on to AirLink setup, or
 * open system settings to pick a network. On each resume the screen subscribes to connectivity
 * events and calls updateNetworkStatus. That method reads the current SSID and its auth type, then
 * sets the status views and the next button's tag, and the button's click listener acts on that
 * tag. From the ready state, PasswordTyper gathers the password, merges it with the ssid, auth and
 * manager arguments, and places ScreenAirlinkProgress. The three step texts report their fitted
 * sizes, and once all three have reported they are set to the smallest.
 */
package dssl.client.screens.setup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SubscriptionWindow;
import dssl.client.screens.Screen;
import dssl.client.util.WiFiUtils;
import dssl.client.widgets.AutoResizeTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScreenAirLink extends Screen implements TextAdjustedListener {
    /**
     * Values stored as the next button's tag by updateNetworkStatus and read back in the click
     * listener to choose between opening the password dialog and opening settings.
     */
    private final int NEXT_TAG = 0;
    private final int SETTINGS_TAG = 1;
    private AutoResizeTextView stepOne;
    private AutoResizeTextView stepTwo;
    private AutoResizeTextView stepThree;
    private float currentMinSize = 0f;
    private RelativeLayout connectivityContainer = null;
    private ImageView connectivityImage = null;
    private TextView networkName = null;
    private TextView networkStatus = null;
    private Button buttonNext = null;
    private ImageView stepImage = null;
    /**
     * Fitted text size reported by each step view, keyed by view id; filled by onTextAdjusted and
     * emptied once all three views have reported.
     */
    private Map<Integer, Float> sizes = new HashMap<>();
    private WifiInfo currentInfo = null;
    /**
     * Null while no Wi-Fi SSID is known; set on every updateNetworkStatus call and passed to the
     * password dialog.
     */
    private String ssid = null;
    /**
     * Stays -1 until a connected SSID's auth type has been looked up through WiFiUtils.
     */
    private byte auth = -1;

    public ScreenAirLink() {
        super();
        setSectionId(R.layout.screen_setup_airlink);
    }

    @Override
    public String getScreenTitle() {
        // Returns whatever title the action bar shows at the moment, and falls back to the base
        // title only when there is no action bar.
        ActionBar actionBar = ((MainActivity) MainActivity.context).getSupportActionBar();
        return actionBar != null ? actionBar.getTitle().toString() : super.getScreenTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        connectivityContainer = view.findViewById(R.id.connectivity_container);
        connectivityImage = view.findViewById(R.id.connectivity_status_image);
        networkName = view.findViewById(R.id.network_name);
        networkStatus = view.findViewById(R.id.network_status);
        buttonNext = view.findViewById(R.id.button_proceed);
        stepImage = view.findViewById(R.id.content_aware_image);
        stepOne = view.findViewById(R.id.step_one_text);
        stepTwo = view.findViewById(R.id.step_two_text);
        stepThree = view.findViewById(R.id.step_three_text);
        // Registering this screen lets each step view report its fitted size to onTextAdjusted.
        stepOne.addListener(this);
        stepTwo.addListener(this);
        stepThree.addListener(this);
        // The tag is set by updateNetworkStatus, which onResume calls, so it is in place before
        // the user can press the button.
        buttonNext.setOnClickListener((View view1) -> {
            switch ((int) view1.getTag()) {
                case NEXT_TAG:
                    // The dialog gets the looked-up auth and ssid plus the manager object taken
                    // from this screen's own arguments, and later forwards them to the progress
                    // screen.
                    FragmentManager fm = ((MainActivity) MainActivity.context).getSupportFragmentManager();
                    DialogFragment fragment = new PasswordTyper();
                    Bundle bundle = new Bundle();
                    bundle.putByte("auth", auth);
                    bundle.putString("ssid", ssid);
                    // This screen must be created with arguments that hold "manager", as
                    // ScreenCameraDiscovery.getFragmentByAction supplies.
                    bundle.putSerializable("manager", getArguments().getSerializable("manager"));
                    fragment.setArguments(bundle);
                    fragment.show(fm, fragment.getClass().getSimpleName());
                    break;
                case SETTINGS_TAG:
                    // The result is not handled here; onResume runs again when the user comes back
                    // and refreshes the status.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                    break;
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches the shared availability receiver to type 1 while this screen is visible;
        // onPause sets it back to 7.
        MainActivity.availabilityReceiver.setType(1);
        // Subscribing comes before the refresh so that no change after the refresh is missed, and
        // the refresh catches anything that changed while the screen was paused.
        SubscriptionWindow.getConnectivitySubscription().subscribe(this);
        updateNetworkStatus();
    }

    @Override
    public void onDestroyView() {
        // Finds the dialog by the simple class name it was shown under. Dismissing it here keeps
        // it from outliving the screen, and allowing state loss lets this run after state has been
        // saved.
        DialogFragment fragment = (PasswordTyper) ((MainActivity) MainActivity.context).getSupportFragmentManager().findFragmentByTag(PasswordTyper.class.getSimpleName());
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Mirrors onResume so that onConnectivityChanged does not touch this screen's views while
        // it is paused.
        SubscriptionWindow.getConnectivitySubscription().unsubscribe(this);
        MainActivity.availabilityReceiver.setType(7);
        super.onPause();
    }

    @Override
    public boolean performInnerBackPressed() {
        ((MainActivity) MainActivity.context).getSupportFragmentManager().popBackStackImmediate();
        return true;
    }

    /**
     * Three outcomes: no SSID gives the error look and the settings action; an SSID whose auth
     * type is undefined gives an auth error with the button disabled; a known auth type gives the
     * ready state and the next action.
     */
    private void updateNetworkStatus() {
        ssid = getCurrentSsid();
        // Re-enabled first so that an earlier auth error does not leave the button disabled after
        // the network changes.
        buttonNext.setEnabled(true);
        if (ssid == null) {
            networkName.setText(R.string.wifi_not_connected);
            networkStatus.setText(R.string.connect_to_wifi);
            connectivityContainer.setBackgroundResource(R.color.colorError);
            connectivityImage.setImageResource(R.drawable.wifi_not_ready);
            buttonNext.setTag(SETTINGS_TAG);
            buttonNext.setText(R.string.choose_wifi);
            // While disconnected, tapping the status bar also opens settings; the connected branch
            // clears this listener.
            connectivityContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            stepImage.setImageResource(R.drawable.connect_to_wifi_failed);
        } else {
            connectivityContainer.setOnClickListener(null);
            networkName.setText(ssid);
            connectivityImage.setImageResource(R.drawable.wifi_ready);
            buttonNext.setTag(NEXT_TAG);
            buttonNext.setText(R.string.step_continue);
            stepImage.setImageResource(R.drawable.connect_to_wifi_ok);
            // Kept in the field because the click listener passes it to PasswordTyper.
            auth = WiFiUtils.getAuthTypeBySsid(ssid);
            if (auth == WiFiUtils.AuthModeUndefined) {
                networkStatus.setTextColor(MainActivity.context.getResources().getColor(R.color.colorError));
                connectivityImage.setImageResource(R.drawable.wifi_some_error);
                networkStatus.setText(R.string.wifi_auth_error);
                buttonNext.setEnabled(false);
            } else {
                networkStatus.setTextColor(MainActivity.context.getResources().getColor(R.color.colorSuccess));
                // Only the ready case clears the error background. The auth-error case keeps
                // whatever background the container had before.
                connectivityContainer.setBackgroundResource(android.R.color.transparent);
                connectivityImage.setImageResource(R.drawable.wifi_ready);
                networkStatus.setText(R.string.wifi_ready);
            }
        }
    }

    /**
     * Returns null when the Wi-Fi network is not connected or the connection info has an empty
     * SSID; otherwise returns the SSID as WifiManager reports it, minus surrounding quotes.
     */
    private String getCurrentSsid() {
        String ssid = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            setCurrentInfo();
            if (currentInfo != null && currentInfo.getSSID().length() > 0) {
                ssid = currentInfo.getSSID();
            }
        }
        // Newer APIs report the SSID wrapped in double quotes
        if (ssid != null && MainActivity.currentAPI >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // For example, "\"Home\"" becomes Home; a name that lacks either quote is returned
            // unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    /**
     * Refreshes currentInfo through the application context's WifiManager; getCurrentSsid calls
     * this only when Wi-Fi is connected.
     */
    private void setCurrentInfo() {
        WifiManager wm = (WifiManager) MainActivity.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        currentInfo = wm.getConnectionInfo();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("ValidFragment")
    public static class PasswordTyper extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            PasswordTyper self = this;
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getContext().getResources().getString(R.string.enter_password_for)
                            + " " + getArguments().getString("ssid"))
                    .setView(R.layout.password_dialog_layout)
                    .setPositiveButton(R.string.proceed, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        // The cast gives access to the password field inside the inflated dialog
                        // layout.
                        AlertDialog dialog1 = (AlertDialog) dialog;
                        Fragment fragment = new ScreenAirlinkProgress();
                        // Any arguments the new fragment already has are merged into the dialog's
                        // bundle, and their keys win, so the progress screen gets auth, ssid,
                        // manager and password together.
                        Bundle from = fragment.getArguments();
                        Bundle to = self.getArguments();
                        to.putString("password", ((TextInputLayout) dialog1.findViewById(R.id.passwordField))
                                .getEditText().getText().toString());
                        to.putAll(from);
                        fragment.setArguments(to);
                        ((MainActivity) MainActivity.context).placeFragmentToContent(fragment,
                                MainActivity.isTablet() ? R.id.PreferenceContent : R.id.screen_container_phone);
                    })
                    .create();
        }
    }

    @Subscribe(tagged = {Subscribe.Tags.Create, Subscribe.Tags.Finish, Subscribe.Tags.Update})
    @UiThread
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            updateNetworkStatus();
        }
    }

    @Override
    public void onTextAdjusted(float size, int id) {
        sizes.put(id, size);
        if (!allTextViewsAdjusted()) {
            return;
        }
        MainActivity.runOnMainThread(() -> {
            float minSize = Collections.min(sizes.values());
            stepOne.setMinTextSize(minSize);
            stepTwo.setMinTextSize(minSize);
            stepThree.setMinTextSize(minSize);
            stepOne.setTextSize(minSize);
            stepTwo.setTextSize(minSize);
            stepThree.setTextSize(minSize);
        });
        sizes.clear();
    }

    /**
     * True only when each of the three step views has reported since the last clear.
     */
    private boolean allTextViewsAdjusted() {
        return sizes.containsKey(stepOne.getId()) && sizes.containsKey(stepTwo.getId())
                && sizes.containsKey(stepThree.getId());
    }
}
