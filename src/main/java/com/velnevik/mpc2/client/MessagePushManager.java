/*
 * Static client-side entry point for a push service inside the same app package: it starts and
 * stops the service, stores settings, and makes calls to it over a bound AIDL interface. Every
 * service intent uses a fixed action, with ".packageName" appended when the "singleProject" flag
 * in the "mpc2" SharedPreferences is true. register, unregister and getDeviceToken each bind a
 * fresh connection, block until the binder arrives, make one remote call and then unbind. The
 * heartbeat interval and notify limit are written to the same preferences file. getKeeperTime
 * reads through the context saved by startMpc2Service, so that call must come first.
 */
package com.velnevik.mpc2.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnevik.mpc2.service.aidl.IMessagePushManager;

import org.apache.log4j.Logger;

/**
 * <p>
 *     跟推送相关接口入口类
 * </p>
 */
public class MessagePushManager {
    private static final Logger logger = Logger.getLogger(MessagePushManager.class);
    private static final String ACTION_MESSAGE_PUSH_SERVICE = "com.velnevik.intent.service.mpc2.MESSAGE_PUSH_SERVICE";
    /**
     * Intent extra keys that carry the server host and port to the started service.
     */
    private static final String MPC2_HOST = "xmppHost";
    private static final String MPC2_PORT = "xmppPort";

    /**
     * Set only by startMpc2Service and read only by getKeeperTime; stays null until a start call
     * has run in this process.
     */
    private static Context context;

    /**
     *
     * <p>
     *     设置是否为单项目部署。单项目部署时，服务名称为 ACTION_MESSAGE_PUSH_SERVICE + "." + packageName，
     *     否则为 ACTION_MESSAGE_PUSH_SERVICE
     * </p>
     *
     * @param context 上下文
     * @param singleProject 是否是单项目部署
     * @return 是否处理成功
     */
    public static boolean setSingleProject(Context context, boolean singleProject) {
        // commit writes synchronously and returns whether the write succeeded. The flag changes
        // the intent action for every later start, stop and bind.
        return context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).edit().putBoolean("singleProject", singleProject).commit();
    }

    private static boolean isSingleProject(Context context) {
        // Defaults to false, which selects the plain action without the package suffix.
        return context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).getBoolean("singleProject", false);
    }

    /**
     * bindService is asynchronous, so the connection is returned before onServiceConnected has
     * run; its methods wait for the binder themselves.
     */
    private static MyServiceConnection createMyConnection(Context context) {
        MyServiceConnection myConnection = new MyServiceConnection();
        if(isSingleProject(context)) {
            // For a package "com.example.app" the action becomes ACTION_MESSAGE_PUSH_SERVICE +
            // ".com.example.app". setPackage limits the match to this app's own components.
            context.bindService(new Intent(ACTION_MESSAGE_PUSH_SERVICE + "." + context.getPackageName()).setPackage(context.getPackageName()), myConnection, Context.BIND_AUTO_CREATE);
        } else {
            context.bindService(new Intent(ACTION_MESSAGE_PUSH_SERVICE).setPackage(context.getPackageName()), myConnection, Context.BIND_AUTO_CREATE);
        }
        return myConnection;
    }

    private static void releaseMyConnection(Context context, MyServiceConnection myConnection) {
        context.unbindService(myConnection);
    }

    /**
     * <p>
     * 在合适的位置启动MPC2服务
     * </p>
     * @param context		上下文
     * @param host	服务端地址
     * @param port	服务端端口
     */
    public static void startMpc2Service(Context context, String host, int port) {
        MessagePushManager.context = context;
        Intent intent = null;
        // Uses the same action choice as createMyConnection and stopMpc2Service, so start, bind
        // and stop all reach the same service.
        if(isSingleProject(context)) {
            intent = new Intent(ACTION_MESSAGE_PUSH_SERVICE + "." + context.getPackageName());
        } else {
            intent = new Intent(ACTION_MESSAGE_PUSH_SERVICE);
        }
        intent.setPackage(context.getPackageName());
        // host may be null and port 0 when this is reached through the one-argument overload.
        intent.putExtra(MPC2_HOST, host);
        intent.putExtra(MPC2_PORT, port);
        context.startService(intent);
    }

    /**
     * 启动服务 (生产环境本方法可以在SplashActivity中调用)
     *
     * @param context 上下文
     */
    public static void startMpc2Service(Context context) {
        // Starts the service with a null host and port 0 in the extras.
        startMpc2Service(context, null, 0);
    }

    /**
     * <p>
     *     设置心跳包发包时间间隔，默认时间是 60000 毫秒。
     * 可在 Application 的  onCreate() 中调用，进而对sp进行更改，服务启动时，先读取sp，进而刷新心跳时间设置
     * 也可在调用startMpc2Service方法前，直接调用本方法，注意传入参数一定是毫秒时间
     * </p>
     *
     * @param context		上下文
     * @param time  心跳包发包时间间隔
     */
    public static void setKeeperTime(Context context,int time){
        // The value is stored as given, without a range check, and is read as milliseconds.
        context.getSharedPreferences("mpc2",Context.MODE_PRIVATE).edit().putInt("KeeperTime",time).commit();
    }

    public static int getKeeperTime(){
        // Defaults to 1*60*1000 = 60000 ms. It uses the static context, so a NullPointerException
        // occurs if startMpc2Service has not run.
        return context.getSharedPreferences("mpc2",Context.MODE_PRIVATE).getInt("KeeperTime",1*60*1000);
    }

    /**
     * <p>
     *     设置离线消息保持数量，默认保留离线消息的最大condition id，与相应数量的离线消息
     * 可在 Application 的  onCreate() 中调用，进而对sp进行更改
     * </p>
     *
     * @param context		上下文
     * @param limit  离线消息保持数量
     */
    public static void setNotifyLimit(Context context,int limit){
        context.getSharedPreferences("mpc2", Context.MODE_PRIVATE).edit().putInt("NotifyLimit",limit).commit();
    }

    /**
     * 停止运行MPC2服务
     *
     * @param context 上下文
     */
    public static void stopMpc2Service(Context context) {
        Intent intent = null;
        if(isSingleProject(context)) {
            intent = new Intent(ACTION_MESSAGE_PUSH_SERVICE + "." + context.getPackageName());
        } else {
            intent = new Intent(ACTION_MESSAGE_PUSH_SERVICE);
        }
        intent.setPackage(context.getPackageName());
        // Builds the same intent that startMpc2Service used, so stopService targets the same
        // component.
        context.stopService(intent);
    }

    /**
     * <p>
     * 注册设备
     * 注意，若应用有主动调用该方法注册的需求的话要在Application的onCreate方法或者晚于该方法的生命
     * 周期方法再调用该方法，否则绑定服务时无法获取IMessagePushManger的服务注册失败
     * </p>
     * @param context
     * @return {@link String}
     *             		<p>
     * 				若注册成功，返回新生成的设备令牌deviceToken，若之前已经生成，则返回之前生成的deviceToken
     * 				</p>
     * 				<p>
     * 				若注册失败，返回null
     * 				</p>
     */
    public static String register(Context context) {
        // Bind, call, then unbind. The call blocks inside the connection until the service is
        // connected.
        MyServiceConnection myConnection = createMyConnection(context);
        String deviceToken = myConnection.register(context.getPackageName());
        releaseMyConnection(context, myConnection);
        return deviceToken;
    }

    /**
     * <p>
     * 注销设备
     * </p>
     * @param context
     */
    public static void unregister(Context context) {
        MyServiceConnection myConnection = createMyConnection(context);
        myConnection.unregister(context.getPackageName());
        releaseMyConnection(context, myConnection);
    }

    /**
     * <p>
     * 获取设备令牌
     * </p>
     * @param context 上下文
     * @return {@link String} 若已经注册设备，则返回此前生成的设备令牌，否则返回null
     */
    public static String getDeviceToken(Context context) {
        MyServiceConnection myConnection = createMyConnection(context);
        String deviceToken = myConnection.getDeviceToken();
        releaseMyConnection(context, myConnection);
        return deviceToken;
    }

    /**
     * One instance per public call. It turns the asynchronous bind callback into a blocking wait
     * that its methods share through lock.
     */
    private static class MyServiceConnection implements ServiceConnection {
        private Object lock = new Object();
        private IMessagePushManager manager;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // manager is assigned before the notify, and the waiting loop re-checks manager under
            // the lock. A connection that arrives before the wait starts therefore skips waiting
            // altogether.
            manager =  IMessagePushManager.Stub.asInterface(service);
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the next ensureManagerInstance on this instance waits again for
            // a reconnect.
            manager = null;
        }

        /**
         * Blocks the calling thread until onServiceConnected has set manager. Android delivers
         * that callback on the main thread.
         */
        private void ensureManagerInstance() {
            synchronized (lock) {
                while(manager == null) {
                    try {
                        // An interrupt is logged and the loop continues, so interruption does not
                        // end the wait.
                        lock.wait();
                    } catch (InterruptedException e) {
                        logger.error("", e);
                    }
                }
            }
        }

        /**
         * 注册设备，注意，若应用有主动调用该方法注册的需求的话要在Application的onCreate方法或者晚于该方法的生命
         * 周期方法再调用该方法，否则绑定服务时无法获取IMessagePushManger的服务注册失败
         * @param packageName 包名称
         * @return {@link String}
         *             		<p>
         * 				若注册成功，返回新生成的设备令牌deviceToken，若之前已经生成，则返回之前生成的deviceToken
         * 				</p>
         * 				<p>
         * 				若注册失败，返回null
         * 				</p>
         */
        public String register(String packageName) {
            ensureManagerInstance();
            try {
                // A RemoteException is logged, and the method falls through to return null.
                return manager.register(packageName);
            } catch (RemoteException e) {
                logger.error("", e);
            }
            return null;
        }

        /**
         * 注销设备
         * @param packageName 包名称
         */
        public void unregister(String packageName) {
            ensureManagerInstance();
            try {
                // A RemoteException is only logged; the caller gets no signal of failure.
                manager.unregister(packageName);
            } catch (RemoteException e) {
               logger.error("", e);
            }
        }

        /**
         * 获取设备令牌
         * @return {@link String} 若已经注册设备，则返回此前生成的设备令牌，否则返回null
         */
        public String getDeviceToken() {
            ensureManagerInstance();
            try {
                // Returns null both when the service has no token and when the remote call fails.
                return manager.getDeviceToken();
            } catch (RemoteException e) {
                logger.error("", e);
            }
            return null;
        }
    }
}
