/*
 * Stand-in for the "ripple" library's listener that lollipin's KeyboardButtonView implements
 * (that library is not served by any registry). Only what lollipin uses.
 */
package com.andexert.library;

public interface RippleAnimationListener {
    void onRippleAnimationEnd();
}
