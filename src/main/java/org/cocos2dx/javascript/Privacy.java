/*
 * Builds a light alert dialog with a title and a string-resource text for either document. Its
 * single positive button dismisses the dialog and then calls the optional listener. Closing the
 * dialog by back or an outside tap, when cancelable allows it, does not call the listener.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fensatec.kemusan.R;

/**
 * Shows the privacy policy or the membership agreement. The button closes the dialog and then
 * calls the listener when there is one.
 */
public class Privacy {

	public interface OnPrivacyListener {
		void onCallback();
	}

	public static void show(Activity activity, boolean cancelable, OnPrivacyListener listener) {
		showText(activity, "隐私政策", R.string.privacy_text, cancelable, listener);
	}

	public static void showHuiyuan(Activity activity, boolean cancelable, OnPrivacyListener listener) {
		showText(activity, "会员协议", R.string.huiyuan_text, cancelable, listener);
	}

	/**
	 * text is a string resource id, passed to setMessage's int overload.
	 */
	private static void showText(Activity activity, String title, int text, boolean cancelable, final OnPrivacyListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed before the callback, so the listener runs with the dialog
						// already gone.
						dialog.dismiss();
						if (listener != null) {
							listener.onCallback();
						}
					}
				}).create();
		// With cancelable false only the button closes the dialog, so the listener is the only way
		// out.
		dialog.setCancelable(cancelable);
		dialog.show();
	}
}
