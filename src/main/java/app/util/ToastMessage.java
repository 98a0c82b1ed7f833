/*
 * Shows toasts at the top of the screen on the main thread, one at a time. A static toasting flag
 * makes new requests return early while a toast is considered visible. A delayed post to the main
 * looper clears the flag after about the toast's duration.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class ToastMessage {

	private static ToastMessage instance = null;
	private static boolean toasting = false;
	
	protected ToastMessage() {
	}
	
	public synchronized static ToastMessage getInstance() {
		if (instance == null) {
			instance = new ToastMessage();
		}
		return instance;
	}
	
	private void showToast(final Context context, final String message, int toast_time) {
		ToastMessage.toasting = true;
		Toast toast = Toast.makeText(context, message, toast_time);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		
		//schedule removing toasting flag
		if (toast_time == Toast.LENGTH_LONG) {
			// The delays of 3500 and 2000 ms match the long and short toast durations, so the flag
			// clears about when the toast disappears.
			scheduleReset(3500);
		}
		if (toast_time == Toast.LENGTH_SHORT) {
			scheduleReset(2000);
		}		
	}
	
	private static void resetToasting() {
		ToastMessage.toasting = false;
	}
	
	private void scheduleReset(final int delay) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> resetToasting(), delay);
	}
	
	/**
	 * A toast_time of -1 means a long toast. Showing is posted to the main looper, so callers can
	 * use this method from any thread.
	 */
	public synchronized void toast(final Context context, final String message, int toast_time, final int gravity) {
		if (ToastMessage.toasting == true) {
			Log.e("ToastMessage", "already toasting...");
			return;
		}
		
		if (toast_time == -1)
		   toast_time = Toast.LENGTH_LONG;
		
		final int toast_length = toast_time;
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> showToast(context, message, toast_length));
	}	
}
