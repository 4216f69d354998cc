/*
 * Runs the AirLink transmission for as long as a progress bar takes to fill, then moves on to
 * camera discovery. onAttach reads auth, ssid, password and manager from the arguments and
 * initializes the manager. onResume starts the manager and a timer that advances the bar. When the
 * bar reaches its maximum, the manager and the timer stop and ScreenCameraDiscovery opens. onPause
 * stops both as well.
 */
package dssl.client.screens.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.airlink.AirlinkManager;
import dssl.client.screens.Screen;
import dssl.client.widgets.MaskedProgress;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenAirlinkProgress extends Screen {

    private byte auth;
    private String  ssid;
    private String  password;
    private final int PROGRESS_REFRESH_RATE = 30;
    private final int PROGRESS_DELTA = 1;
    /**
     * Integer division gives 1000 / 30 = 33 ms between ticks, about 30 ticks per second.
     */
    private int   progressRefreshTime = 1000 / PROGRESS_REFRESH_RATE;
    AirlinkManager manager = null;
    Timer          timer;

    public ScreenAirlinkProgress() {
        setSectionId(R.layout.airlink_progress);
    }

    @Override
    public String getScreenTitle() {
        ActionBar actionBar = ((MainActivity) MainActivity.context).getSupportActionBar();
        return actionBar != null ? actionBar.getTitle().toString() : super.getScreenTitle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initFromBundle();
    }

    /**
     * The arguments come from PasswordTyper, which merges ssid, auth and manager with the typed
     * password.
     */
    private void initFromBundle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            auth = bundle.getByte("auth");
            ssid = bundle.getString("ssid");
            password = bundle.getString("password");
            manager = (AirlinkManager) bundle.getSerializable("manager");
            manager.initAirlink();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        manager.startAirlink(ssid, password, auth);
        MaskedProgress maskedProgress = (MaskedProgress) getView().findViewById(R.id.progress);
        timer = new Timer();
        // The first tick comes after 1000 ms, then one every 33 ms, each adding PROGRESS_DELTA. A
        // bar with a max of 100 would fill about 3.3 s after the first delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the progress view is read and
                // changed on the main thread.
                MainActivity.runOnMainThread(() -> {
                    // The check comes before the increment, so the tick that finds the bar full
                    // stops transmission and navigates away.
                    if (maskedProgress.getProgress() == maskedProgress.getMax()) {
                        manager.stopAirlink();
                        timer.cancel();
                        timer.purge();
                        openFromBackStackOrPlace(ScreenCameraDiscovery.class);
                    }
                    maskedProgress.setProgress(maskedProgress.getProgress() + PROGRESS_DELTA);
                });
            }
        }, 1000, progressRefreshTime);
    }

    @Override
    public void onPause() {
        // Stops transmission and ticking whenever the screen leaves the foreground, including
        // after the timer has navigated away.
        manager.stopAirlink();
        timer.cancel();
        super.onPause();
    }
}
