/*
 * Controls a message push service in this app's package and talks to it through the
 * IMessagePushManager AIDL interface. Settings live in the private "mpc2" preferences. Their
 * "singleProject" flag decides whether the service action is the base action or the base action
 * plus ".packageName", and start, stop and bind each build their intent that way. register,
 * unregister and getDeviceToken each bind a new MyConnection, block until the service connects,
 * make one remote call and unbind.
 */
package com.velnevik.lightapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnevik.mpc2.service.aidl.IMessagePushManager;

import org.apache.log4j.Logger;

public class MessagePushManager
{
	/**
	 * Only startMpc2Service sets this. getKeeperTime reads through it, so startMpc2Service must
	 * run first or that call throws NullPointerException.
	 */
	private static Context context;
	private static final Logger logger = Logger.getLogger(MessagePushManager.class);
	private static final String ACTION_MESSAGE_PUSH_SERVICE = "com.velnevik.intent.service.mpc2.MESSAGE_PUSH_SERVICE";
	private static final String MPC2_HOST = "xmppHost";
	private static final String MPC2_PORT = "xmppPort";

	/**
	 * Returns the commit result, which is false when the write to storage fails.
	 */
	public static boolean setSingleProject(Context context, boolean singleProject) {
		return context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).edit()
				.putBoolean("singleProject", singleProject).commit();
	}

	private static boolean isSingleProject(Context context) {
		return context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).getBoolean("singleProject",
				false);
	}

	private static MyConnection createMyConnection(Context context) {
		MyConnection connection = new MyConnection();
		// BIND_AUTO_CREATE: binding also starts the service if needed.
		if (isSingleProject(context))
			context.bindService(
					new Intent(ACTION_MESSAGE_PUSH_SERVICE + "."
							+ context.getPackageName()).setPackage(context.getPackageName()), connection, Context.BIND_AUTO_CREATE);
		else
			context.bindService(new Intent(
					ACTION_MESSAGE_PUSH_SERVICE).setPackage(context.getPackageName()),
					connection, Context.BIND_AUTO_CREATE);
		return connection;
	}

	private static void releaseMyConnection(Context context,
			MyConnection connection) {
		context.unbindService(connection);
	}

	/**
	 * Host and port reach the service as the extras "xmppHost" and "xmppPort". The overload
	 * without them sends null and 0.
	 */
	public static void startMpc2Service(Context context, String host, int port) {
		MessagePushManager.context = context;
		Intent intent = null;
		if (isSingleProject(context))
			intent = new Intent(
					ACTION_MESSAGE_PUSH_SERVICE + "."
							+ context.getPackageName());
		else {
			intent = new Intent(
					ACTION_MESSAGE_PUSH_SERVICE);
		}
		intent.setPackage(context.getPackageName());
		intent.putExtra(MPC2_HOST, host);
		intent.putExtra(MPC2_PORT, port);
		context.startService(intent);
	}

	public static void startMpc2Service(Context context) {
		startMpc2Service(context, null, 0);
	}

	public static void setKeeperTime(Context context, int keeperTime) {
		context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).edit().putInt("KeeperTime", keeperTime)
				.commit();
	}

	public static int getKeeperTime() {
		// Defaults to 60000 when never set.
		return context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).getInt("KeeperTime", 60000);
	}

	/**
	 * Stored for the service side to read; nothing in this class reads it.
	 */
	public static void setNotifyLimit(Context context, int notifyLimit) {
		context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).edit().putInt("NotifyLimit", notifyLimit)
				.commit();
	}

	public static void stopMpc2Service(Context context) {
		Intent intent = null;
		if (isSingleProject(context))
			intent = new Intent(
					ACTION_MESSAGE_PUSH_SERVICE + "."
							+ context.getPackageName());
		else {
			intent = new Intent(
					ACTION_MESSAGE_PUSH_SERVICE);
		}
		intent.setPackage(context.getPackageName());
		context.stopService(intent);
	}

	/**
	 * Must be called off the main thread. bindService delivers onServiceConnected on the main
	 * thread, so a wait there would never end. Returns null if the remote call throws
	 * RemoteException.
	 */
	public static String register(Context context) {
		MyConnection connection = createMyConnection(context);
		String result = connection.register(context.getPackageName());
		releaseMyConnection(context, connection);
		return result;
	}

	public static void unregister(Context context) {
		MyConnection connection = createMyConnection(context);
		connection.unregister(context.getPackageName());
		releaseMyConnection(context, connection);
	}

	public static String getDeviceToken(Context context) {
		MyConnection connection = createMyConnection(context);
		String deviceToken = connection.getDeviceToken();
		releaseMyConnection(context, connection);
		return deviceToken;
	}

	private static class MyConnection
		implements ServiceConnection
	{
		private IMessagePushManager manager;
		private Object lock = new Object();

		public void onServiceConnected(ComponentName name, IBinder binder) {
			// manager is set before the lock is taken, and the waiter rechecks it under the lock.
			// So a notify that comes before the wait starts is not lost.
			this.manager = IMessagePushManager.Stub.asInterface(binder);
			synchronized (this.lock) {
				this.lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, a later call on this connection waits again until the service
			// reconnects.
			this.manager = null;
		}

		// Blocks until the service connection delivers the manager
		private void ensureManagerInstance() {
			synchronized (this.lock) {
				// An interrupt is logged and the loop keeps waiting. The thread's interrupt status
				// is not restored.
				while (this.manager == null)
					try {
						this.lock.wait();
					} catch (InterruptedException e) {
						MessagePushManager.logger.error("", e);
					}
			}
		}

		public String register(String packageName)
		{
			ensureManagerInstance();
			String result = null;
			try {
				result = this.manager.register(packageName);
			}
			catch (RemoteException e) {
				MessagePushManager.logger.error("", e);
			}

			return result;
		}

		public void unregister(String packageName) {
			ensureManagerInstance();
			try {
				this.manager.unregister(packageName);
			} catch (RemoteException e) {
				MessagePushManager.logger.error("", e);
			}
		}

		public String getDeviceToken() {
			ensureManagerInstance();
			String deviceToken = null;
			try {
				deviceToken = this.manager.getDeviceToken();
			} catch (RemoteException e) {
				MessagePushManager.logger.error("", e);
			}
			return deviceToken;
		}
	}
}
