package com.galrirel.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * Static entry points for scheduling and clearing one alarm-driven local notification. The alarm
 * is delivered to LocalNotificationReciver.
 */
public class DcsLocalNotification {
	
	public static final String TAG = "LocalNotification";
	
	/**
	 * アラームの設定を行う
	 * @param id 通知ID
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param hourofday 時間
	 * @param minutes 分
	 * @param second 秒
	 * @param title タイトル
	 * @param msg 内容
	 */
	public static void SetMessage(int id, int year, int month, int day, int hourofday,int minutes,int second,String title,String msg){
		
		try{
			
			final Activity currentActivity = UnityPlayer.currentActivity;
			
			//plugin設定
			Intent intent = new Intent(currentActivity, LocalNotificationReciver.class);
			
			//値を渡す
			Bundle bundle = new Bundle();
			bundle.putInt("LocalNotification_id", id);
			bundle.putString("LocalNotification_title", title);
			bundle.putString("LocalNotification_msg", msg);
			intent.putExtras(bundle);
			
			// Request code 0 and the same explicit intent make every call reuse one PendingIntent.
			// FLAG_UPDATE_CURRENT swaps in the new extras, and setting an alarm with an equal
			// PendingIntent replaces the earlier alarm, so only the latest message stays
			// scheduled.
			PendingIntent pending = PendingIntent.getBroadcast(currentActivity, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
			
			//時間設定
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
            // Calendar months are zero-based, so month 11 means December. The lenient default
            // rolls over out-of-range fields: minute 75 becomes the next hour plus 15.
            // Milliseconds are kept from the current time.
            calendar.set(year, month, day,hourofday, minutes, second);
            Log.i(TAG,calendar.toString());
            //通知登録
            AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device. A time already past fires
            // right away.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            Log.i(TAG,"end");
            
		}catch(Exception ee){
			Log.i(TAG,"error");
			ee.printStackTrace();
		}
		
	}
	
	/**
	 * 登録されているアラームを削除する
	 */
	public static void ClearSetting(){
		
		Log.i(TAG,"clear");
		
		try{
			Activity currentActivity = UnityPlayer.currentActivity;
			Intent intent = new Intent(currentActivity, LocalNotificationReciver.class);
	        // Extras take no part in PendingIntent matching but FLAG_ONE_SHOT does, so with the
	        // update flag that SetMessage used this finds the alarm that it scheduled with the same
	        // component and request code 0.
	        PendingIntent pending = PendingIntent.getBroadcast(currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
	        am.cancel(pending);
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		// This is a separate try block, so a failed alarm cancel still clears the shown
		// notifications.
		try{
			//ステータスバーに表示されているものも削除する
			NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// This removes every notification of the app, including pushed ones.
			manager.cancelAll();
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
}
