/*
 * Runs an Android service that keeps one push connection to a host and port, taken from the start
 * intent or else from the saved preferences, and turns pushed messages into broadcasts.
 * onStartCommand restarts the worker MessagePushRunnable when the address changes and re-arms a
 * one-shot alarm that delivers the same intent again after 30 seconds. The worker thread connects,
 * registers a device code for a device token, starts the Keeper extension and then listens for
 * pushes, which arrive in onNotifyIndicationReceived. Messages for an appCode whose preference
 * flag is false are stored in Mpc2MessageCache and replayed when that app registers through the
 * binder; the others are queued and broadcast under a per-app permission.
 */
package com.velnevik.mpc2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velnevik.mpc2.core.IMpc2Client;
import com.velnevik.mpc2.core.impl.Mpc2Client;
import com.velnevik.mpc2.ext.DeviceRegister;
import com.velnevik.mpc2.ext.Keeper;
import com.velnevik.mpc2.ext.NotifyIndicationPush;
import com.velnevik.mpc2.service.Mpc2MessageCache.Mpc2Message;
import com.velnevik.mpc2.service.aidl.IMessagePushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class MessagePushService extends Service implements
		NotifyIndicationPush.INotifyIndicationListener {
	/**
	 * An appCode is appended to this prefix to form the permission a receiver must hold to get
	 * that app's broadcast.
	 */
	public static final String PREFIX_OF_PUSH_PERMISSION = "velnevik.push.permission.";
	private static final String MPC2_HOST = "xmppHost";
	private static final String MPC2_PORT = "xmppPort";
	/**
	 * Preferences file used throughout: it holds the saved host and port, one boolean per appCode
	 * for registration, the device code and token, and the singleProject and NotifyLimit settings.
	 */
	private static final String MPC2_SP = "mpc2";
	/**
	 * In single-project mode the package name is appended to this action after a dot.
	 */
	public static final String ACTION_MPC2_PUSH_MESSAGE = "com.velnevik.intent.action.mpc2.MESSAGE";
	private static final Logger logger = Logger.getLogger(MessagePushService.class);
	/**
	 * The alarm's intent, kept so it can be cancelled when the address changes or the service is
	 * destroyed.
	 */
	private PendingIntent pendingIntent;
	private String host;
	private int port;
	private MessagePushRunnable messagePushRunnable;
	private ServiceHandler mServiceHandler;
	/**
	 * Holds intents waiting to be broadcast; sendingNotify is true while a broadcastNotify round
	 * drains it, so that a second non-recursive call returns at once.
	 */
	private ConcurrentLinkedQueue<Intent> queue = new ConcurrentLinkedQueue<Intent>();
	private boolean sendingNotify = false;

	private final IMessagePushManager.Stub mBinder = new IMessagePushManager.Stub() {

		// Marks appCode as registered before replaying, so the cached messages now pass the
		// registration check and are broadcast; returns appCode unchanged.
		public String register(String appCode) throws RemoteException {
			getApplicationContext().getSharedPreferences(MPC2_SP, MODE_PRIVATE).edit()
					.putBoolean(appCode, true).commit();
			fireCachedNotification(appCode);
			return appCode;
		}

		// Only clears the flag, so later messages for appCode are cached instead of broadcast.
		public void unregister(String appCode) throws RemoteException {
			getApplicationContext().getSharedPreferences(MPC2_SP, MODE_PRIVATE).edit()
					.putBoolean(appCode, false).commit();
		}

		// Returns null when no worker is running; otherwise the call may block until the worker
		// stores a token or ends.
		public String getDeviceToken() throws RemoteException {
			if(messagePushRunnable == null || messagePushRunnable.isDone()){
				return null;
			}
			return messagePushRunnable.getDeviceToken();
		}
	};
	
	private boolean isSingleProject(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				MPC2_SP, Context.MODE_PRIVATE);
		return sp.getBoolean("singleProject", false);
	}

	/**
	 * Starts a handler loop on the main looper that first fires after 10 seconds and then re-posts
	 * itself every 30 seconds.
	 */
	public void onCreate() {
		mServiceHandler = new ServiceHandler(getMainLooper());
		mServiceHandler.sendEmptyMessageDelayed(0, 10000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("onStartCommand intent:" + intent);
		// A missing host or a zero port falls back to the saved pair; if that pair is also
		// incomplete, the service stops for this start.
		String tempHost = intent.getStringExtra(MPC2_HOST);
		int tempPort = intent.getIntExtra(MPC2_PORT, 0);
		SharedPreferences sharedPreferences = getApplicationContext()
				.getSharedPreferences(MPC2_SP, MODE_PRIVATE);
		if (tempHost == null || tempPort == 0) {
			tempHost = sharedPreferences.getString(MPC2_HOST, null);
			tempPort = sharedPreferences.getInt(MPC2_PORT, 0);
			if(tempHost == null || tempPort == 0){
				stopSelf(startId);
				return START_NOT_STICKY;
			}
		}

		// On the first start host is null, so any valid address counts as changed; a changed
		// address cancels the alarm, stops a live worker, saves the new pair and starts a fresh
		// worker, while an unchanged one keeps the current worker.
		if (! TextUtils.equals(host, tempHost)|| port != tempPort) {
			if (pendingIntent != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				pendingIntent = null;
			}
			if (messagePushRunnable != null && !messagePushRunnable.isDone()) {
				messagePushRunnable.stopThread();
				messagePushRunnable = null;
			}

			sharedPreferences.edit().putString(MPC2_HOST, tempHost)
					.putInt(MPC2_PORT, tempPort).commit();
			host = tempHost;
			port = tempPort;
			messagePushRunnable = new MessagePushRunnable(
					getApplicationContext(), tempHost, tempPort);
			messagePushRunnable.startThread();
		}

		// The alarm is re-armed on every start, so onStartCommand runs again with the same intent
		// about every 30 seconds; FLAG_ONE_SHOT lets the pending intent be used once.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 1000 * 30, pendingIntent);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancels the alarm so it does not start the service again, then stops the worker and the
		// handler loop.
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}
		if (messagePushRunnable != null && !messagePushRunnable.isDone()) {
			messagePushRunnable.stopThread();
		}
		mServiceHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Worker for one fixed host and port. done is true until startThread and again after
	 * stopThread, and run checks it before each step, so a stop cuts the sequence short.
	 */
	private class MessagePushRunnable implements Runnable {
		private static final String DEVICE_TOKEN = "deviceToken";
		private static final String MPC2_PROP = "mpc2.prop";
		private static final String DEVICE_CODE = "deviceCode";
		private boolean done;
		private String host;
		private int port;
		private Context context;
		private Thread thread;
		private String deviceToken;
		private boolean ended;

		public MessagePushRunnable(Context context, String host, int port) {
			this.context = context;
			this.host = host;
			this.port = port;
			this.done = true;
		}

		public boolean isDone() {
			return done;
		}

		/**
		 * A new instance starts with done true and no thread, so its first call always spawns the
		 * thread; later calls do nothing while it runs.
		 */
		public void startThread() {
			if (done) {
				done = false;
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(this);
					thread.start();
				}
			}
		}

		/**
		 * Shuts down the shared default client, interrupts the thread if it is alive and sets
		 * done, so run skips its remaining steps.
		 */
		public void stopThread() {
			if (!done) {
				IMpc2Client client = Mpc2Client.forDefault();
				// shutdown closes the link first.
				client.shutdown();
				if (thread != null) {
					if (thread.isAlive()) {
						thread.interrupt();
						thread = null;
					}
				}
				done = true;
			}
		}

		/**
		 * A token cached in preferences by an earlier run is returned at once. Otherwise the loop
		 * waits until run's notifyAll after registration or in finally; once ended is set with no
		 * token, it returns null.
		 */
		public String getDeviceToken() {
			logger.debug("getDeviceToken() --> " + deviceToken);
			while (deviceToken == null) {
				synchronized (this) {
					// Read under the lock: run() notifies under it once the token is stored or it has ended.
					deviceToken = getCachedDeviceToken();
					if (deviceToken == null) {
						if (ended) {
							break;
						}
						try {
							wait();
						} catch (InterruptedException e) {
							logger.error("", e);
						}
					}
				}
			}
			logger.debug("getDeviceToken() <-- " + deviceToken);
			return deviceToken;
		}

		@Override
		public void run() {
			// The order matters: connect, get or create the device code, register it for a token
			// and wake waiting callers, then start Keeper and attach this service as the push
			// listener.
			IMpc2Client client = Mpc2Client.forDefault();
			try {
				if (!done) {
					client.connect(host, port);
				}
				// The device code is reused across runs; a new random UUID is made and saved only
				// when neither preferences nor the file hold one.
				String deviceCode = loadCachedDeviceCode();
				if (deviceCode == null) {
					deviceCode = UUID.randomUUID().toString();
					saveCachedDeviceCode(deviceCode);
				}
				if (!done) {
					DeviceRegister deviceRegister = client
							.createMpc2ExtClient(DeviceRegister.class);
					deviceToken = deviceRegister.deviceRegister(deviceCode);
					saveCachedDeviceToken(deviceToken);
				}
				logger.debug("deviceToken:" + deviceToken);
				synchronized (this) {
					// Wakes getDeviceToken callers as soon as the token is saved, before the later
					// steps run.
					notifyAll();
				}
				if (!done) {
					Keeper keeper = client.createMpc2ExtClient(Keeper.class);
					keeper.start(getApplicationContext());
				}
				if (!done) {
					NotifyIndicationPush notifyIndicationPush = client
							.createMpc2ExtClient(NotifyIndicationPush.class);
					// From here on, pushes arrive in onNotifyIndicationReceived.
					notifyIndicationPush.register(MessagePushService.this);
				}

			} catch (PackageManager.NameNotFoundException e) {
				logger.error("", e);
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				// Wakes getDeviceToken also when connecting or registering failed.
				synchronized (this) {
					ended = true;
					notifyAll();
				}
			}
		}

		/**
		 * Writes the code to preferences and, when external storage is mounted, also to mpc2.prop
		 * in a folder named after the package, creating both if needed; I/O errors are only
		 * logged.
		 */
		private void saveCachedDeviceCode(String deviceCode) {
			System.out.println(Environment.getExternalStorageDirectory() + "/"
					+ getPackageName());
			context.getSharedPreferences(MPC2_SP, MODE_PRIVATE)
					.edit().putString(DEVICE_CODE, deviceCode).commit();
			if (deviceCode != null
					&& Environment.MEDIA_MOUNTED
							.equals(Environment.getExternalStorageState())) {
				File dir = new File(Environment.getExternalStorageDirectory(),
						getPackageName());
				File file = new File(dir, MPC2_PROP);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					try {
						file.createNewFile();
					} catch (IOException e) {
						logger.error("", e);
					}
				}
				// Overwrites the file with a single deviceCode property.
				if (file.exists()) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						Properties p = new Properties();
						p.setProperty(DEVICE_CODE, deviceCode);
						p.store(out, "");
					} catch (IOException e) {
						logger.error("", e);
					} finally {
						if (out != null)
							try {
								out.close();
							} catch (IOException e) {
								logger.error("", e);
							}
					}
				}
			}
		}

		/**
		 * Preferences come first; the file is read only when they hold no code and storage is
		 * mounted, so a code kept on external storage is still found after the preferences have
		 * lost it.
		 */
		private String loadCachedDeviceCode() {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(
							MPC2_SP, MODE_PRIVATE);
			String cacheDeviceCode = sharedPreferences.getString(DEVICE_CODE,
					null);
			if (cacheDeviceCode == null
					&& Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
				File dir = new File(Environment.getExternalStorageDirectory(),
						getPackageName());
				File file = new File(dir, MPC2_PROP);
				if (file.exists()) {
					InputStream in = null;
					try {
						in = new FileInputStream(file);
						Properties p = new Properties();
						p.load(in);
						cacheDeviceCode = p.getProperty(DEVICE_CODE, null);
					} catch (IOException e) {
						logger.error("", e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								logger.error("", e);
							}
						}
					}
				}
			}
			return cacheDeviceCode;
		}

		/**
		 * getCachedDeviceToken reads this entry back for callers waiting on the token.
		 */
		private void saveCachedDeviceToken(String deviceToken) {
			getSharedPreferences(MPC2_SP, MODE_PRIVATE).edit()
					.putString(DEVICE_TOKEN, deviceToken).commit();
		}

		private String getCachedDeviceToken() {
			return MessagePushService.this.getSharedPreferences(
					MPC2_SP, MODE_PRIVATE).getString(
					DEVICE_TOKEN, null);
		}

		@Override
		public String toString() {
			return " done=" + done + " host=" + host + " port=" + port;
		}
	}

	/**
	 * Called for each push: messages for unregistered apps go straight to the cache, and messages
	 * for registered apps go to the broadcast queue.
	 */
	@Override
	public void onNotifyIndicationReceived(String appCode, String userCode,
			String content, long sendTime) {
		SharedPreferences sp = getApplicationContext()
				.getSharedPreferences(MPC2_SP, MODE_PRIVATE);
		if (!sp.getBoolean(appCode, false)) {
			Mpc2MessageCache
					.save(getApplicationContext(), new Mpc2Message(appCode, userCode, content, sendTime));
		} else {
			fireNotifyIndication(appCode, userCode, content, sendTime);
		}
	}

	/**
	 * Puts the message fields in the intent as extras and queues it; because the method is
	 * synchronized, queueing and the drain that follows run for one caller at a time, whether the
	 * message is live or replayed.
	 */
	private synchronized void fireNotifyIndication(String appCode,
			String userCode, String content, long sendTime) {
		Intent intent;
		if(isSingleProject(getApplicationContext())){
			intent = new Intent(ACTION_MPC2_PUSH_MESSAGE +"."+getApplicationContext().getPackageName());
		}else{
			intent = new Intent(ACTION_MPC2_PUSH_MESSAGE);
		}
		intent.putExtra("appCode", appCode);
		intent.putExtra("userCode", userCode);
		intent.putExtra("content", content);
		intent.putExtra("sendTime", sendTime);
		if (queue.add(intent))
			broadcastNotify();
	}

	/**
	 * Drains the queue in rounds of one second. A message whose app was unregistered after it was
	 * queued is cached again, and at most notifyLimit messages are broadcast per round.
	 * NotifyLimit is read from preferences, and 3 is used when it is missing or not positive.
	 */
	private void broadcastNotify(boolean... recursive) {
		// Only the recursive call at the end passes the flag, which lets it bypass the
		// sendingNotify guard.
		boolean isRecursive = recursive.length > 0 ? recursive[0] : false;
		if (sendingNotify && !isRecursive) {
			return;
		}
		sendingNotify = true;
		SharedPreferences sharedPreferences = getApplicationContext()
				.getSharedPreferences(MPC2_SP, MODE_PRIVATE);
		int notifyLimit = sharedPreferences.getInt("NotifyLimit", 3);
		if (notifyLimit <= 0) {
			notifyLimit = 3;
		}
		long start = System.currentTimeMillis();
		// Polls the queue for one second: unregistered apps' messages are cached,
		// registered ones beyond notifyLimit are dropped.
		int i = 1;
		// The loop keeps spinning for the full second even when the queue is empty, so each round
		// lasts at least one second.
		while ((System.currentTimeMillis() - start) < 1000) {
			if (!queue.isEmpty()) {
				Intent intent = queue.poll();
				if (!sharedPreferences.getBoolean(
						intent.getStringExtra("appCode"), false)) {
					Mpc2MessageCache.save(
							getApplicationContext(),
							new Mpc2Message(intent.getStringExtra("appCode"),
									intent.getStringExtra("userCode"), intent
											.getStringExtra("content"), intent
											.getLongExtra("sendTime", 0)));
					continue;
				}
				// For example, with a limit of 3 and five registered messages, i goes 1, 2, 3 and
				// those three are sent; i is then 4, so the fourth and fifth are polled without
				// being sent.
				if (i <= notifyLimit) {
					sendBroadcast(intent, PREFIX_OF_PUSH_PERMISSION
							+ intent.getStringExtra("appCode"));
					i++;
				}
			}
		}
		// Anything queued during the round starts another round; otherwise the guard is released.
		if (!queue.isEmpty()) {
			broadcastNotify(true);
		} else {
			sendingNotify = false;
		}

	}

	/**
	 * query returns and deletes every cached row for appCode, and each row is queued again through
	 * fireNotifyIndication.
	 */
	private void fireCachedNotification(String appCode) {
		List<Mpc2Message> mpc2Messages = Mpc2MessageCache.query(
				getApplicationContext(), appCode, null);
		for (Mpc2Message mpc2Message : mpc2Messages) {
			fireNotifyIndication(mpc2Message.appCode, mpc2Message.userCode, mpc2Message.content, mpc2Message.sendTime);
		}
	}

	/**
	 * Handles only message 0 and re-posts it every 30 seconds until onDestroy removes it.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			 logger.debug("ServiceHandler HandleMessage()");
			mServiceHandler.sendEmptyMessageDelayed(0, 30000);
		}
	}
}
