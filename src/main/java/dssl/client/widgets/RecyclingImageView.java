/*
 * Shows thumbnails, crossfades between images and keeps RecyclingBitmapDrawable counters in step
 * with what is on screen. setImageDrawable wraps the current and new image in a
 * RecyclingTransitionDrawable and starts a crossfade; stopTransitionDrawable collapses it to the
 * newer image and reports which drawables are shown and hidden. notifyDrawable, notifyLockDrawable
 * and detachDrawable walk LayerDrawable layers recursively, so bitmaps inside a transition are
 * updated too, with this view's hashCode as the owner id. onMeasure can force a fixed aspect
 * ratio, and each instance is counted in MainActivity.thumbnails from construction to finalize.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import dssl.client.MainActivity;
import dssl.client.R;

/**
 * ImageView, который уведомляет показываемые рисунки о своем отображении
 * и плавно сменяет изображения
 */

public class RecyclingImageView extends AppCompatImageView {
	
	/**
	 * Size from the last ratio-based measure; it is reused when there is no drawable so the view
	 * keeps its size between images, and both start at 0.
	 */
	private int last_width;
	private int last_height;
	
	private Paint debug_paint = new Paint();
	/**
	 * Only a default; the constructor replaces it with the thumbnail_transition_anim_duration
	 * resource.
	 */
	private int transition_duration = 300; 	// Миллисекунды
	
	/**
	 * Width over height, used when keep_ratio is set; values below 0.0001 turn ratio sizing off.
	 */
	private float ratio = 0;				// Это значение задает соотношение сторон данного изображения
	private boolean useDrawableRatio = false;
	private boolean keep_ratio;
	/**
	 * Set by setImageBitmap and cleared by setImage, so a plain bitmap is measured the standard
	 * way.
	 */
	private boolean dontScaleThisTime = false;
	
	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Layout previews in an editor leave the shared counter alone.
		if (!isInEditMode())
			MainActivity.thumbnails.recycledImageViewCount++;
		
		transition_duration = getResources().getInteger(R.integer.thumbnail_transition_anim_duration);
		
		debug_paint.setColor(Color.BLUE);
		
		setScaleType(ScaleType.FIT_XY);
	}

	public RecyclingImageView(Context context) {
		this(context, null);
	}
	
	public void setCustomAspectRatio(float new_ratio) {
		ratio = new_ratio;
	}
	
	public void setKeepAspectRatio(boolean value) {
		keep_ratio = value;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Standard measuring is used unless a ratio is kept, set, not taken from the drawable and
		// not for a plain bitmap; the scale type still follows keep_ratio.
		if (!keep_ratio || ratio < 0.0001 || useDrawableRatio || dontScaleThisTime) {
			setScaleType(keep_ratio ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable == null) {
			setMeasuredDimension(last_width, last_height);
			
			return;
		}
		
		setScaleType(ScaleType.FIT_XY);
		
		int unwindedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int unwindedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int drawable_height = drawable.getIntrinsicHeight();
		int drawable_width = drawable.getIntrinsicWidth();
		
		// A landscape or square drawable fills the width and derives the height, e.g. ratio 16/9
		// and width 320 give 180; a portrait one fills the height and sets width = height / ratio,
		// e.g. 480 / 1.78 gives about 270.
		if (drawable_width >= drawable_height) {
			last_width = unwindedWidth;
			int calculatedHeight = (int) (unwindedWidth / ratio);
			last_height = calculatedHeight;
			
			setMeasuredDimension(unwindedWidth, calculatedHeight);
		} else {
			last_height = unwindedHeight;
			
			int calculatedWidth = (int) (unwindedHeight / ratio);
			last_width = calculatedWidth;
			setMeasuredDimension(calculatedWidth, unwindedHeight);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		Drawable drawable = getDrawable();

		// Reports the still-held drawable as hidden so its display counter is released for this
		// view.
		if (drawable != null)
			notifyDrawable(drawable, this, false, imageViewName("finalize"));
		
		MainActivity.thumbnails.recycledImageViewCount--;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// The drawable is marked detached and the view cleared first; the saved reference is
			// then reported hidden, since getDrawable returns null after setImage(null).
			detachDrawable(drawable);

			setImage(null);
			
			notifyDrawable(drawable, this, false, imageViewName("onDetachedFromWindow"));
		}
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		dontScaleThisTime = true;
		super.setImageBitmap(bitmap);
	}
	
	public void setImage(Drawable newDrawable) {
		dontScaleThisTime = false;
		setImageDrawable(newDrawable);
	}
	
	@Override
	public void setImageDrawable(Drawable new_drawable) {
		if (new_drawable == null) {
			super.setImageDrawable(null);
			return;
		}
		
		// Смотрим в себя
		Drawable currentDrawable = getDrawable();
		
		// Если вокруг пусто
		if (currentDrawable == null) {
			// Просто показываем изображение
			super.setImageDrawable(new_drawable);
			return;
		}
		
		// An equal hash code counts as the same image, so no crossfade is restarted.
		if (new_drawable.hashCode() == currentDrawable.hashCode()) {
			return;
		}
		
		// Пробуем анимировать появление нового изображения
		Drawable[] list = {
				currentDrawable,
				new_drawable
		};
		
		
		// During a crossfade, its layer with id 1 becomes the start image instead of the whole
		// transition, so transitions are not wrapped inside each other; with no such layer the new
		// image is shown without animation.
		if (currentDrawable instanceof TransitionDrawable) {
			// Оставляет в старом самое интересное.
			TransitionDrawable oldDrawable = (TransitionDrawable)currentDrawable;
			
			Drawable lastDrawable = oldDrawable.findDrawableByLayerId(1);
			
			// Ну а если все же ничего не нашли, то покатили дальше
			if (lastDrawable == null) {
				super.setImageDrawable(new_drawable);
				return;
			}
			
			list[0] = lastDrawable;
		}
		
		try {
			TransitionDrawable transitionDrawable = new RecyclingTransitionDrawable(list);
			
			// Bounds match the view's current size before the transition is installed.
			final Rect bnd = new Rect(0, 0, getWidth(), getHeight());

			transitionDrawable.setBounds(bnd);

			super.setImageDrawable(transitionDrawable);
			// FIT_CENTER only when keep_ratio and useDrawableRatio are both set, keeping the
			// drawable's proportions; otherwise the crossfade is stretched to fill.
			setScaleType(keep_ratio && useDrawableRatio ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
			
			transitionDrawable.startTransition(transition_duration);
			
		} catch (StackOverflowError e) {
			e.printStackTrace();
		}		
	}
	
	public void stopTransitionDrawable() {
		Drawable drawable = getDrawable();
		
		Drawable frame = null;
		
		// Index 1 holds the newer image, since setImageDrawable puts new_drawable second; any
		// other drawable leaves frame null, which clears the view.
		if (drawable instanceof RecyclingTransitionDrawable) {
			frame = ((RecyclingTransitionDrawable)drawable).getDrawable(1);
		}
		
		// The frame is reported shown before it is installed, and the replaced drawable, including
		// any layers, is reported hidden afterwards.
		notifyDrawable(frame, this, true, imageViewName("stopTransitionDrawable") + drawableFromTo(drawable, frame));
		super.setImageDrawable(frame);
		notifyDrawable(drawable, this, false, imageViewName("stopTransitionDrawable") + drawableFromTo(drawable, frame));
	}

	private String imageViewName(String funcName) {
		// Builds tag strings from hash codes; they are passed along to the drawables' counter
		// methods.
		return "ImageView<" + hashCode() + ">." + funcName;
	}
	
	private static String drawableName(Drawable drawable) {
		return "" + (drawable != null ? drawable.hashCode() : "null") + "";
	}
	
	private static String drawableFromTo(Drawable from, Drawable to) {
		return " from " + drawableName(from) + " to " + drawableName(to);
	}
	
	/**
	 * Recurses through LayerDrawable layers, transitions included, so every nested
	 * RecyclingBitmapDrawable gets the lock change; other drawable types are ignored.
	 */
	private static void notifyLockDrawable(Drawable drawable, boolean lock, String tag) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable)drawable).setIsLocked(lock, tag);
			
		} else if (drawable instanceof LayerDrawable) {
			// Отрабатываем на слоях изображения
			final LayerDrawable layerDrawable = (LayerDrawable)drawable;
			final int N = layerDrawable.getNumberOfLayers();
			
			for (int i = 0; i < N; i++) {
				notifyLockDrawable(layerDrawable.getDrawable(i), lock, tag);
			}
		}
	}
	
	public void lockDrawable(Drawable drawable, String tag) {
		notifyLockDrawable(drawable, true, tag);
	}
	
	public void unlockDrawable(Drawable drawable, String tag) {
		notifyLockDrawable(drawable, false, tag);
	}
	
	/**
	 * Этот метод уведомляет все рисунки, которые показываются на вьюхе.
	 * @param drawable
	 * @param imageView
	 * @param displayed
	 */
	private static void notifyDrawable(Drawable drawable, RecyclingImageView imageView, boolean displayed, String tag) {
		// The owner id is this view's hashCode, letting the drawable track which views show it;
		// each layer's tag gains a " layer[i]" suffix.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable)drawable).setIsDisplayed(imageView.hashCode(), displayed, tag);
			
		} else if (drawable instanceof LayerDrawable) {
			// Отрабатываем на слоях изображения
			final LayerDrawable layerDrawable = (LayerDrawable)drawable;
			final int N = layerDrawable.getNumberOfLayers();
			
			for (int i = 0; i < N; i++) {
				String tag_layer = tag + " layer[" + i + "]";
				
				notifyDrawable(layerDrawable.getDrawable(i), imageView, displayed, tag_layer);
			}
		}
	}

	private static void detachDrawable(Drawable drawable) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable)drawable).setAsDetached();

		} else if (drawable instanceof LayerDrawable) {
			final LayerDrawable layerDrawable = (LayerDrawable)drawable;
			final int N = layerDrawable.getNumberOfLayers();
			
			for (int i = 0; i < N; i++) {
				detachDrawable(layerDrawable.getDrawable(i));
			}
		}
	}
	
	/**
	 * Takes effect at the next measure or image change; while set, onMeasure uses its standard
	 * path.
	 */
	public void setUseDrawableRatio(boolean useDrawableRatio) {
		this.useDrawableRatio = useDrawableRatio;
	}
}
