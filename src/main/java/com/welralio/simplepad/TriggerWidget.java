/*
 * Handles a home-screen widget whose tap either switches the app's pad on or off or opens the main
 * screen. onUpdate gives each widget instance an icon from the saved padcursor setting and a click
 * PendingIntent that broadcasts the private widgetclick action. onReceive runs onUpdate for every
 * instance on an update broadcast and handles widgetclick. In all cases it then passes the intent
 * to the base class.
 */
package com.welralio.simplepad;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.ui.AccessibilityUtils;

public class TriggerWidget extends AppWidgetProvider {

	@Override
	public void onDisabled(Context context)
	{
	}

	@Override
	public void onEnabled(Context context)
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
		{
    		AppWidgetManager am = AppWidgetManager.getInstance(context);
			if (am != null)
				onUpdate(context, am, am.getAppWidgetIds(new ComponentName(context, TriggerWidget.class)));
		}

		else
		if (intent != null && "com.x0.welralio.simplepad.widgetclick".equals(intent.getAction()))
		{
			// When the app's accessibility service is enabled, the tap sends ACTION_SWITCH_ACTIVE
			// within this package; otherwise MainActivity opens. NEW_TASK is required because a
			// receiver context has no activity task.
			if (AccessibilityUtils.isServiceEnabled(context.getApplicationContext(), context.getPackageName(), false))
			{
			    Intent broadcast = new Intent("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
			    broadcast.setPackage(context.getPackageName());
				context.sendBroadcast(broadcast);
			}
			else
			{
			    Intent home = new Intent(Intent.ACTION_MAIN);
			    home.setClass(context, MainActivity.class);
			    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(home);
			}

		}

		super.onReceive(context, intent);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.trigger_widget);

            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
			intent.setAction("com.x0.welralio.simplepad.widgetclick");
			// Every widget uses request code 0 and the same action, so all share one
			// PendingIntent. The click carries no widget id, and every instance acts the same.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			views.setOnClickPendingIntent(android.R.id.background, pendingIntent);

            // The icon follows the saved padcursor value, 0 when unset, mapped through
            // PadConfig.getCursorMenuIcon.
            int cursorSet = PrefsHelper.loadSettings(context, false).getInt("padcursor", 0);
			int drawable = PadConfig.getCursorMenuIcon(cursorSet);
			views.setInt(R.id.appwidget_iv, "setImageResource", drawable);

			appWidgetManager.updateAppWidget(appWidgetId, views);

		}

	}

}
