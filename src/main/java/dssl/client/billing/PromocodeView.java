/*
 * The row is built in code rather than inflated: the field takes whatever width the button leaves,
 * and the one listener given to setOnApplyClickListener serves both the button and the done key,
 * while the caller reads and resets the code.
 */
package dssl.client.billing;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import dssl.client.R;

/**
 * The billing screen's promo code row: a field for the code and a button that applies it (the
 * keyboard's done key does the same).
 */
public class PromocodeView extends LinearLayout {

    private final EditText codeField;
    private final Button applyButton;

    public PromocodeView(Context context) {
        this(context, null);
    }

    public PromocodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        codeField = new EditText(context);
        codeField.setSingleLine(true);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Makes the keyboard's action key report IME_ACTION_DONE, the only action the editor
        // listener acts on.
        codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Width 0 with weight 1: the field fills what the button's natural width leaves.
        addView(codeField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        applyButton = new Button(context);
        applyButton.setText(R.string.confirm);
        addView(applyButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnApplyClickListener(OnClickListener listener) {
        applyButton.setOnClickListener(listener);
        // Each call replaces both handlers; with a null listener the done key falls back to the
        // keyboard's default.
        codeField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE || listener == null)
                return false;
            // Passing the button means the listener cannot tell a click from the done key.
            listener.onClick(applyButton);
            return true;
        });
    }

    /** The code as typed, without surrounding spaces. */
    public String getPromoCode() {
        return codeField.getText().toString().trim();
    }

    public void clearPromoCode() {
        codeField.setText("");
    }
}
