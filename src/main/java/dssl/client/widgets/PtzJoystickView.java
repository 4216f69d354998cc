/*
 * Draws a joystick knob bitmap and turns one-finger drags into pan/tilt commands for a
 * PtzFadingJoystick. onSizeChanged decodes the knob at about a third of the view's size and works
 * out its resting position and travel radius. onTouch records the drag origin on press, sends
 * scaled drag offsets to turn while moving, and calls fading on release or cancel. The knob itself
 * moves only through setSpeed, so it follows whatever speed pair is fed to it rather than the
 * finger.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import dssl.client.R;

/**
 * Виджет ручки управления PTZ
 */

public class PtzJoystickView extends View implements View.OnTouchListener {
	/**
	 * Stays null until the first onSizeChanged decodes it, so onDraw draws nothing before layout.
	 */
	private Bitmap joy = null;
	
	private Paint paint = new Paint();
	
	/**
	 * radius is how far the knob's top-left corner may travel from rest; x_center and y_center are
	 * that resting top-left corner, not the view's centre.
	 */
	private float radius = 0;
	private float x_center = 0, y_center = 0;
	private float x_joystick_position = 0, y_joystick_position = 0;

	/**
	 * Touch point at ACTION_DOWN; every MOVE sends its offset from here, so the command depends on
	 * total drag distance, not finger velocity.
	 */
	private float x0_drag = 0, y0_drag = 0;
	
	private PtzFadingJoystick ptz_joystick = null;
	
	public PtzJoystickView(Context context) {
		super(context);
		
		setOnTouchListener(this);
	}

	public PtzJoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (joy != null)
			canvas.drawBitmap(joy, x_joystick_position, y_joystick_position, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: a 300x300 view asks for a knob of at most 99x99; with a 100-pixel knob, radius
		// = 150 - 50 = 100 and the knob rests at (100,100), centred.
		decodeBitmapFromResource((int)(w * 0.33f), (int)(h * 0.33f));

		radius = w / 2 - joy.getWidth() / 2;
		
		x_center = w / 2 - joy.getWidth() / 2;
		y_center = h / 2 - joy.getHeight() / 2;
		
		x_joystick_position = x_center;
		y_joystick_position = y_center;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		
		int action = event.getAction();
		
		// Multi-touch events are ignored but still consumed by the true return.
		if (event.getPointerCount() == 1) {
			if (action == MotionEvent.ACTION_DOWN) {
				x0_drag = x;
				y0_drag = event.getY();

			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if (ptz_joystick != null)
					ptz_joystick.fading();

			} else if (action == MotionEvent.ACTION_MOVE) {
				if (ptz_joystick != null)
					ptz_joystick.turn((event.getX() - x0_drag) / (getWidth() * 0.3f) * 10,
							-(event.getY() - y0_drag) / (getHeight() * 0.3f) * 10);
			}
		}
		
		return true;
	}
	
	public void setPtzJoystick(PtzFadingJoystick ptz_joystick) {
		this.ptz_joystick = ptz_joystick;
	}
	
	@Nullable
	public PtzFadingJoystick getPtzJoystick() {
		return ptz_joystick;
	}
	
	/**
	 * Components are scaled by 0.1 and each is capped by the matching component of the unit vector
	 * in the same direction, keeping the knob within radius. Example: (10,0) gives a = π/2, caps
	 * (1,0), knob at x_center + radius; (20,0) is capped to the same rim point; (5,0) moves it
	 * halfway.
	 */
	public void setSpeed(float vx, float vy) {
		double a = Math.atan2(vx, vy);
		float max_vx = (float)Math.sin(a);
		float max_vy = (float)Math.cos(a);
		
		vx *= 0.1f;
		vy *= 0.1f;
		
		if (Math.abs(vx) > Math.abs(max_vx)) vx = max_vx;
		if (Math.abs(vy) > Math.abs(max_vy)) vy = max_vy;

		x_joystick_position = x_center + radius * vx;
		// Screen y grows downward, so a positive vy moves the knob up.
		y_joystick_position = y_center - radius * vy;
		
		invalidate();
	}
	
	/**
	 * Returns the rounded size ratio on the axis that needs less shrinking, e.g. a 400x300 image
	 * asked for 99x99 gives min(round(3.03), round(4.04)) = 3; images already within both limits
	 * keep 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;

	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = Math.round((float) height / (float) reqHeight);
	        final int halfWidth  = Math.round((float) width  / (float) reqWidth);
	        inSampleSize = Math.min(halfHeight, halfWidth);
	    }

	    return inSampleSize;
	}
	
	private void decodeBitmapFromResource(int reqWidth, int reqHeight) {
	    // Read the bitmap dimensions only
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // This pass only fills outWidth and outHeight without allocating pixels, giving the size
	    // needed for inSampleSize.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(getResources(), R.drawable.ptz_joystick, options);
	    
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    options.inDither = true;
	    // Frees the previous knob's pixels before a resize decodes a new one.
	    if (joy != null) joy.recycle();
	    joy = BitmapFactory.decodeResource(getResources(), R.drawable.ptz_joystick, options);
	}

}
