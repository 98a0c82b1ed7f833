package rpc;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

/**
 * An LruCache of Drawables keyed by any object, built with a size argument of 0.
 */
public final class DrawableEntry extends LruCache<Object, Drawable> {
    protected DrawableEntry() {
        super(0);
    }
}
