/*
 * Shows a QR scanning hint, counts proceed presses in the default shared preferences, and then
 * opens the QR scanner.
 */
package dssl.client.screens.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.Screen;

public class ScreenQrHelper extends Screen
{
    public static final String QR_HELPER_SCREEN_CURRENT_HITS = "qr_helper_screen_hits";
    public static final int    MAX_HITS = 2;

    private int totalHits;

    public ScreenQrHelper()
    {
        setSectionId(R.layout.screen_qr_helper);

        // Starts from the stored count, or 0 if none was ever saved.
        totalHits = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).getInt(QR_HELPER_SCREEN_CURRENT_HITS, 0);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setScreenTitle(getString(R.string.airlink_qr_hint_title));
    }

    @Override
    public View onCreateView  (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Each press increments the count loaded in the constructor and writes it synchronously
        // with commit before the scanner opens. A stored count of 1 becomes 2 after one press.
        view.findViewById(R.id.button_proceed).setOnClickListener(button ->
        {
            totalHits++;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
            editor.putInt(QR_HELPER_SCREEN_CURRENT_HITS, totalHits);
            editor.commit();

            ((MainActivity) MainActivity.context)
            .placeFragmentToContent(new ScreenQrScanner(), MainActivity.isTablet()? R.id.PreferenceContent : R.id.screen_container_phone);
        });

        return view;
    }

    @Override
    public String getScreenTitle()
    {
        return getString(R.string.airlink_qr_hint_title);
    }
}
