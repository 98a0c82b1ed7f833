/*
 * Shows one image described by a JSON data node, with optional looping animations, a "security"
 * style that resizes it to a fixed square, and time-based show rules. bindContent is the entry
 * point: it applies the node's "animation" array through setAnimations, then picks a source by
 * "content-type": a drawable resource for "localfile", a Picasso download for "x-url", or the logo
 * cache for "x-consumergetfile"; any other type clears the image. The last bound node is kept in
 * contentData, which both the reload checks and evaluateRules read. onFinishInflate must run
 * first, since it finds the image view and records the original size that the security style later
 * restores.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import display.DisplayItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.util.MerchantLogoCache;

import androidx.core.util.Pair;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.TimeProvider;

public class DisplayImageLayout extends LinearLayout implements DisplayItem {

    private ImageView imageView;
    private int imageType = 2;
    private JSONObject contentData = null;
    /**
     * Set by hide() and show(); read by the placeholder method so a placeholder arriving while
     * hidden does not reveal the view.
     */
    private boolean hidden = true;
    /**
     * Layout width and height of the image view before any "security" resize, used to restore it.
     */
    private Pair<Integer, Integer> originalSize = null;
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the listener until the
     * load completes.
     */
    public Target picassoTarget = null;
    private JSONArray animations = null;
    /**
     * Every running animator, kept so a change of animations can end them.
     */
    private final ArrayList<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();

    public DisplayImageLayout(Context context) {
        super(context);
    }

    public DisplayImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * CycleInterpolator(1) runs one sine cycle per period, so the value swings from the start to
     * the end value, back, and as far past the start the other way. Example: with getX() of 0 and
     * a 200 px wide view, translationX swings between -100 and 100 every 5 seconds.
     */
    private void animateMove(View v) {
        ObjectAnimator o = ObjectAnimator.ofFloat(v, "translationX", getX(), v.getWidth() / 2.0f);
        o.setDuration(5000);
        o.setRepeatCount(ObjectAnimator.INFINITE);
        o.setInterpolator(new CycleInterpolator(1));
        o.start();
        animators.add(o);
    }

    /**
     * One full turn every 3 seconds at constant speed, repeating forever.
     */
    private void animateRotate(View v) {
        ObjectAnimator o = ObjectAnimator.ofFloat(v, "rotation", 0f, 90f, 180f, 270f, 360f);
        o.setDuration(3000);
        o.setRepeatCount(ObjectAnimator.INFINITE);
        o.setInterpolator(new LinearInterpolator());
        o.start();
        animators.add(o);
    }

    /**
     * Both axes follow the same sine cycle, so scale swings from 0.7 up to 0.9, down to 0.5 and
     * back every 2 seconds.
     */
    private void animateScale(View v) {
        ObjectAnimator oX = ObjectAnimator.ofFloat(v, "scaleX", 0.7f, 0.9f);
        ObjectAnimator oY = ObjectAnimator.ofFloat(v, "scaleY", 0.7f, 0.9f);
        oX.setDuration(2000);
        oY.setDuration(2000);
        oY.setRepeatCount(ObjectAnimator.INFINITE);
        oX.setRepeatCount(ObjectAnimator.INFINITE);
        oX.setInterpolator(new CycleInterpolator(1));
        oY.setInterpolator(new CycleInterpolator(1));
        oX.start();
        oY.start();
        animators.add(oX);
        animators.add(oY);
    }


    /**
     * When the system animator duration scale is not 1, for example 0 with animations turned off,
     * animators run at a changed speed or jump straight to their end, so the hidden static
     * ValueAnimator.setDurationScale is called by reflection to set it back to 1. Any failure is
     * only logged.
     */
    private void forceAnimatorScale() {
        if (Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0) != 1) {
            try {
                Class clazz = Class.forName("android.animation.ValueAnimator");
                java.lang.reflect.Method method = clazz.getMethod("setDurationScale", float.class);
                method.invoke(null, 1f);
            } catch (Exception ignore) {
                Log.e("DisplayImageLayout", "Exception in forcing the animations, ignored", ignore);
            }
        }
    }

    /**
     * A 1 ms animator from 1 to 1 on both scale axes of the image view returns its scale to 1.
     */
    private void animateReset(View v) {
        ObjectAnimator oX = ObjectAnimator.ofFloat(this.imageView, "scaleX", 1f, 1f);
        ObjectAnimator oY = ObjectAnimator.ofFloat(this.imageView, "scaleY", 1f, 1f);
        oX.setDuration(1);
        oY.setDuration(1);
        oX.setInterpolator(new CycleInterpolator(1));
        oY.setInterpolator(new CycleInterpolator(1));
        oX.start();
        oY.start();
        animators.add(oX);
        animators.add(oY);
    }

    @Override
    public void hide() {
        hidden = true;
        setVisibility(GONE);
        imageView.setVisibility(GONE);
    }

    @Override
    public void show() {
        hidden = false;
        setVisibility(VISIBLE);
        imageView.setVisibility(VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        return evaluateRules();
    }

    /**
     * An array equal to the current one leaves the animators as they are. A new array ends the
     * animators in the list and adds animators for each "move", "rotate" or "scale" name. Other
     * names are ignored, and repeated names start another animator each.
     */
    public synchronized void setAnimations(JSONArray animationsArray) {
        if (animationsArray != null) {
            if (animationsArray.equals(animations)) {
            } else { // changed
                // iterate through the list
                forceAnimatorScale();
                // Old animators are ended before the list is rebuilt so two sets never drive the
                // same property.
                for (ObjectAnimator o : animators) {
                    o.end();
                }
                animators.clear();
                imageView.clearAnimation();
                animations = animationsArray;
                for (int i=0; i<animationsArray.length(); i++) {
                    String animation = animationsArray.optString(i, "");
                    if (animation.equals("move")) {
                        animateMove(imageView);
                    }
                    if (animation.equals("rotate")) {
                        animateRotate(imageView);
                    }
                    if (animation.equals("scale")) {
                        animateScale(imageView);
                    }
                }
            }
        } else {
            // clear
            animateReset(imageView);
            // The reset animators were added to the list first, so they are ended and cancelled
            // together with the running ones before the list is emptied.
            for (ObjectAnimator o : animators) {
                o.reverse();
                o.end();
                o.cancel();
            }
            animators.clear();
            animations = null;
            imageView.clearAnimation();
            imageView.setAnimation(null);
        }
    }

    public View getCurrentTarget() {
        return imageView;
    }

    public int getCurrentType() {
        return 2;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public void clearImage() {
        imageView.setImageBitmap(null);
        contentData = null;
        animations = null;
        imageView.clearAnimation();
        imageView.setAnimation(null);
    }

    public Drawable getDrawableByName(String icon_name) {
        // getIdentifier returns 0 when no drawable has that name, which makes this return null.
        int icon_id = getContext().getResources().getIdentifier(icon_name, "drawable", getContext().getPackageName());
        Drawable drawable;
        if (icon_id > 0) {
            drawable = ContextCompat.getDrawable(getContext(), icon_id);
            return drawable;
        } else {
            return null;
        }
    }

    /**
     * Applies the style at once, then shows the placeholder while loading and the bitmap when
     * loaded, calling the callback only after success. A failed load leaves the placeholder in
     * place.
     */
    public void loadFromUrl(final DisplayImageLayout layout, String imageUrl, final String style, final MerchantLogoCache.LogoLoadedCallback callback) {
        layout.applyStyle(style);

        layout.picassoTarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                layout.setPlaceHolderImageFromAssets();

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                // Loaded bitmap from URI/File/Asset/Resource into target
                new StringBuilder().append("Picasso - onBitmapLoaded from ").append(from);

                layout.setImage(bitmap, style);

                if (callback != null) {
                    callback.onLoaded();
                }
            }
        };
        new StringBuilder().append("Picasso - start downloading ").append(imageUrl);
        Picasso picasso = Picasso.get();
        // into() with a Target delivers the bitmap to onBitmapLoaded rather than into a view.
        picasso.load(imageUrl).into(layout.picassoTarget);

    }


    public void bindContent(JSONObject dataNode, MerchantLogoCache logoCache, MerchantLogoCache.LogoLoadedCallback callback) {
        // A null node clears the image, the stored node and the animation record, but leaves the
        // animators running.
        if (dataNode == null) {
            clearImage();
            return;
        }
        String contentType = dataNode.optString("content-type");
        boolean changed = true;

        // animations
        JSONArray animationsArray = dataNode.optJSONArray("animation");
        // Animations are applied on every call, even when the node is unchanged.
        setAnimations(animationsArray);

        try {
            String style = dataNode.optString("style");
            // Identity check on the node object: the same x-url node only re-applies its style
            // without a new download, while other unchanged types go on with changed set to false.
            if (contentData == dataNode) {
                if (contentType.equals("x-url")) {
                    applyStyle(style);
                    return;
                }
                changed = false;
            }
            contentData = dataNode;
            String refresh = dataNode.optString("refresh");
            long refreshTimestamp = refresh != null ? TimeProvider.getInstance().parseTime(refresh) : 604800000L;
            if (contentType.equals("localfile")) {
                // getting image from resources/drawables
                Drawable drawable = getDrawableByName(dataNode.optString("value"));
                // An unknown name gives a null drawable, which clears the image.
                imageView.setImageDrawable(drawable);
            } else if (contentType.equals("x-url")) {
                String url = dataNode.optString("value");
                loadFromUrl(this, url, style,callback);
                // Returns early because loadFromUrl has already applied the style.
                return;
            } else if (contentType.equals("x-consumergetfile")) {
                String imageAssetName = dataNode.optString("value");

                // unchanged data is reloaded only after its refresh time; no cache, no load
                if (TimeProvider.getInstance().getCurrentTime() < refreshTimestamp && !changed || logoCache == null) {
                    return;
                }
                // The cache may return null, and setImage ignores a null bitmap, so the previous
                // image stays.
                Bitmap logo = logoCache.loadLogo(imageAssetName, getImageView(), refreshTimestamp, callback);
                setImage(logo, style);
            } else {
                clearImage();
                return;
            }
            applyStyle(style);

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Reads the "show" object of the last bound node: an empty or missing "initial" keeps the
     * default true, and each past "toggle_at" time flips the result. Example: no "initial" and
     * three past times gives false.
     */
    public boolean evaluateRules() {
        JSONObject show = contentData != null ? contentData.optJSONObject("show") : null;
        boolean status = true;
        if (show == null) {
            return true; // "valid" by default
        }
        String initialString = show.optString("initial");
        JSONArray timestanps = show.optJSONArray("toggle_at");
        if (initialString != null && initialString.length() > 0) {
            status = Boolean.valueOf(initialString);
        }
        if (timestanps != null) {
            long currentTime = TimeProvider.getInstance().getCurrentTime();
            for (int i = 0; i < timestanps.length(); i++) {
                String timestamp = timestanps.optString(i);
                if (timestamp != null) {
                    long ts = TimeProvider.getInstance().parseTime(timestamp);
                    if (ts < currentTime) {
                        status = !status;
                    }
                }
            }
        }
        return status;
    }

    public void applyStyle(String style) {
        boolean pixelize = false;

       // Resets the image view to visible on every call, whatever the hidden flag says.
       imageView.setVisibility(VISIBLE);

        if (style != null && style.equals("security")) {
            pixelize = true;
            LayoutParams currentParams = (LayoutParams) imageView.getLayoutParams();
            // Records the size only once, so repeated security calls keep the true original.
            if (originalSize == null) {
                originalSize = new Pair<>(currentParams.width, currentParams.height);
            }
            currentParams.width = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
            currentParams.height = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
            imageView.setLayoutParams(currentParams);
        }

        // Any other style, including null or empty, restores the recorded size.
        if (pixelize == false && originalSize != null) {
            // restore original size
            LayoutParams currentParams = (LayoutParams) imageView.getLayoutParams();
            // layout params may not be set yet
            if (currentParams != null) {
                currentParams.width = originalSize.first;
                currentParams.height = originalSize.second;
                imageView.setLayoutParams(currentParams);
            }

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.imageView = (ImageView)findViewById(R.id.image);

        // Reads the size from the inflated layout params, before any style can change them.
        LayoutParams currentParams = (LayoutParams) imageView.getLayoutParams();
        if (originalSize == null) {
            originalSize = new Pair<>(currentParams.width, currentParams.height);
        }
    }


    @Override
    public void setDisplayField(JSONObject displayField) {

    }

    public void setImage(Bitmap bitmap, String style) {
        imageType = 2;
        // Forgets the stored animation array, so the next setAnimations call rebuilds the
        // animators even for the same array.
        animations = null;
        // Apart from that, a null bitmap changes nothing, neither image nor size.
        if (bitmap != null) {
            boolean pixelize = false;
            try {
                if (style != null && style.equals("security")) {
                    pixelize = true;
                    LayoutParams currentParams = (LayoutParams) imageView.getLayoutParams();
                    currentParams.width = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
                    currentParams.height = getResources().getDimensionPixelOffset(R.dimen.qr_code_image_size);
                    imageView.setLayoutParams(currentParams);
                }
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e("DisplayImageLayout", "Exception when setting image", e);
            }
            // The restore sits outside the try so it runs even if setting the bitmap threw.
            if (pixelize == false && originalSize != null) {
                // restore original size
                LayoutParams currentParams = (LayoutParams) imageView.getLayoutParams();
                // layout params may not be set yet
                if (currentParams != null) {
                    currentParams.width = originalSize.first;
                    currentParams.height = originalSize.second;
                    imageView.setLayoutParams(currentParams);
                }

            }
        }
    }

    public void setPlaceHolderImageFromAssets() {
        imageView.setImageResource(R.drawable.productplaceholder);
        // imageType is set only to 2 in this class, so only the hidden flag decides whether the
        // view is shown.
        if (imageType == 2) {
            if (!hidden)
                imageView.setVisibility(VISIBLE);
        }
    }
}
