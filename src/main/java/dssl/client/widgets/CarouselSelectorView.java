/*
 * Shows one child view at a time in a ViewFlipper inflated from carousel_selector, stepping
 * through the children with back and forward arrows or horizontal swipes. addView sends children
 * added after inflation into the flipper, and the arrows are hidden while there are fewer than
 * two. Every selection change reports the index held before the change to the listener, and the
 * last step direction is kept for repeatFlip.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import dssl.client.R;

public class CarouselSelectorView extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	private ImageView         arrowBack 			= null;
	private ImageView         arrowForward 		= null;
	private ViewFlipper       flipper			= null;
	private OnSelectedIndexChangeListener		onSelectedIndexChangeListener	= null;
	/**
	 * Stays NO_FLIP until showNext or showPrevious actually flips; setSelectedIndex does not
	 * change it.
	 */
	private Flip 			  last_flip			= Flip.NO_FLIP;
	
	private float 			  fromPosition;
	
	private Context           mContext;
	
	private enum Flip			 { NO_FLIP, FLIP_FORWARD, FLIP_BACK };
	
	public CarouselSelectorView(Context context)
    {
		this(context, null);
    }

    public CarouselSelectorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CarouselSelectorView(Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
        initializeView();
    }
    
    
    private void initializeView()
    {
    	// In the layout editor nothing is inflated, so flipper stays null and the accessors return
    	// -1, 0 or null.
    	if (isInEditMode()) return;
    	
    	LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// Inflating with this as root returns this view. flipper is still null meanwhile, so the
    	// layout's own children go through to LinearLayout, and children added later land in the
    	// flipper.
    	CarouselSelectorView view = (CarouselSelectorView)inflater.inflate(R.layout.carousel_selector, this);
    	
    	arrowBack    = (ImageView)view.findViewById(R.id.carousel_selector_back);
    	arrowBack.setOnClickListener(this);
    	
    	arrowForward = (ImageView)view.findViewById(R.id.carousel_selector_forward);
    	arrowForward.setOnClickListener(this);
    	
    	flipper = (ViewFlipper)view.findViewById(R.id.carousel_selector_flipper);
    	
    	setArrowsVisibility();
    	
    	setOnTouchListener(this);
    }
    
    private void setArrowsVisibility()
    {
    	// INVISIBLE keeps the arrows' space, so the flipper does not shift when they hide.
    	int visibility = (flipper != null && flipper.getChildCount() < 2 ? View.INVISIBLE : View.VISIBLE);
    	if ( arrowForward != null ) arrowForward.setVisibility(visibility);
    	if ( arrowBack	  != null ) arrowBack.setVisibility(visibility);
    }
    
	public void showNext()
	{
    	if( itemsCount() < 2 ) return;
		
    	// Read before flipping because the listener gets the old index. ViewFlipper wraps, so with
    	// three children at index 2 the display moves to 0 and the listener receives 2.
    	int current_index = selectedIndex();
    	
    	flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_next_in));
    	flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_next_out));
   		flipper.showNext();
   		last_flip = Flip.FLIP_FORWARD;
   		
   		if(onSelectedIndexChangeListener != null) onSelectedIndexChangeListener.onSelectedIndexChange(this, current_index);
	}

    public void showPrevious()
    {
    	if( itemsCount() < 2 ) return;

    	int current_index = selectedIndex();
    	
    	flipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_prev_in));
    	// Mirror of showNext; from index 0 the flipper wraps to the last child.
    	flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.go_prev_out));    	flipper.showPrevious();
    	last_flip = Flip.FLIP_BACK;
    	
   		if(onSelectedIndexChangeListener != null) onSelectedIndexChangeListener.onSelectedIndexChange(this, current_index);
    }
    
    public void repeatFlip()
    {
    	switch( last_flip )
    	{
    	case FLIP_FORWARD : showNext();     break;
    	case FLIP_BACK 	  : showPrevious(); break;
    	default : break;
    	}
    }

    public int selectedIndex()
    {
    	if (flipper == null) return -1;
    	
        return flipper.getDisplayedChild();
    }

    public void setSelectedIndex(int index)
    {
    	if (flipper == null) return;
    	
        // Any index at or past the count becomes 0 and any negative one becomes the last, so with
        // four children 4 and 9 both give 0 and -1 gives 3.
        if (index >= itemsCount())
        {
            index = 0;
        }
        else
        if (index < 0)
        {
            index = itemsCount() -1;
        }
        
        int current_index = selectedIndex();
        if(current_index == index) return;

        flipper.setDisplayedChild(index);
        
   		if(onSelectedIndexChangeListener != null) onSelectedIndexChangeListener.onSelectedIndexChange(this, current_index);

    }

    public @Nullable View selectedItem()
    {
    	if (flipper == null) return null;
    	
        return flipper.getCurrentView();
    }
    
    public @Nullable View findItemById(@IdRes int resid)
    {
    	if (flipper == null) return null;
    	
        return flipper.findViewById(resid);
    }

    public int itemsCount()
    {
    	if (flipper == null) return 0;
    	
        return flipper.getChildCount();
    }

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params)
	{
		if( flipper == null )
		{
			super.addView(child, index, params);
		}
		else
		{
			flipper.addView(child, index, params);
			// Arrows are rechecked because the page count just changed.
			setArrowsVisibility();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (!isEnabled()) return;
		
		if      ( v == arrowBack    ) showPrevious();
		else if ( v == arrowForward ) showNext();
	}
	
	public interface  OnSelectedIndexChangeListener
	{
		void onSelectedIndexChange(View v, int old_value);
	}

	public void setOnSelectedIndexChangeListener(OnSelectedIndexChangeListener
			onSelectedIndexChangeListener)
	{
		this.onSelectedIndexChangeListener = onSelectedIndexChangeListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true consumes the gesture so ACTION_UP follows ACTION_DOWN here; with fewer
		// than two items, touches are swallowed with no effect.
		if( itemsCount() < 2 ) return true;
		
		switch (event.getAction()) {
		
			case MotionEvent.ACTION_DOWN:
					fromPosition = event.getX();
				break;
				
			case MotionEvent.ACTION_UP:
					float toPosition = event.getX();
					// Moving left (start x greater than end x) shows the next item and moving
					// right shows the previous one; equal positions, as in a tap, change nothing.
					if (fromPosition > toPosition) {showNext();}
					else
					if (fromPosition < toPosition) {showPrevious();}
				break;
				
			default:
				break;
		}
		
		return true;
	}
}
