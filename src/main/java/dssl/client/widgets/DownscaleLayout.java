/*
 * Sizes a LinearLayout by swapping one or both incoming measure specs for an EXACTLY spec, built
 * from a reference length times a downscale factor. onMeasure uses edge_to to choose which spec to
 * replace. downscaleFrom uses edge_from to take the reference length from this layout's own specs
 * or from the display, and downscale applies the factor and the pixel bounds. When square is set,
 * the new spec is copied to the other dimension. setDownscaleFactor changes the factor and asks
 * for a new layout pass.
 */
package dssl.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import dssl.client.R;

public class DownscaleLayout extends LinearLayout {
	
	/**
	 * Values of edge_to, which pick the dimension whose spec is replaced.
	 */
	private final static int  	EDGE_TO_SMALL = 0,
						 		EDGE_TO_LARGE = 1,
						 		EDGE_TO_WIDTH = 2,
						 		EDGE_TO_HEIGHT= 3;
	
	/**
	 * Values of edge_from: 0 to 3 take the length from this layout's incoming spec sizes, and 4 to
	 * 7 take it from the display size in pixels.
	 */
	private final static int  	EDGE_FROM_LAYOUT_SMALL = 0,
						 		EDGE_FROM_LAYOUT_LARGE = 1,
						 		EDGE_FROM_LAYOUT_WIDTH = 2,
						 		EDGE_FROM_LAYOUT_HEIGHT = 3,
						 		EDGE_FROM_DISPLAY_SMALL = 4,
						 		EDGE_FROM_DISPLAY_LARGE = 5,
						 		EDGE_FROM_DISPLAY_WIDTH = 6,
						 		EDGE_FROM_DISPLAY_HEIGHT = 7;
	
	private int edge_to = EDGE_TO_SMALL;
	private int edge_from = EDGE_FROM_LAYOUT_SMALL;
	/**
	 * A bound of zero or less turns that clamp off in downscale.
	 */
	private int edge_scale_min = 0;
	private int edge_scale_max = 0;
	private float  downscale = 1;
	/**
	 * When true, the replaced spec is also used for the other dimension, so the layout comes out
	 * square.
	 */
	private boolean square = true;	
	
	public DownscaleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DownscaleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		// The integer arguments are positions within the DownscaleLayout styleable array, and each
		// default matches the field's initializer.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownscaleLayout, 0, 0);
			edge_to = a.getInteger(4, EDGE_TO_SMALL);
			edge_from = a.getInteger(0, EDGE_FROM_LAYOUT_SMALL);
			edge_scale_min = a.getDimensionPixelSize(3, 0);
			edge_scale_max = a.getDimensionPixelSize(2, 0);
			downscale = a.getFloat(1, 1.0f);
			square = a.getBoolean(5, true);
		a.recycle();
	}

	/**
	 * Built from code, the layout keeps the field defaults: the smaller edge of itself, factor 1,
	 * no bounds, square.
	 */
	public DownscaleLayout(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the sizes are read and the spec modes are ignored, so a spec of size 0 gives a
		// reference length of 0 unless edge_scale_min raises it.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		
		switch (edge_to) {
			case EDGE_TO_SMALL:
				// When width equals height, the height branch runs. Example: width 400, height
				// 600, factor 0.5 and the layout's smaller edge give an exact width of 200, and
				// with square the height is 200 too.
				if (width < height) {
					widthMeasureSpec = downscaleFrom(width, height);
					if (square)
						heightMeasureSpec  = widthMeasureSpec;
				} else {
					heightMeasureSpec = downscaleFrom(width, height);
					if (square)
						widthMeasureSpec  = heightMeasureSpec;
				}
			break;
			
			case EDGE_TO_LARGE:
				// A tie also falls to the height branch here.
				if (width > height) {
					widthMeasureSpec = downscaleFrom(width, height);
					if (square)
						heightMeasureSpec  = widthMeasureSpec;
				} else {
					heightMeasureSpec = downscaleFrom(width, height);
					if (square)
						widthMeasureSpec  = heightMeasureSpec;
				}
			break;
			case EDGE_TO_WIDTH:
				widthMeasureSpec = downscaleFrom(width, height);
				if (square)
					heightMeasureSpec  = widthMeasureSpec;
			break;			
			case EDGE_TO_HEIGHT:
				heightMeasureSpec = downscaleFrom(width, height);
				if (square)
					widthMeasureSpec  = heightMeasureSpec;
			break;									
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setDownscaleFactor(float downscale) {
		this.downscale = downscale;
		requestLayout();
	}
	
	/**
	 * Returns a finished measure spec, not a size. An edge_from value outside 0 to 7 leaves the
	 * reference at 0.
	 */
	private int downscaleFrom(final int width, final int height) {
		int coordinate_from = 0;
		
		switch (edge_from) {
			case EDGE_FROM_LAYOUT_SMALL:
				coordinate_from = Math.min(width, height);
			break;
			
			case EDGE_FROM_LAYOUT_LARGE:
				coordinate_from = Math.max(width, height);
			break;
			
			case EDGE_FROM_LAYOUT_WIDTH:
				coordinate_from = width;
			break;
			
			case EDGE_FROM_LAYOUT_HEIGHT:
				coordinate_from = height;
			break;			
			
			case EDGE_FROM_DISPLAY_SMALL:
				coordinate_from = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			break;
			
			case EDGE_FROM_DISPLAY_LARGE:
				coordinate_from = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			break;
			
			case EDGE_FROM_DISPLAY_WIDTH:
				coordinate_from = getResources().getDisplayMetrics().widthPixels;
			break;
			
			case EDGE_FROM_DISPLAY_HEIGHT:
				coordinate_from = getResources().getDisplayMetrics().heightPixels;
			break;			
			
		}
		
		return downscale(coordinate_from);
	}

	private int downscale(int in) {
		// The cast truncates, so 333 × 0.5 gives 166. The minimum is applied after the maximum, so
		// with max 150 and min 200 the result is 200.
		int out =  (int) (in * downscale);
		
		// sanity check
		if (edge_scale_max > 0)
			out = Math.min(out, edge_scale_max);
		
		out = MeasureSpec.makeMeasureSpec(edge_scale_min > 0 ? Math.max(out, edge_scale_min) : out , MeasureSpec.EXACTLY);
		return out;
	}	
	
}
