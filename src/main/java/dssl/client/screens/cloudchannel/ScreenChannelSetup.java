/*
 * Shows setup for one cloud channel as a pair of fragments: a ScreenChannelSettings headers
 * fragment and a content screen that it picks. The channel id travels in the argument bundle and
 * is copied into each child fragment. The optional default screen type goes to the headers
 * fragment, which then chooses the content screen based on whether the cloud reports the channel
 * as shared.
 */
package dssl.client.screens.cloudchannel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.AdaptiveSetupScreen;
import dssl.client.screens.Screen;

import timber.log.Timber;

public class ScreenChannelSetup extends AdaptiveSetupScreen {

    public enum ChannelSettingsScreens {
        TARIFF_CHANGE
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.title_section_setup);
    }

    /**
     * Adds the channel id to the fragment's existing argument bundle and keeps the screen type in
     * a field. A null type, as the one-argument overload passes, sets no preferred screen.
     */
    public static ScreenChannelSetup newInstance(ChannelId c_id, ChannelSettingsScreens defaultScreenType) {
        ScreenChannelSetup f = new ScreenChannelSetup();
        Bundle args = f.getArguments();
        args.putParcelable(ARGUMENT_CHANNEL_ID, c_id);
        f.setArguments(args);
        f.defaultContentScreen = defaultScreenType;
        return f;
    }

    public static ScreenChannelSetup newInstance(ChannelId c_id) {
        return newInstance(c_id, null);
    }

    private static final String ARGUMENT_CHANNEL_ID = "channel_id";

    public ChannelId channel_id = null;
    private ChannelSettingsScreens defaultContentScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments there is no channel id, so the screen refuses to build.
        if (args == null) throw new RuntimeException("Illegal use of "+ScreenChannelSetup.class.getSimpleName());
        channel_id = args.getParcelable(ARGUMENT_CHANNEL_ID);
        // channel_id is set before the base class builds the view, so any child fragment made
        // there receives the id.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // Passes this screen's channel id on to a child fragment
    private void setArguments(Fragment f) {
        Bundle args = f.getArguments();
        args.putParcelable(ARGUMENT_CHANNEL_ID, channel_id);
        f.setArguments(args);
    }

    @Override
    protected Fragment createHeadersFragment() {
        ScreenChannelSettings screen = new ScreenChannelSettings();
        screen.setDefaultScreenType(defaultContentScreen);
        setArguments(screen);
        return screen;
    }

    @Override
    protected Fragment createContentFragment() {
        try {
            // The cast expects headersFragment to come from createHeadersFragment. Any exception
            // here, including a failed cloud lookup, is handled below.
            Screen screen = ((ScreenChannelSettings) headersFragment).getDefaultScreen(channel_id, Cloud.getInstance().isSharedChannel(channel_id));
            setArguments(screen);
            return screen;
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e);
            // On failure the screen leaves the menu, shows a toast and returns no content
            // fragment.
            getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(MainActivity.context, "Failed to navigate cloud camera menu", Toast.LENGTH_LONG).show();
            navigateBack();
            return null;
        }
    }
}
