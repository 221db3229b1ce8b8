/*
 * Wraps notification calls so the same code runs on old and new Android versions. A priority of 1
 * selects the important channel and maximum importance or priority; any other value selects the
 * normal channel and the defaults. On Android O and later, showNotification posts to a channel ID,
 * so createNotificationChannels has to have created that channel first. Earlier versions build the
 * Notification by hand, with a custom RemoteViews layout, LED, sound and vibration.
 */
package jp.synero.PremiumDialer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * 通知関連の呼び出しヘルパ。
 * APIレベルが低くても動作するようにラッピングをします。
 * 優先度は 0 が通常、1 が重要です。
 */
class NotificationHelper {
    static void cancelNotification(Context context, int id) {
        DebugLog.trace();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

	static void createNotificationChannels(Context context) {
		DebugLog.trace();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// Creates both channels, 0 for normal and 1 for important, using the same mappings
				// that showNotification uses.
				final int channels[] = { 0, 1 };
				for (int channel : channels) {
					notificationManager.createNotificationChannel(new NotificationChannel(
							channelId(channel), channelName(context, channel), importance(channel)));
				}
			}
		}
	}

	static void deleteNotificationChannel(Context context, String channelId) {
		DebugLog.trace();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.deleteNotificationChannel(channelId);
			}
		}
	}

	/**
	 * Priority 1 gives "important"; any other value, including out-of-range ones, gives "normal".
	 */
	private static String channelId(int pri) {
		DebugLog.trace();
		String ret;
		switch (pri) {
			default:
				ret = "normal";
				break;
			case 1:
				ret = "important";
				break;
		}
		DebugLog.info("Channel id: " + ret);
		return ret;
	}

	/**
	 * Priority 1 gives IMPORTANCE_MAX; any other value keeps IMPORTANCE_DEFAULT.
	 */
	private static int importance(int pri) {
		DebugLog.trace();
		int ret = NotificationManager.IMPORTANCE_DEFAULT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			switch (pri) {
				case 1:
					ret = NotificationManager.IMPORTANCE_MAX;
					break;
			}
		}
		DebugLog.info("Importance: " + ret);
		return ret;
	}

	private static String channelName(Context context, int pri) {
		DebugLog.trace();
		String ret;
		switch (pri) {
			default:
				ret = context.getString(R.string.normal_notification);
				break;
			case 1:
				ret = context.getString(R.string.important_notification);
				break;
		}
		DebugLog.info("Channel name: " + ret);
		return ret;
	}

	@SuppressWarnings("deprecation")
	private static int priority(int pri) {
		DebugLog.trace();
		int ret = Notification.PRIORITY_DEFAULT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			switch (pri) {
				case 1:
					ret = Notification.PRIORITY_MAX;
					break;
			}
		}
		DebugLog.info("Priority: " + ret);
		return ret;
	}

    @SuppressWarnings("deprecation")
    static void showNotification(Context context, int id, Intent pendingIntent, CharSequence ticker, CharSequence text, int priority, boolean persistent) {
        DebugLog.trace();
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for an equal
        // Intent, so tapping the notification delivers the latest extras.
        PendingIntent intent = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification noti;
        // Pre-O path: the fields are filled directly, and the custom layout shows the launcher
        // icon, title and text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
            contentView.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
            contentView.setTextViewText(R.id.title, ticker);
            contentView.setTextViewText(R.id.text, text);
			noti = new Notification();
			noti.icon = R.mipmap.ic_notification;
			noti.tickerText = ticker;
			noti.contentView = contentView;
			noti.contentIntent = intent;
			// The LED blinks yellow, 500 ms on and 500 ms off; FLAG_SHOW_LIGHTS enables it.
			noti.ledARGB = Color.YELLOW;
			noti.ledOnMS = 500;
			noti.ledOffMS = 500;
			noti.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			noti.flags = Notification.FLAG_SHOW_LIGHTS;
			// Persistent notifications survive clear-all; the others are removed when tapped.
			if (persistent) {
				noti.flags |= Notification.FLAG_NO_CLEAR;
			} else {
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				noti.priority = priority(priority);
			}
		} else {
			// O path: the channel chosen by priority decides importance, and the LED and vibration
			// fields above are not set here.
			noti = new Notification.Builder(context, channelId(priority))
					.setSmallIcon(R.mipmap.ic_notification)
					.setTicker(ticker)
					.setContentTitle(ticker)
					.setContentText(text)
					.setContentIntent(intent)
					.setAutoCancel(!persistent)
					.build();
		}
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// Posting with an id that is already shown replaces that notification;
			// cancelNotification with the same id removes it.
			manager.notify(id, noti);
		}
	}
}
