/*
 * Receives the alarm broadcast scheduled by DcsLocalNotification and posts the matching
 * notification. onReceive reads the id, title and message extras and passes them to CreateMessage.
 * CreateMessage builds a NotificationCompat notification with the app's icon from its
 * ApplicationInfo and a tap action that opens the package's launcher activity. Because the
 * notification uses the alarm's id, a repeated id replaces the earlier notification.
 */
package com.galrirel.LocalNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReciver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		
		Log.i(DcsLocalNotification.TAG,"onRecive");
        
		Bundle bundle = intent.getExtras();
        
		// A broadcast without the id extra falls back to id 1.
		int id = bundle.getInt("LocalNotification_id",1);
        String title = bundle.getString("LocalNotification_title");
        String msg = bundle.getString("LocalNotification_msg");
        
        CreateMessage(id, title, msg,context);
        
    }
    
    /**
     * 通知メッセージを作成
     * @param id
     * @param title
     * @param msg
     * @param context
     */
    
    private void CreateMessage(int id,String title,String msg, Context context){
    	
    	Log.i(DcsLocalNotification.TAG,"CreateMessage");
		try{
			
	        PackageManager packageManager = context.getPackageManager();
	        
			//通知ボタンを押された時に起動するイベント設定（アプリのランチャーActivityを開く）
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, packageManager.getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);
	
	        //アイコンを取得
	        ApplicationInfo info;
	        try {
	            info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        } catch (Exception e) {
	            e.printStackTrace();
	            // If the package's own info cannot be read, no notification is posted.
	            return;
	        }
	
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	
	        builder.setTicker(msg);
	        builder.setSmallIcon(info.icon);
	        builder.setContentTitle(title);
	        builder.setContentText(msg);
	        builder.setWhen(System.currentTimeMillis());
	        // DEFAULT_ALL turns on the default sound, vibration and lights.
	        builder.setDefaults(Notification.DEFAULT_ALL);
	        // Auto-cancel removes the notification when the user taps it.
	        builder.setAutoCancel(true);
	
	        builder.setContentIntent(contentIntent);
	
	        //通知を出す
	        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        manager.notify(id, builder.build());
	        
	        Log.i(DcsLocalNotification.TAG,"onRecive End");
		}catch(Exception e){
			Log.i(DcsLocalNotification.TAG,"onRecive Error");
			e.printStackTrace();
		}
	}
	
}
