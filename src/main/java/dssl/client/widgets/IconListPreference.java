package dssl.client.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.util.Utils;

/**
 * Preference.setIcon exists only from API 11. Below that, the icon is read from a custom attribute
 * and inserted into the bound view by hand.
 */
public class IconListPreference extends ListPreference {

	private Drawable mIcon;
	private ImageView mIconImage;

	@TargetApi(21)
	public IconListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(21)
	public IconListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Retrieve the Preference XML attributes
		if (MainActivity.currentAPI<11) {
			// Only this constructor reads the icon attribute. The other constructors leave mIcon
			// null.
			TypedArray customAttribs = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, 0, 0);

			// Extract values from attributes
			mIcon = customAttribs.getDrawable(0);
			customAttribs.recycle();
		}
	}

	public IconListPreference(Context context) {
		super(context);
	}

	/**
	 * Custom onBindView() method to change the position of the icon based on
	 * other UI elements within the Preference
	 */
	@Override
	protected void onBindView(View view) {
		// Let ListPreference configure its view (summary, title, etc.)
		super.onBindView(view);

		if (MainActivity.currentAPI<11) {
			// A fresh ImageView replaces any earlier one as the first child on every bind, and
			// mIconImage tracks the latest one.
			ViewGroup group = (ViewGroup) view;
			View oldIcon = group.findViewWithTag(IconListPreference.class);
			if (oldIcon != null)
				((ViewGroup) oldIcon.getParent()).removeView(oldIcon);
			mIconImage = new ImageView(MainActivity.context);
			mIconImage.setTag(IconListPreference.class);
			if (mIcon != null)
				mIconImage.setImageDrawable(mIcon);

			ViewGroup.MarginLayoutParams iconLayoutParams = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mIconImage.setPadding(Utils.pixelSizeFromDp(15.0f), 0, 0, 0);
			// Where to position the icon within the ViewGroup
			((ViewGroup) view).addView(mIconImage, 0, iconLayoutParams);
		}
	}


	@TargetApi(11)
	public void setHoneycombIcon(int res) {
		super.setIcon(res);
	}

	@Override
	public void setIcon(int res) {
		// A null mIconImage means API 11+ or not yet bound, so the framework icon is used.
		// Otherwise the manual image is updated and notifyChanged asks for a rebind.
		if (mIconImage == null)
			setHoneycombIcon(res);
		else {
			mIconImage.setImageResource(res);
			mIcon = getContext().getResources().getDrawable(res);
			notifyChanged();
		}
	}
}
