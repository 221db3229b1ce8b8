/*
 * Logs each process lifecycle callback between warning banner lines and sets up notification
 * channels. The channels are set up once in onCreate and again on every configuration change, so
 * NotificationHelper.createNotificationChannels must cope with repeated calls.
 */
package jp.synero.PremiumDialer;

import android.app.Application;
import android.content.res.Configuration;

public class MainApplication extends Application
{
	@Override
	public void finalize() throws Throwable
	{
		DebugLog.warning("************************************************************************");
		DebugLog.traceInstance(hashCode());
		DebugLog.warning("************************************************************************");

		super.finalize();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		DebugLog.warning("************************************************************************");
		DebugLog.traceInstance(hashCode());
		DebugLog.warning("************************************************************************");

		super.onConfigurationChanged(config);

		NotificationHelper.createNotificationChannels(this);
	}

	@Override
	public void onCreate()
	{
		DebugLog.warning("************************************************************************");
		DebugLog.traceInstance(hashCode());
		DebugLog.warning("************************************************************************");

		super.onCreate();

		NotificationHelper.createNotificationChannels(this);
	}

	@Override
	public void onLowMemory()
	{
		DebugLog.warning("************************************************************************");
		DebugLog.traceInstance(hashCode());
		DebugLog.warning("************************************************************************");

		super.onLowMemory();
	}

	/**
	 * On a real device the system ends the process without calling onTerminate, so this log
	 * appears only in emulated process environments.
	 */
	@Override
	public void onTerminate()
	{
		DebugLog.warning("************************************************************************");
		DebugLog.traceInstance(hashCode());
		DebugLog.warning("************************************************************************");

		super.onTerminate();
	}
}
