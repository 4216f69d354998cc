/*
 * Animates a Paint's alpha on a java.util.Timer that ticks every 20 ms, each tick posting a
 * listener callback to the UI thread of the Activity held in MainActivity.context. start ramps
 * once from the start alpha to the finish alpha, then stops and reports completion; flash bounces
 * between the two until stop. Both call stop first, which resets progress and leaves the paint at
 * the finish alpha.
 */
package dssl.client.widgets;

import android.app.Activity;
import android.graphics.Paint;

import dssl.client.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PaintAlphaAnimation {
	private Paint animation_paint = null;
	private int start_alpha_value;
	private int finish_alpha_value;
	private int duration;
	private int interpolation_chunk;
	private float progress = 0.0f;
	private float direction = 1.0f;
	private Timer animation_timer = null;
	private PaintAlphaAnimationListener listener = null;

	PaintAlphaAnimation(Paint target, int start, int finish, int duration_msec) {
		animation_paint = target;
		start_alpha_value = start;
		finish_alpha_value = finish;
		duration = duration_msec;
		interpolation_chunk = 20;
	}

	public void flash() {
		stop();
		final Timer timer = new Timer(this.getClass().getName());
		animation_timer = timer;
		animation_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (PaintAlphaAnimation.this) {
					// Each run owns a new Timer; a tick from a timer that stop or a later run has
					// replaced returns without touching the paint or posting.
					if (animation_timer != timer) return;
					// Example: duration 200 gives a step of 20/200 = 0.1, so progress goes from 0
					// to 1 in ten ticks, about 200 ms, then reverses; with start 0 and finish 255,
					// progress 0.5 gives alpha 127.
					progress += (float)interpolation_chunk / duration * direction;
					if (progress >= 1.0f)
						direction = -1.0f;
					if (progress <= 0.0f)
						direction = 1.0f;
					progress = Math.max(0.0f, Math.min(progress, 1.0f));
					int alpha = start_alpha_value + (int)((finish_alpha_value - start_alpha_value) * progress);
					animation_paint.setAlpha(alpha);
				}

				((Activity) MainActivity.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.onChangeAlpha(PaintAlphaAnimation.this);
					}
				});
			}
		}, 0, interpolation_chunk);
	}

	public void start() {
		stop();
		final Timer timer = new Timer(this.getClass().getName());
		animation_timer = timer;
		animation_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (PaintAlphaAnimation.this) {
					if (animation_timer != timer) return;
					progress += (float)interpolation_chunk / duration;
					progress = Math.min(progress, 1.0f);
					int alpha = start_alpha_value + (int)((finish_alpha_value - start_alpha_value) * progress);
					animation_paint.setAlpha(alpha);
				}
				((Activity) MainActivity.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.onChangeAlpha(PaintAlphaAnimation.this);
						// The completion check runs on the UI thread, so onAnimationComplete
						// follows the last onChangeAlpha.
						if (progress >= 1.0f) {
							stop();
							if (listener != null) listener.onAnimationComplete(PaintAlphaAnimation.this);
						}
					}
				});
			}
		}, 0, interpolation_chunk);
	}

	public synchronized void stop() {
		progress = 0.0f;
		if (animation_timer != null) {
			animation_timer.cancel();
			animation_timer.purge();
			animation_timer = null;
		}
		// Whether the run completed or was interrupted, the paint is left at the finish alpha.
		animation_paint.setAlpha(finish_alpha_value);
	}

	public boolean isRunning() {
		return animation_timer != null;
	}

	public void setListener(PaintAlphaAnimationListener listener) {
		this.listener = listener;
	}


	public interface PaintAlphaAnimationListener {
		void onChangeAlpha(PaintAlphaAnimation paintAlphaAnimation);

		void onAnimationComplete(PaintAlphaAnimation paintAlphaAnimation);
	}
}
