/*
 * Shows a one-button information dialog built from string resource ids, picking the builder path
 * by SDK level: on Honeycomb and later it uses the light Holo theme, and on older versions it uses
 * the default dialog theme. Both paths show nothing when both ids are 0, and leave out whichever
 * of title or message is 0.
 */
package com.obrilia.app.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.obrilia.app.R;

public class Dialogs {
	
	public static void showInfoDialog(Context context, int titleid, int msgid) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			showInfoDialogAboveGingerbread(context, titleid, msgid);
		}
		else {
			showInfoDialogBelowGingerbread(context, titleid, msgid);
		}
	}
	
	/**
	 * The annotation permits the themed Builder constructor, which needs Honeycomb; showInfoDialog
	 * only routes here on that level or higher.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void showInfoDialogAboveGingerbread(Context context, int titleid, int msgid) {
		// An id of 0 means no text, so (context, 0, msgId) gives a dialog with a message and no
		// title.
		if (titleid != 0 || msgid != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			if (titleid != 0) {
				builder.setTitle(titleid);
			}
			if (msgid != 0) {
				builder.setMessage(msgid);
			}
			// With a null listener, pressing confirm only closes the dialog.
			builder.setPositiveButton(R.string.confirm, null);
			builder.create().show();
		}
	}
	
	private static void showInfoDialogBelowGingerbread(Context context, int titleid, int msgid) {
		if (titleid != 0 || msgid != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (titleid != 0) {
				builder.setTitle(titleid);
			}
			if (msgid != 0) {
				builder.setMessage(msgid);
			}
			builder.setPositiveButton(R.string.confirm, null);
			builder.create().show();
		}
	}

}
