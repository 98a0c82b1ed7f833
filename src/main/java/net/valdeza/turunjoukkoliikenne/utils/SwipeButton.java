/*
 * A seek bar used as a swipe-to-confirm control. Dragging the thumb past progress 95 reports a
 * swipe through the registered SwipeCallback and resets the bar to 0. A touch must start on the
 * thumb, and letting go early snaps the bar back to 0.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.util.SwipeCallback;

public class SwipeButton extends AppCompatSeekBar {
    private SwipeCallback swipeListener;
    private Drawable thumb;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnSeekBarChangeListener(new SwipeProgressListener());
        this.setProgress(0);
    }

    public void setSwipeButtonListener(SwipeCallback listener) {
        this.swipeListener = listener;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            // A press outside the thumb bounds returns false, so the rest of that gesture is not
            // delivered here. The thumb must have been set through setThumb before any touch.
            if (!thumb.getBounds().contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
        }
        super.onTouchEvent(event);
        // Returning true keeps move and up events coming for a gesture that was accepted.
        return true;
    }

    private void onSwipeComplete() {
        this.swipeListener.onSwiped();
    }

    private class SwipeProgressListener implements OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seek) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.setProgress(0);
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
            new StringBuilder().append("onProgressChanged. Progress is: ").append(progress).append("from user ").append(fromUser);
            // With a max of 100 this fires near the very end of the track. Resetting to 0 means
            // progress has to climb past 95 again before another call, and swipeListener must be
            // set by then.
            if (fromUser && progress > 95) {
                onSwipeComplete();
                setProgress(0);
            }
        }
    }
}
