/*
 * Shows a short-lived zoom indicator for PTZ control: a circle with tick marks that grows with the
 * zoom value, a speed label and a blurred glow ring. As a PtzFadingJoystick.PtzZoomListener it
 * gets onZoom, which sets the label, and onSpeedChanged, which stores the zoom value, starts both
 * fade animations and requests a redraw. onDraw draws the ring, ticks and text only while the
 * paint animation runs, and the glow only while the glow animation runs, so the indicator vanishes
 * once they stop.
 */
package dssl.client.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import dssl.client.MainActivity;
import dssl.client.R;

/**
 * Этот виджет демонстрирует зумирование изображения 
 */

public class PtzZoomView extends View implements PtzFadingJoystick.PtzZoomListener {
	/**
	 * paint draws the circle, ticks and text; glow copies it with a blue tint, wider stroke and
	 * blur to form a halo.
	 */
	private Paint paint = new Paint();
	private Paint glow = new Paint();
	private Path circle = new Path();
	
	private float radius = 0;
	private float previous_zoom = 0;		// Это текущий зум предыдущий кадр
	
	private PaintAlphaAnimation fadeout_glow_animation = null;				// Здесь происходит анимация цвета свечения
	private PaintAlphaAnimation fadeout_paint_animation = null;				// Здесь происходит анимация цвета основной кисти
	
	private String text = "";
	
	@SuppressLint("NewApi")
	public PtzZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		/*
		 * Перво-наперво пробуем настроить содержимое paint
		 */
		
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.channel_textsize));
		paint.setColor(Color.argb(240, 255, 255, 255));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		glow.set(paint);
		glow.setColor(Color.argb(240, 104, 104, 204));
		glow.setStrokeWidth(2);
		glow.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));
		
		// Only the glow animation gets a listener; its alpha steps and completion call invalidate,
		// which redraws the whole view, so the paint layer is refreshed too while both run.
		fadeout_glow_animation = new PaintAlphaAnimation(glow, 100, 0, 800);
		fadeout_paint_animation = new PaintAlphaAnimation(paint, 100, 0, 500);
		fadeout_glow_animation.setListener(new PaintAlphaAnimation.PaintAlphaAnimationListener() {

			@Override
			public void onAnimationComplete(PaintAlphaAnimation sender) {
				invalidate();
			}

			@Override
			public void onChangeAlpha(PaintAlphaAnimation sender) {
				invalidate();
			}
			
		});
	}
	
	@SuppressLint("NewApi")
	public PtzZoomView(Context context) {
		this(context, null);
		
		// Uses a software layer so the BlurMaskFilter on glow is drawn; only this constructor sets
		// it, the inflating one does not.
		if (MainActivity.currentAPI >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (fadeout_paint_animation.isRunning() == true) {
			int cX = getWidth() / 2, cY = getHeight() / 2;
			
			// Example: radius 20 and previous_zoom 0.5 give lin_zoom = 30, so the circle has
			// radius 30 and every tick is shifted 30 px from its base spot.
			float lin_zoom = (int)(radius + radius * previous_zoom);
			
			canvas.drawCircle(cX, cY, 
					lin_zoom, paint);

			canvas.drawText(text, cX - 10, cY + 5, paint);
			
			// Each axis gets four ticks spanning 0.25 to 0.75 of radius from the centre, two
			// shifted by +lin_zoom and two by -lin_zoom, so the pairs spread apart as zoom grows.
			canvas.drawLine(getWidth() / 2, getHeight() / 2 - radius * 0.75f + lin_zoom,
					getWidth() / 2, getHeight() / 2 - radius * 0.25f + lin_zoom, paint);
			canvas.drawLine(getWidth() / 2, getHeight() / 2 + radius * 0.75f + lin_zoom,
					getWidth() / 2, getHeight() / 2 + radius * 0.25f + lin_zoom, paint);
			canvas.drawLine(getWidth() / 2, getHeight() / 2 - radius * 0.75f - lin_zoom,
					getWidth() / 2, getHeight() / 2 - radius * 0.25f - lin_zoom, paint);
			canvas.drawLine(getWidth() / 2, getHeight() / 2 + radius * 0.75f - lin_zoom,
					getWidth() / 2, getHeight() / 2 + radius * 0.25f - lin_zoom, paint);
			
			canvas.drawLine(getWidth() / 2 - radius * 0.75f + lin_zoom, getHeight() / 2,
					getWidth() / 2 - radius * 0.25f + lin_zoom, getHeight() / 2, paint);
			canvas.drawLine(getWidth() / 2 + radius * 0.75f + lin_zoom, getHeight() / 2,
					getWidth() / 2 + radius * 0.25f + lin_zoom, getHeight() / 2, paint);
			canvas.drawLine(getWidth() / 2 + radius * 0.75f - lin_zoom, getHeight() / 2,
					getWidth() / 2 + radius * 0.25f - lin_zoom, getHeight() / 2, paint);
			canvas.drawLine(getWidth() / 2 - radius * 0.75f - lin_zoom, getHeight() / 2,
					getWidth() / 2 - radius * 0.25f - lin_zoom, getHeight() / 2, paint);
		}

		if (fadeout_glow_animation.isRunning() == true) {
			circle.reset();
			circle.addCircle(getWidth() / 2, getHeight() / 2,
					radius + radius * previous_zoom, Path.Direction.CW);
			canvas.drawPath(circle, glow);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int min = Math.min(w, h);
		// Base ring radius is 5% of the shorter side, e.g. 400x600 gives 20.
		radius = min * 0.05f;
	}
	
	@Override
	public void onZoom(int speed) {
		// Zero keeps the previous label; a negative number already carries its minus sign, so only
		// positives get a plus, e.g. 3 gives "+3" and -2 gives "-2".
		if (speed != 0) {
			text = (speed < 0 ? "" : "+") + speed;
		}
	}

	@Override
	public void onSpeedChanged(float speed) {
		// Both fades are started on each speed change, so the indicator reappears for every
		// update.
		fadeout_paint_animation.start();
		fadeout_glow_animation.start();
		
		// Example: 0.5 stays 0.5, giving a ring of 1.5 times radius, while -3 becomes 7, giving 8
		// times radius.
		previous_zoom = speed >= 0 ? speed : speed + 10;
		invalidate();
	}
	
}
