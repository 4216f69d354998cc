package dssl.client.widgets;

/**
 * Told when the back key closes the soft keyboard of an EditTextBackEvent, with the text typed so
 * far.
 */
public interface EditTextImeBackListener {
    void onImeBack(EditTextBackEvent ctrl, String text);
}
