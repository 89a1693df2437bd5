/*
 * Shows message and yes/no dialogs built with AlertDialog.Builder, taking texts from resources
 * through Rx. While TestHelper reports tests are running, no dialog appears: messages are dropped
 * and questions are answered yes at once. A message containing link or line-break tags is rendered
 * as HTML after its dialog is shown.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class UIDialogs {
	public static void showMessage(Activity activity, int msgResId, int titleResId) {
		if (activity != null) {
			// A resource id of zero or below gives an empty message or title.
			UIDialogs.showMessage(activity, 
					(msgResId > 0)?Rx.string(msgResId):"", 
					(titleResId > 0)?Rx.string(titleResId):"",
					null);
		}
	}
	
	public static void showMessage(Activity activity, String msg) {
		showMessage(activity, msg, 0);
	}
	
	public static void showMessage(Activity activity, String msg, int titleResId) {
		if (activity != null) {
			UIDialogs.showMessage(activity, msg,
					(titleResId > 0)?Rx.string(titleResId):Rx.about().appName(),
					null);
		}
	}
	
	public static void showMessage(Activity activity, final String msg, String title, final Runnable runnable) {
		// In tests nothing is shown and runnable is not run.
		if (!TestHelper.isInTests()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title).
				setMessage(msg).
				setPositiveButton(Rx.r().title_ok_id(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (runnable != null) {
							runnable.run();
						}
			}});
			
			try {
				AlertDialog dlg=builder.show();
				// This runs after show() so that the dialog's message view exists; a failure here
				// or in show() is only logged.
				supportHTMLinDialog(dlg, msg);
			} catch (Exception e) {
				MightyLog.i("Error showing message box: "+e.getMessage());
			}
		}
	}

	public static AlertDialog showYesNoQuestion(Activity activity, int msgResId, int titleResId, final Runnable yesRunnable, final Runnable noRunnable) {
		return showYesNoQuestion(activity, Rx.string(msgResId), Rx.string(titleResId), yesRunnable, noRunnable);
	}
	
	public static AlertDialog showYesNoQuestion(Activity activity, String msg, String title, final Runnable yesRunnable, final Runnable noRunnable) {
		if (TestHelper.isInTests()) {
			// Answers yes at once so tests can proceed; the no callback is not run, and the caller
			// gets null instead of a dialog.
			if (yesRunnable!=null) yesRunnable.run();
			return null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title).
				setMessage(msg).
				setPositiveButton(Rx.r().title_yes_id(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (yesRunnable != null) {
							yesRunnable.run();
						}
				}}).
				setNegativeButton(Rx.r().title_no_id(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (noRunnable != null) {
							noRunnable.run();
						}
			}}).
			create();
					
			return builder.show();
		}
	}
	
	protected static void supportHTMLinDialog(AlertDialog dlg, String msg) {
		// Only these substrings switch on HTML rendering; without them the message stays plain
		// text.
		String[] htmlElements=new String[]{"<br", "</a>", "<a"};
		boolean isHTML = false;
		
		for (String s: htmlElements) {
			if (msg.contains(s)) {
				isHTML = true;
				break;
			}
		}
		
		if (isHTML) {
			// Html.fromHtml would collapse plain newlines, so they become <br/> first, and the
			// link movement method makes <a> links clickable.
			String s=msg.replace("\n", "<br/>");

			TextView msgView = (TextView)dlg.findViewById(android.R.id.message);
			
			if (msgView != null) {
				msgView.setMovementMethod(LinkMovementMethod.getInstance());
				msgView.setText(Html.fromHtml(s));
			}
		}			
	}
}
