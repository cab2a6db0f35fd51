/*
 * Builds the app's status-bar notification from one NotificationCompat.Builder made in the
 * constructor and reused by every getNotification call, which changes the text, icon and tap
 * action before building. A tap opens the system request to enable Bluetooth when recStat is 0,
 * and MainActivity otherwise.
 */
package com.drarator.smartdrivingapp.managers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.activities.MainActivity;

public final class NotificationsManager {

	private Context mContext;				
	private NotificationCompat.Builder mNotificationBuilder;

	/**
	 * The first tap action is the system request to enable Bluetooth, until getNotification
	 * replaces it.
	 */
	public NotificationsManager(Context context) {
		mContext = context;
		Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		

		mNotificationBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(false)// save notification on clicking 
				.setContentTitle("SDA")
				.setContentText("Bluetooth")
				.setTicker("Bluetooth")
				.setContentIntent(PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT))
				.setWhen(System.currentTimeMillis())
				.setOngoing(false);
	}

	/**
	 * Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent on each call, so
	 * only the latest intent stays live.
	 */
	public final Notification getNotification(String messageBody, int icon,int recStat) {
		Intent intent=null;
		if(recStat==0){
			intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		}
		else{
			intent = new Intent(SmartDrivingApp.getContext(),MainActivity.class);
		}
		
		mNotificationBuilder.setContentText(messageBody)
							.setTicker(messageBody)
							.setSmallIcon(icon)
							.setContentIntent(PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT));
		
		return mNotificationBuilder.build();
	}

}
