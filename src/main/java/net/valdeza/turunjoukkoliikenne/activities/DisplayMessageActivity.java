/*
 * Shows a text message, either plain or with an animated check or X mark, then closes itself after
 * a timeout. onCreate reads the text, timeout, mark flag and status from intent extras. onStart
 * shows the message and schedules finish after the timeout. With a mark, a second finish is
 * scheduled once the mark animation ends.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Displays a message, optionally with an animated check mark for success or an X mark for failure,
 * and closes itself after a timeout.
 */
public class DisplayMessageActivity extends AppCompatActivity {
	
	private TextView mMessageBox = null;
	private TextView mCheckMark = null;
	
	private String mMessage = "";
	private boolean showCheckMark = false;
	private boolean isStatusOk = true;
	private Animation enterAnimation;
	private Animation fadeAnimation;
	/**
	 * Milliseconds before the activity closes; it stays 4000 when the "timeOut" extra is absent.
	 */
	private int mTimeOut = 4000;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrap(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_display_message);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
		
		LinearLayout appstartingLayout = (LinearLayout) findViewById(R.id.appstartingLayout);
		
		TextView headerTxtMessage = (TextView) findViewById(R.id.toolbar_title);
		headerTxtMessage.setText(R.string.app_name);
		
		mMessageBox = (TextView) findViewById(R.id.text);
		mCheckMark = (TextView) findViewById(R.id.checkMark);
		
		enterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
    	fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		// Kept hidden until onStart fills in the text.
		mMessageBox.setVisibility(View.GONE);
		 
		
		// getExtras() is null when the intent has no extras. The first call then throws, the
		// exception is caught, and all four fields keep their defaults.
		try {
			mMessage = getIntent().getExtras().getString("displayTxt", "");
			mTimeOut = getIntent().getExtras().getInt("timeOut", 4000);
			showCheckMark = getIntent().getExtras().getBoolean("checkMark", false);
			// A false "statusTxt" switches the check mark to a red X mark.
			isStatusOk = getIntent().getExtras().getBoolean("statusTxt", true);
		} catch (NullPointerException e) {
			// No extras: keep the defaults
		}
	} // onCreate()
	
	
	@Override
	public void onStart() {
		super.onStart();

		if (showCheckMark) {
			showAnimatedMessage(mTimeOut);
		} else {
			mMessageBox.setText(mMessage);
			mMessageBox.setVisibility(View.VISIBLE);
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		// Posted on every onStart, so each return to the activity schedules another finish after
		// mTimeOut.
		handler.postDelayed(() -> closeActivity(), mTimeOut);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Empty on purpose: back does nothing, so only the timers close the screen.
     */
    @Override
    public void onBackPressed() {

    }

	private void closeActivity() {
		finish();
	}
	
	private void showAnimatedMessage(int timeOut) {
		final int delayMillis = timeOut;
		mMessageBox.setText(mMessage);
		mMessageBox.setVisibility(View.VISIBLE);
		String mark = getString(R.string.Check_mark);
		
		
		if(!isStatusOk) {
			mark = getString(R.string.X_mark);
			mCheckMark.setTextColor(ContextCompat.getColor(this, R.color.red));
		} 
		mCheckMark.setText(mark);
		
		// Runs the move and fade animations together on the mark, with one shared interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(enterAnimation);
		set.addAnimation(fadeAnimation);

        set.setAnimationListener(new Animation.AnimationListener() {
			private void finishActivity() {
				finish();
			}
			@Override
			public void onAnimationStart(Animation arg0) {
				mCheckMark.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				Handler handler = new Handler(Looper.getMainLooper());
				// This timer starts only when the animation ends. With a 4000 ms timeout and a
				// 1000 ms animation, the onStart timer fires at 4000 ms and this one at 5000 ms.
				handler.postDelayed(() -> finishActivity(), delayMillis);
			}
        });
		mCheckMark.startAnimation(set);
	}
}
