package dssl.client;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

/**
 * The PIN screen: lollipin's lock activity, which the library leaves abstract. Entering, checking
 * and changing the PIN are the library's; a forgotten PIN has no recovery here, and a wrong or a
 * right PIN needs nothing beyond what the library does.
 */
public class PinLockActivity extends AppLockActivity {
    @Override
    public void showForgotDialog() {
    }

    @Override
    public void onPinFailure(int attempts) {
    }

    @Override
    public void onPinSuccess(int attempts) {
    }
}
