/*
 * Handles push-message broadcasts for one fixed action and routes each message by app state. When
 * the application has activities on its stack and its package owns the top running task, the
 * message goes straight to the top activity, cast to MainActivity, through onGetMessage.
 * Otherwise, whether the app is in the background or not running, notifyMsg reads a title and text
 * from the JSON content. It then posts a status-bar notification whose tap opens the package's
 * LoadingActivity with the original message fields as extras.
 */
package com.velnevik.lightapp.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.frame.LightApplication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
	

	public static final String Notification_type_OpenActivity = "openActivity";
	public static final String Notification_type_SendBroadcast="sendBroadcast";

	public MessageReceiver() {
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.velnevik.intent.action.mpc2.MESSAGE.com.velnevik.lightapp.evergrande")) {
			String appCode = intent.getStringExtra("appCode");
			String userCode = intent.getStringExtra("userCode");
			String content = intent.getStringExtra("content");
			// When the sender omits sendTime, the time of receipt is used instead.
			long sendTime = intent.getLongExtra("sendTime", System.currentTimeMillis());
			Log.d("=======获取到推送消息=======", "appCode:"+appCode+" userCode:"+userCode+" content:"+content+" sendTime:"+sendTime);
			// Running means LightApplication exists and its activity stack is non-empty; the
			// foreground check happens only then.
			if (LightApplication.getInst() != null && LightApplication.getInst().activityStacks.size() > 0) {
				//程序在运行中
				if(isOnForeground(context)){
					//在前台
					Log.d("=======获取到推送消息=======","在前台");
					//当程序在前台的时候，交给当前界面处理消息
					try {
						// The last stack entry is taken as the current screen; if it is not a
						// MainActivity the cast throws, the exception is printed and no
						// notification is posted.
						MainActivity activity = (MainActivity) LightApplication.getInst().activityStacks.get(LightApplication.getInst().activityStacks.size() - 1);
						activity.onGetMessage(appCode,userCode,content,sendTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Log.d("=======获取到推送消息=======","在后台");
					//在后台
					notifyMsg(context, appCode , userCode , content , sendTime);
				}
			}else {
				Log.d("=======获取到推送消息=======","未运行");
				//未运行
				notifyMsg(context, appCode , userCode , content , sendTime);
			}
		}
	}
	/**
	 * 当程序不在前台时，采用状态栏显示消息
	 * @param context
	 * @param appCode
	 * @param userCode
	 * @param content
	 * @param sendTime
	 */
	private void notifyMsg(Context context, String appCode, String userCode,
			String content, Long sendTime) {
		// The empty defaults stay when the JSON parses but lacks "note" or "message"; only a parse
		// failure switches to the fixed fallback texts.
		String title = "";
		String message = "";
		try {
			JSONObject json = new JSONObject(content);
			if (json.has("note")) {
				title = json.getString("note");//标题
			}
			if (json.has("message")) {
				message = json.getString("message");//内容
			}
		} catch (JSONException e) {
			e.printStackTrace();
			title = "消息通知";//标题
			message  = "您有未查看的新消息";
		}
		Intent intent = new Intent();
		// The intent names <package>.LoadingActivity explicitly and carries all four message
		// fields as extras for the launched activity.
		intent.setAction(context.getApplicationContext().getPackageName()+".start");
		ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(),
				context.getApplicationContext().getPackageName()+".LoadingActivity");
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("appCode",appCode);
		intent.putExtra("userCode",userCode);
		intent.putExtra("content",content);
		intent.putExtra("sendTime",sendTime);
		// The request code is the digits of sendTime after the first five, so different send times
		// give distinct PendingIntents. For example, 1234567890123 yields "67890123", which is
		// 67890123. A value of five digits or fewer keeps 0.
		int requestCode = 0;
		if((sendTime + "").length() > 5){
			requestCode = Integer.parseInt((sendTime + "").substring(5));
		}
		showNotifications(context.getApplicationContext(), title, message, content, intent, requestCode, Notification_type_SendBroadcast);
	}
    private void showNotifications(Context context, String title, String message, String content, Intent intent, int requestCode, String type) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code gets this
        // intent's extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(title)//通知在状态栏的提示
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .getNotification();
        // Because the id is fixed at 0, each new notification replaces the previous one instead of
        // stacking.
        manager.notify(0, notification);
    }
    /**
     * Delivers the message the same way as the foreground branch of onReceive, but without the
     * running check or exception handling.
     */
    public void openMessageActivity(Context context, String appCode , String userCode , String content , Long sendTime){
		MainActivity activity = (MainActivity) LightApplication.getInst().activityStacks.get(LightApplication.getInst().activityStacks.size() - 1);
		activity.onGetMessage(appCode,userCode,content,sendTime);
	}

	private boolean isOnForeground(Context context) {

		boolean isOnForegroundFlag = false ;

		String packageName = context.getPackageName();

		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the topmost task is fetched; the app counts as foreground when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);

		if (!tasksInfo.isEmpty()) {

			if (tasksInfo.get(0).topActivity.getPackageName().equals(packageName)) {

				isOnForegroundFlag = true ;

			}

		}

		return isOnForegroundFlag ;

	}
	public WebView getCurrentWebView() {
		WebView webView = null;
		if (LightApplication.getInst() != null&& LightApplication.getInst().activityStacks.size() > 0) {
			// Looks up the view with id 0 on the top activity and casts it; the result is null
			// when there is no instance or the stack is empty.
			webView = (WebView) LightApplication.getInst().activityStacks.get(LightApplication.getInst().activityStacks.size() - 1).findViewById(0);
		}
		return webView;
	}
}
