/*
 * Turns joystick input into PTZ commands that coast to a stop. Five FadingSpeed channels (zoom,
 * both turn axes, iris, focus) each hold a speed clamped to their maximum. Each change is reported
 * to FadingSpeedHandler, which sends PtzControl a command only when the whole-number speed changes
 * and posts listener callbacks through a Handler created on the main thread. After fading(), each
 * channel runs its own Timer that steps its speed toward zero until it is near zero, then cancels
 * itself.
 */
package dssl.client.widgets;

import android.os.Handler;

import dssl.client.MainActivity;
import dssl.client.video.PtzControl;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PtzFadingJoystick
{
	private Handler handler = null;
	private PtzControl ptz_control;

	public class FadingSpeed
	{
		private Timer speed_fading_timer = null;
		private float max_speed = 0.0f;

		public float previous = 0.0f;
		public float speed = 0.0f;
		public float start_at = 0.0f;
		private float fade_on_timeout = 0.0f;
		private int fading_timeout = 0;

		private boolean fading = false;
		private boolean started = false;

		FadingSpeed(float max_speed, float fade_on_timeout, int fading_timeout)
		{
			this.max_speed = max_speed;
			this.fade_on_timeout = fade_on_timeout;
			this.fading_timeout = fading_timeout;
		}

		/**
		 * At most one timer runs per channel; it ticks immediately and then every fading_timeout
		 * ms.
		 */
		private void start_fading()
		{
			if (speed_fading_timer != null) return;
			speed_fading_timer = new Timer();
			if (speed_fading_timer != null)
			{
				speed_fading_timer.schedule(new TimerTask()
				{
					@Override
					public void run() { speed_fading_timeout(); }
				}, 0, fading_timeout);
			}
		}

		private void stop_fading()
		{
			if (speed_fading_timer != null)
			{
				speed_fading_timer.cancel();
				speed_fading_timer.purge();
				speed_fading_timer = null;
				fading = false;
				started = false;
			}
		}

		private synchronized void speed_fading_timeout()
		{
			try
			{
				// Each tick moves speed one step toward zero and snaps it to 0 once within a step;
				// the timer stops when speed is within 1.25 steps, so a small residue can remain
				// but rounds or truncates to 0. stop_fading clears started first, so the final
				// zoom report skips onSpeedChanged.
				if (!fading) return;

				previous = speed;
				if (speed > 0.0f) speed -= fade_on_timeout;
				else if (speed < 0.0f) speed += fade_on_timeout;
				if (Math.abs(speed) <= fade_on_timeout) speed = 0;

				if ((fading) && (speed >= -1.25f * fade_on_timeout) && (speed <= 1.25f * fade_on_timeout))
				{
					stop_fading();
				}
				else
				{
					start_fading();
				}

				speed_handler.speed_changed(this);
			}
			catch(Exception e) {
				// Any failure zeroes the speed and makes the handler stop the device.
				Timber.e(e);
				fading = false;
				speed = previous = 0.0f;
				speed_handler.change_error(this);
			}
		}

		public synchronized void set_speed(float s)
		{
			// Direct input cancels any fading so the next tick cannot overwrite it, and the new
			// speed is reported only if it differs.
			stop_fading();
			started = true;
			previous = speed;
			speed = s;
			check_speed_range();
			if (speed != previous) speed_handler.speed_changed(this);
		}

		public void stop()
		{
			ptz_control.stop();
			stop_fading();
		}

		public void fading()
		{
			fading = true;
			start_fading();
			start_at = speed;
		}

		public void check_speed_range()
		{
			// Example with max 10: 12 becomes 10 and -15 becomes -10.
			if (speed > max_speed) speed = max_speed;
			if (speed < max_speed * -1.0f) speed = max_speed * -1.0f;
		}

		public boolean isStarted() { return started; }

		/**
		 * Zoom compares rounded values, while iris, focus and turn truncate: 0.6 rounds to 1 but
		 * truncates to 0.
		 */
		public boolean isChanged() { return Math.round(previous) != Math.round(speed); }

		public int getRoundSpeed() { return Math.round(speed); }
	}

	private FadingSpeed ptz_zoom_speed = null;
	private FadingSpeed ptz_iris_speed = null;
	private FadingSpeed ptz_focus_speed = null;
	private FadingSpeed ptz_turn_x_speed = null;
	private FadingSpeed ptz_turn_y_speed = null;

	private PtzTurnListener turn_listener;
	private PtzZoomListener zoom_listener;

	private class FadingSpeedHandler
	{
		public void change_error(FadingSpeed speed)
		{
			ptz_control.stop();
		}

		public void speed_changed(FadingSpeed speed)
		{
			if (speed == ptz_zoom_speed)
			{
				if (zoom_listener != null && ptz_zoom_speed.isStarted())
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() {
							zoom_listener.onSpeedChanged(ptz_zoom_speed.speed);
						}
					});
				}
				// The zoom command and onZoom fire only when the rounded speed changes, for
				// example from 1.4 to 1.6.
				if (ptz_zoom_speed.isChanged())
				{
					ptz_control.zoom(ptz_zoom_speed.getRoundSpeed());
					if (zoom_listener != null) handler.post(new NotifyZoomListener(ptz_zoom_speed.getRoundSpeed()));
				}
			}
			else if (speed == ptz_iris_speed)
			{
				if ((int)ptz_iris_speed.previous != (int)ptz_iris_speed.speed)
				{
					ptz_control.iris((int)ptz_iris_speed.speed);
				}
			}
			else if (speed == ptz_focus_speed)
			{
				if ((int)ptz_focus_speed.previous != (int)ptz_focus_speed.speed)
				{
					ptz_control.focus((int)ptz_focus_speed.speed);
				}
			}
			else if (speed == ptz_turn_x_speed || speed == ptz_turn_y_speed)
			{
				// Both axes go out in one turn command when either truncated value changes;
				// onSpeedChanged is posted on every report.
				if (
					(int)ptz_turn_x_speed.previous != (int)ptz_turn_x_speed.speed
					|| (int)ptz_turn_y_speed.previous != (int)ptz_turn_y_speed.speed
				) {
					ptz_control.turn((int)ptz_turn_x_speed.speed, (int)ptz_turn_y_speed.speed);
					if (turn_listener != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								turn_listener.onTurn((int)ptz_turn_x_speed.speed, (int)ptz_turn_y_speed.speed);
							}
						});
					}
				}
				if (turn_listener != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() {
							turn_listener.onSpeedChanged(ptz_turn_x_speed.speed, ptz_turn_y_speed.speed);
						}
					});
				}
			}
		}
	}

	private FadingSpeedHandler speed_handler = new FadingSpeedHandler();

	/**
	 * The zoom value is fixed when posted, unlike the other callbacks, which read the live speed
	 * when they run.
	 */
	private class NotifyZoomListener implements Runnable
	{
		private int zoom = 0;

		public NotifyZoomListener(int zoom) { this.zoom = zoom; }

		@Override
		public void run() { zoom_listener.onZoom(zoom); }
	}

	public PtzFadingJoystick (PtzControl ptz_control)
	{
		this.ptz_control = ptz_control;
		// Zoom, iris and focus lose 0.2 every 40 ms, so fading from 10 takes 50 ticks, about 2 s;
		// turn loses 0.4 every 20 ms, 25 ticks, about 0.5 s.
		ptz_zoom_speed = new FadingSpeed(10.0f, 0.2f, 40);
		ptz_turn_x_speed = new FadingSpeed(10.0f, 0.4f, 20);
		ptz_turn_y_speed = new FadingSpeed(10.0f, 0.4f, 20);
		ptz_iris_speed = new FadingSpeed(10.0f, 0.2f, 40);
		ptz_focus_speed = new FadingSpeed(10.0f, 0.2f, 40);
		MainActivity.runOnMainThread(() -> handler = new Handler());
	}

	public void fading()
	{
		ptz_zoom_speed.fading();
		ptz_iris_speed.fading();
		ptz_focus_speed.fading();
		ptz_turn_x_speed.fading();
		ptz_turn_y_speed.fading();
	}

	public void stop()
	{
		// Stops the device and cancels fading for the zoom and both turn channels.
		ptz_zoom_speed.stop();
		ptz_turn_x_speed.stop();
		ptz_turn_y_speed.stop();
	}

	public void turn ( float x_speed, float y_speed)
	{
		ptz_turn_x_speed.set_speed(x_speed);
		ptz_turn_y_speed.set_speed(y_speed);
	}

	/**
	 * Steps the zoom speed by one, clamped, so at 10 a further zoom_plus changes nothing and
	 * reports nothing.
	 */
	public void zoom_plus() { ptz_zoom_speed.set_speed(ptz_zoom_speed.speed + 1); }
	public void zoom_minus() { ptz_zoom_speed.set_speed(ptz_zoom_speed.speed - 1); }
	public void zoom (float z) { ptz_zoom_speed.set_speed(z); }
	public void iris (float z) { ptz_iris_speed.set_speed(z); }
	public void focus (float z) { ptz_focus_speed.set_speed(z); }

	public void setTurnListener(PtzTurnListener listener) { turn_listener = listener; }
	public void setZoomListener(PtzZoomListener listener) { zoom_listener = listener; }

	public interface PtzTurnListener
	{
		void onTurn(int horizontal, int vertical);
		void onSpeedChanged(float horizontal, float vertical);
	}

	public interface PtzZoomListener
	{
		void onZoom(int speed);
		void onSpeedChanged(float speed);
	}
}
