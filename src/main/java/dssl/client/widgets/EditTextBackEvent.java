/*
 * An EditText that reports a Back key release, together with its current text, to an optional
 * listener before the input method sees the key. setCursorDrawableColor tints the cursor by
 * reaching private TextView and Editor fields through reflection. It loads a pair of cursor
 * drawables in the way that fits the API level.
 */
package dssl.client.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import dssl.client.MainActivity;

import java.lang.reflect.Field;

import timber.log.Timber;

public class EditTextBackEvent extends EditText {
	
	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context) {
		super(context);
	}
	
	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
	
	/**
	 * Only Back with ACTION_UP reaches the listener. Every key, Back included, is then dispatched
	 * normally, and that result is returned.
	 */
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        	Timber.tag(getClass().getSimpleName()).d("onKeyPreIme back");
            if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
        } else
        	Timber.tag(getClass().getSimpleName()).d("onKeyPreIme");

        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    /**
     * Loads two separate drawables from one resource so that each cursor slot gets its own
     * instance.
     */
    private Drawable[] drawablesFromResourceIdCompatible(int resourceId){
      Drawable drawable = getContext().getResources().getDrawable(resourceId);
      Drawable drawable2 = getContext().getResources().getDrawable(resourceId);
	  return new Drawable[]{drawable, drawable2};
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable[] drawablesFromResourceIdLollipop(int resourceId){
        Drawable drawable = getContext().getDrawable(resourceId);
        Drawable drawable2 = getContext().getDrawable(resourceId);
	  return new Drawable[]{drawable, drawable2};
    }

	/**
	 * The API level comes from MainActivity.currentAPI. Context.getDrawable is used only on
	 * Lollipop or later.
	 */
	private Drawable[] drawablesFromResourceId(int resourceId){
      if(MainActivity.currentAPI>=Build.VERSION_CODES.LOLLIPOP) return drawablesFromResourceIdLollipop(resourceId);
      else return drawablesFromResourceIdCompatible(resourceId);
    }

    /**
     * Reads the cursor resource id and the Editor, builds two tinted drawables, and writes them
     * into the Editor's cursor array. Any exception, such as a missing field, is swallowed, and
     * the cursor keeps its current drawable.
     */
    public void setCursorDrawableColor(int color) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int mCursorDrawableRes = f.getInt(this);
            
            Field f2 = TextView.class.getDeclaredField("mEditor");
            f2.setAccessible(true);
            Object mEditor = f2.get(this);
            
          	Field f3 = mEditor.getClass().getDeclaredField("mCursorDrawable");
            f3.setAccessible(true);
            
            Drawable[] drawables = drawablesFromResourceId(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            f3.set(mEditor, drawables);
        } catch (Throwable ignored) {}
    }
}
