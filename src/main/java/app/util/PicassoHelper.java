/*
 * Sets up a shared Picasso instance and loads drawable resources, looked up by name, into an
 * ImageView through a Target that retries once without caching on failure. When dark mode is on,
 * nothing is loaded and load returns null.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.NetworkPolicy;

public class PicassoHelper {

    // set up the Picasso singleton
    public static void init(Context context) {
        try
        {
            // setSingletonInstance throws IllegalStateException if a singleton already exists, so
            // repeated init calls keep the first instance.
            Picasso picasso = new Picasso.Builder(context).build();
            Picasso.setSingletonInstance(picasso);
        }
        catch(IllegalStateException e)
        {
            // The Picasso singleton was previously initialized, nothing more to do here
        }
    }

    public static Target load(Context context, ImageView view, String resourceName, NetworkPolicy policy) {
        return loadInternal(context, view, resourceName, policy, false);
    }

    private static Target loadInternal(Context context, ImageView view, String resourceName,
                                   NetworkPolicy memCachePolicy, boolean isRetryAfterFailure) {
        if (DarkModeConfig.isEnabled() ) {
            return null;
        }
        if(view != null) {
            // Picasso keeps only a weak reference to a Target, so it is also stored as the view's
            // tag to stay reachable until the load ends.
            Target defaultImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    view.setImageBitmap(bitmap);
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // retry once with NO_CACHE
                    if (!isRetryAfterFailure) {
                        // The retry passes true, so a second failure does not retry again; its new
                        // Target replaces the first one as the view's tag.
                        loadInternal(context, view, resourceName, NetworkPolicy.NO_CACHE, true);
                    }
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
            };
            int id = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name; then nothing is loaded, but the Target
            // is still returned.
            if (id > 0) {
                view.setTag(defaultImageTarget);
                Picasso.get().load(id).networkPolicy(memCachePolicy).noFade().into(defaultImageTarget);
            }
            return defaultImageTarget;
        }
        return null;
    }

}
