package dssl.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dssl.client.screens.ScreenWelcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app starts from its launcher activity as Android starts it. The app keeps its state in
 * statics, so each start has a test class (and JVM) of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallShowsWelcomeOverSetup() throws Exception {
        assertTrue(Start.launch(null) instanceof MainActivity);
        assertEquals(MainActivity.ScreenSectionSetup, MainActivity.currentScreenSection);
        assertTrue(MainActivity.current_screen instanceof ScreenWelcome);
        // no dialog over it (a phone reports OpenGL ES 2, so no "not supported" error)
        assertNull(ShadowDialog.getLatestDialog());
    }
}
