/*
 * Shows a yes/no alert described by intent extras, then finishes. The title and the message come
 * from a resource id when that extra is given, with -1 marking it absent, and otherwise from the
 * string extras. Yes opens the URL chosen the same way; No only closes. The dialog is not
 * cancelable, so only the two buttons end it.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class NotificationDialog extends DialogBase
{
	private int titleId;
	private int messageId;
	private int urlId;
	private String title;
	private CharSequence message;
	private String url;

	/**
	 * Subclasses may override either handler; both end by finishing.
	 */
	protected void onNoClicked()
	{
		DebugLog.trace();

		finish();
	}

	protected void onYesClicked()
	{
		DebugLog.trace();

		// A URL resource id takes precedence over the plain EXTRA_URL string.
		BrowserLauncher.openUrl(activityContext, (urlId >= 0) ? getString(urlId) : url);

		finish();
	}

	@Override
	public void finalize() throws Throwable
	{
		DebugLog.traceInstance(hashCode());

		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent == null)
		{
			DebugLog.error("Can't get the intent");

			finish();

			return;
		}

		// Extras are read before the restore check so that a dialog restored by the system can
		// still rebuild its title, message and URL.
		titleId = intent.getIntExtra("EXTRA_TITLE_ID", -1);
		title = intent.getStringExtra("EXTRA_TITLE");
		messageId = intent.getIntExtra("EXTRA_MESSAGE_ID", -1);
		message = intent.getCharSequenceExtra("EXTRA_MESSAGE");
		urlId = intent.getIntExtra("EXTRA_URL_ID", -1);
		url = intent.getStringExtra("EXTRA_URL");

		if (savedInstanceState != null)
		{
			DebugLog.verbose("Activity is rebooted");

			return;
		}

		// R.string.app_name serves only as the dialog id; onCreateDialog rejects any other id by
		// finishing and returning null.
		showDialogSafely(R.string.app_name);
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		DebugLog.debug("id=" + id);

		if (id != R.string.app_name)
		{
			finish();

			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setIcon(R.mipmap.ic_launcher);

		if (titleId >= 0)
		{
			builder.setTitle(titleId);
		}
		else
		{
			builder.setTitle(title);
		}

		if (messageId >= 0)
		{
			builder.setMessage(messageId);
		}
		else
		{
			builder.setMessage(message);
		}

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Yes");
				onYesClicked();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("No");
				onNoClicked();
			}
		});
		// Back presses and touches outside the dialog do not dismiss it.
		builder.setCancelable(false);

		return builder.create();
	}

	@Override
	public void onDestroy()
	{
		DebugLog.traceInstance(hashCode());

		super.onDestroy();
	}
}
