package dssl.client.screens.setup;

/**
 * Told by an AutoResizeTextView when it has fitted its text: the fitted size (in sp) and the
 * view's id.
 */
public interface TextAdjustedListener {
    void onTextAdjusted(float size, int id);
}
