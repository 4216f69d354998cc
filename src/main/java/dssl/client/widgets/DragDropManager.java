/*
 * Runs a drag of a view snapshot over registered drop zones without the platform drag framework.
 * startDragging draws the view with corner marks into a bitmap and shows it in a PopupWindow. It
 * saves the activity's window callback and installs its own, so every touch goes to
 * dispatchTouchEvent. Each touch runs checkDropZones, which keeps a 0/1 inside flag per zone in
 * dropzonestates and reports enter, leave, drop or cancel to the listener. The drop or cancel
 * clears dropzonelistener, which ends isDragging. On ACTION_UP or ACTION_CANCEL the popup is
 * dismissed and the saved callback is put back.
 */
package dssl.client.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Кастомная реализация системы draganddrop<br>
 * Менеджер, используемый для перетаскивания вьюв от Source к View
 */
public class DragDropManager {
	
		
	/**
	 * Callbacks for one drag, each given the item passed to startDragging.
	 */
	public static interface DropZoneListener {
		public void onDropped(View dropzone, Object item);
		public void onDragZoneEntered(View dropzone, Object item);
		public void onDragZoneLeft(View dropzone, Object item);
		public void onDragCancel(Object item);
	}
	
	private Activity mActivity;
	private DropZoneListener dropzonelistener;
	private Paint stroke_paint;
	
	private List<View> dropzones;
	/**
	 * Per zone: 0 while the touch is outside, 1 while it is inside. It is kept in step with
	 * dropzones by the add and clear methods.
	 */
	private Map<View, Integer> dropzonestates;
	/**
	 * Reused for each zone's bounds during every touch event, to avoid an allocation per event.
	 */
	private Rect rect;
	/**
	 * Payload of the current drag, handed back in every listener call.
	 */
	private Object item;
	
	private PopupWindow popup;
	
	public DragDropManager(Activity activity) {
		dropzonelistener = null;
		stroke_paint = null;
		
		mActivity = activity;
		dropzones = new ArrayList<View>();
		dropzonestates = new HashMap<View, Integer>();
		rect = new Rect();
		stroke_paint = new Paint();
		stroke_paint.setStrokeWidth(3);
		stroke_paint.setStyle(Paint.Style.STROKE);
		stroke_paint.setColor(Color.WHITE);
	}
	
	/**
	 * A new zone starts in the outside state.
	 */
	public void addDropZone(View v) {
		dropzones.add(v);
		dropzonestates.put(v, 0);
	}
	
	public void clearZones() {
		dropzones.clear();
		dropzonestates.clear();
	}
	
	public void clearZone(View view) {
		dropzones.remove(view);
		dropzonestates.remove(view);
	}

	/**
	 * Bounds are the drawing rect shifted by the window location and tested against raw screen
	 * coordinates. Only ACTION_UP counts misses toward the cancel check.
	 */
	private void checkDropZones(MotionEvent event) {
		int in_empty = 0;
		
		for (View dz : dropzones) {
			int[] location = new int[2];
			
	     	dz.getLocationInWindow(location);
	     	dz.getDrawingRect(rect);
	     	rect.offset(location[0], location[1]);
	     	
	     	boolean in = rect.contains((int) event.getRawX(), (int) event.getRawY());
	     	
	     	if (!in && event.getAction() == MotionEvent.ACTION_UP)
	     		in_empty++;
	     	
	     	int state = dropzonestates.get(dz);
	     	
	     	// Crossing from 0 to 1 reports an enter. Leaving reports a leave and resets the zone
	     	// to 0, and a release inside a zone in state 1 reports a drop.
	     	switch (state) {
	     		// outside zone
	     		case 0:
	     			if (!in)
	     				continue;
	     			
	     			dropzonelistener.onDragZoneEntered(dz, item);
	     			dropzonestates.put(dz, 1);
	     			
	     		break;
	     		
	     		// in zone
	     		// on drop
	     		case 1:
	     			if (!in) {
	     				dropzonelistener.onDragZoneLeft(dz, item);
	     				dropzonestates.put(dz, 0);
	     				continue;
	     			}
	     			
	     			if (dropzonelistener != null && in && event.getAction() == MotionEvent.ACTION_UP) {
	     				dropzonelistener.onDropped(dz, item);
	     				dropzonestates.put(dz, 0);
	     				// Clearing the listener ends the drag for isDragging and stops the later
	     				// cancel check from firing too.
	     				dropzonelistener = null;
	     			}
	     		break;
	     			
	     	}
	     	
		}
		
		// A release outside every zone cancels the drag. With no zones registered both counts are
		// 0, so the first touch event cancels it.
		if (in_empty == dropzones.size()) {
			if (dropzonelistener != null) {
				dropzonelistener.onDragCancel(item);
				dropzonelistener = null;
			}
		}
	}
	
	/**
	 * Installed as the window callback for the drag, so the activity's own callback gets no events
	 * until ACTION_UP or ACTION_CANCEL puts it back.
	 */
	private Window.Callback callback = new Window.Callback() {
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {}
		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {}
		@Override
		public void onPanelClosed(int featureId, Menu menu) {}
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onActionModeStarted(ActionMode mode) {}
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)		
		public void onActionModeFinished(ActionMode mode) {}
		@Override
		public void onAttachedToWindow() {}
		@Override
		public void onContentChanged() {}
		@Override
		public void onDetachedFromWindow() { }
		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) { return false;	}
		@Override
		public View onCreatePanelView(int featureId) {	return null; }
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) { 	return false; }
		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {	return false;	}
		@Override
		public boolean onPreparePanel(int featureId, View view, Menu menu) { return false;	}
		@Override
		public boolean onSearchRequested() { return false; }
		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {	return false;	}
		@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {	return null; }
		@Override
		@Nullable
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {	return null; }
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) { return false; }		
		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) { return false; }
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Zones are checked before the popup moves, so a release is judged at the finger's
			// final raw position.
			checkDropZones(ev);
			
			// move event
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				popup.update((int) ev.getRawX() , (int) ev.getRawY() , -1 , -1 );
			
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// Centres the popup on the finger. Example: a 100×60 popup with the touch at
				// (500,400) moves to (450,370).
				float x  =  ev.getRawX() + -(popup.getWidth() / 2);
				float y = ev.getRawY() +  -(popup.getHeight() / 2);
				popup.update((int) x, (int) y , -1 , -1);
			}
			
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				popup.dismiss();
				// Gives touch handling back to the activity. ACTION_CANCEL also reports
				// onDragCancel if no drop or miss has already ended the drag.
				mActivity.getWindow().setCallback(callbackDefault);
				if (ev.getAction() == MotionEvent.ACTION_CANCEL && dropzonelistener != null) {
					dropzonelistener.onDragCancel(item);
					dropzonelistener = null;
				}
			}
			return false;
		}
		@Override
		public boolean dispatchTrackballEvent(MotionEvent ev) { return false; }
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent ev) {	return false; }
		@Override
		public boolean dispatchPopulateAccessibilityEvent( AccessibilityEvent event) {	return false; }
	}; 
	
	private Window.Callback callbackDefault;
	
	/**
	 * True from startDragging until a drop or cancel clears the listener.
	 */
	public boolean isDragging() {
		return dropzonelistener != null;
	}
	
	/**
	 * scale sets the on-screen size of the dragged image. The popup first appears at the source
	 * view's window position, and it follows the finger once ACTION_MOVE events arrive.
	 */
	public void startDragging(View v, Object item, DropZoneListener l, float scale) {
		dropzonelistener = l;
		this.item = item;
		
		ImageView iv = new ImageView(mActivity);
		final int w = (int) (v.getWidth() * scale);
		final int h = (int) (v.getHeight() * scale);
		iv.measure(w, h);
		
		// The snapshot is drawn at the view's full size and scaled down afterwards, so the corner
		// marks scale with it.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        
        v.draw(c);
        
        // Corner marks are 10% of the shorter side. A 200×80 view gets 8-pixel marks.
        float cornerscale = Math.min(v.getWidth() * 0.1f, v.getHeight() * 0.1f);
        
        c.drawLine(0, 0, cornerscale, 0, stroke_paint); 			// left  -
        c.drawLine(0, 0, 0, cornerscale, stroke_paint); 			// left  |
        
        c.drawLine(v.getWidth(), 0, v.getWidth() - cornerscale, 0, stroke_paint); 			// right -
        c.drawLine(v.getWidth() - 1, 0, v.getWidth() - 1, cornerscale, stroke_paint); 		// right |
        
        c.drawLine(v.getWidth() - 1, v.getHeight() - 1, v.getWidth() - cornerscale, v.getHeight() - 1, stroke_paint); // right -
        c.drawLine(v.getWidth() - 1, v.getHeight(), v.getWidth() - 1, v.getHeight() - cornerscale, stroke_paint); 	// right |
        
        c.drawLine(0, v.getHeight() - 1, cornerscale, v.getHeight() - 1, stroke_paint); 			// left -
        c.drawLine(0, v.getHeight(), 0, v.getHeight() - cornerscale, stroke_paint); 				// left |
        
        // Filtering is off, so scaling uses nearest-neighbour sampling.
        Bitmap b2 = Bitmap.createScaledBitmap(b, w, h, false);
        
		iv.setBackgroundDrawable(new BitmapDrawable(v.getResources(), b2));
		// Alpha 220 of 255 leaves the dragged image slightly see-through.
		iv.getBackground().setAlpha(220);
		popup = new PopupWindow(iv, w, h);
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		int[] location = new int[2];
		v.getLocationInWindow(location);
		
		popup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, location[0], location[1]);
		
		// The current callback has to be saved before it is replaced, because dispatchTouchEvent
		// restores this saved value at the end of the drag.
		callbackDefault = mActivity.getWindow().getCallback();
		
		mActivity.getWindow().setCallback(callback);	
		
	}
}
