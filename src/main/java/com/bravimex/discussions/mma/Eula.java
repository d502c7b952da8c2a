/*
 * Shows the licence text from the raw resource in a dialog. showEula() shows it only until the
 * user accepts and records acceptance under "eula_accepted" in "prefs"; showDisclaimer() shows it
 * at any time with just a Close button. Both get the text from read_eula().
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Eula {
	private static final String PREF_ACCEPTED = "eula_accepted";

	// Shows the licence agreement until it is accepted; refusing it finishes the activity.
	public static void showEula(final Activity activity) {
		final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
		// Any stored value other than "Y", including the absent default "N", shows the dialog
		// again.
		if (app_preferences.getString(PREF_ACCEPTED, "N").contentEquals("Y")) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("License Agreement");
		// The dialog can be cancelled with Back, and the cancel listener treats that like Refuse
		// by finishing the activity.
		builder.setCancelable(true);
		builder.setMessage(read_eula(activity));
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putString(PREF_ACCEPTED, "Y");
				// commit() writes synchronously, so the flag is stored before the dialog closes.
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		builder.create().show();
	}

	public static void showDisclaimer(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("License Agreement");
		builder.setCancelable(true);
		builder.setMessage(read_eula(activity));
		builder.setPositiveButton("Close", null);
		builder.create().show();
	}

	private static String read_eula(Activity activity) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.eula)));
			String line;
			// readLine drops line ends, so each line gets '\n' back. If reading fails, the text
			// gathered so far, possibly empty, is shown.
			while ((line = in.readLine()) != null) {
				text.append(line).append('\n');
			}
			in.close();
		} catch (Exception e) {}
		return text.toString();
	}
}
