package rpc;

import android.graphics.drawable.Drawable;

import collection.SizedCache;

/**
 * A SizedCache of Drawables keyed by any object, built with a size argument of 0.
 */
public final class DrawableEntry extends SizedCache<Object, Drawable> {
    protected DrawableEntry() {
        super(0);
    }
}
