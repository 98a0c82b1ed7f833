/*
 * Wraps a LinearLayout inflated from XML, caching its pickUpTime TextView once inflation ends so
 * callers can set its text.
 */
package net.valdeza.turunjoukkoliikenne.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valdeza.turunjoukkoliikenne.R;

public class PickUpTimeLayout extends LinearLayout {

    private TextView pickUpTimeView;

    public PickUpTimeLayout(Context context) {
        super(context);
    }

    public PickUpTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickUpTimeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Valid only after onFinishInflate has set pickUpTimeView; calling it earlier throws a
     * NullPointerException.
     */
    public void setPickUpTime(String pickUpTime) {
        pickUpTimeView.setText(pickUpTime);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pickUpTimeView = findViewById(R.id.pickUpTime);
    }
}
