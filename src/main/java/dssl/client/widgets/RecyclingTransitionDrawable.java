package dssl.client.widgets;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * The cross-fade RecyclingImageView shows between two images. Layer 0 (the old image) and layer 1
 * (the new one) carry their index as id, so the image being faded in can be found again, both to
 * start the next fade from it and to show it alone when the fade is stopped.
 */
public class RecyclingTransitionDrawable extends TransitionDrawable {

    public RecyclingTransitionDrawable(Drawable[] layers) {
        super(layers);
        for (int i = 0; i < layers.length; i++)
            setId(i, i);
    }
}
