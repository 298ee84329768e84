/*
 * Home-screen widget provider that hands its work to RadioWidgetService. An update sends every
 * widget id of this provider to the service, and a PLAY or PAUSE broadcast starts the service with
 * a matching DO extra.
 */
package com.fenvebex.controls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenvebex.common.CommonBase;
import com.fenvebex.service.RadioWidgetService;

public class RadioWidget extends AppWidgetProvider {
	/**
	 * These action strings are the values onReceive compares against.
	 */
	public static String ACTION_PLAY = "PLAY";
	public static String ACTION_PAUSE = "PAUSE";
	
	private PendingIntent service = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		CommonBase.DebugLog("RadioWidget", "onUpdate method called");
		ComponentName thisWidget = new ComponentName(context, RadioWidget.class);
		
		// Collects every widget id of this provider, not only those in this update, so the service
		// refreshes all instances.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent intent = new Intent(context.getApplicationContext(), RadioWidgetService.class);
		intent.putExtra("appWidgetIds", allWidgetIds);
		
		context.startService(intent);					
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CommonBase.DebugLog("RadioWidget", "onReceive");
		
		if (intent.getAction().equals("PLAY")) {
			Intent i = new Intent(context.getApplicationContext(), RadioWidgetService.class);
			i.putExtra("DO", "PLAY");
			context.startService(i);
		} else
			if (intent.getAction().equals("PAUSE")) {
				Intent i = new Intent(context.getApplicationContext(), RadioWidgetService.class);
				i.putExtra("DO", "PAUSE");
				context.startService(i);
			}
		
		// Calling super lets AppWidgetProvider route standard widget broadcasts to onUpdate,
		// onDisabled and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
    public void onDisabled(Context context){
		// Runs when the last instance of this widget is removed.
		AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		m.cancel(service);
    }
	
}
