package dssl.client.widgets;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * An ImageView that can play an animated GIF resource (decoded by Glide) and stop it again.
 */
public class GifImageView extends AppCompatImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the GIF resource and plays it in a loop. */
    public void setGif(int gifResId) {
        Glide.with(this).asGif().load(gifResId).into(this);
    }

    public boolean isAnimating() {
        Drawable drawable = getDrawable();
        return drawable instanceof Animatable && ((Animatable) drawable).isRunning();
    }

    public void stopAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).stop();
    }
}
