/*
 * Keeps the connection alive by sending a ping on a background thread every keeperTime
 * milliseconds and by reacting to failures. The listener callbacks and the thread share hasError:
 * a failed ping reply or a transfer closed by an exception sets it. The thread then waits for
 * reconnection with growing delays and registers the device again. onInitialize must run before
 * start, since it creates the runnable that start and stop drive.
 */
package com.velnevik.mpc2.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.core.IMpc2Client;
import com.velnevik.mpc2.core.impl.Mpc2Client;
import com.velnevik.mpc2.core.impl.Mpc2ExtContext;
import com.velnevik.mpc2.exception.ClientException;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;
import com.velnevik.mpc2.util.SequenceMaker;

import org.apache.log4j.Logger;

/**
 * 保活的工作
 */
public class Keeper extends Mpc2ExtContext implements IMessageListener {

    private static final String TAG = Keeper.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(Keeper.class);

    private KeeperRunnable keeper;

    /**
     * Written by listener callbacks and read by the keeper thread; true sends the loop into
     * reconnection instead of pinging.
     */
    private boolean hasError;

    // 默认60000毫秒，超过此时间，发送保活信号
    private static long keeperTime = 60 * 1000;

    @Override
    public void onInitialize() {
        keeper = new KeeperRunnable();
        /**
         * 保活的返回信息。
         */
        super.addMessageListener(Mpc2Protocol.MSG.ping_Response, this);
    }

    @Override
    public void onRelease() {
        super.removeMessageListener(this);
    }

    @Override
    public void received(Mpc2Protocol.Message message) {
        Log.d(TAG, "keeper received: " + message.toString());
        boolean resultFlag = message.getResponse().getResultFlag();
        // 不成功
        if (!resultFlag) {
            // 保活失败，重新进行设备注册
            try {
                // A rejected ping triggers re-registration with the last device code; if that
                // fails, the thread switches to reconnecting.
                Mpc2Client.forDefault().createMpc2ExtClient(DeviceRegister.class).deviceRegister(null);
            } catch (ClientException e) {
                logger.error("", e);
                hasError = true;
            }
        }
    }

    @Override
    public void onTransferClosed(boolean byException, Exception e) {
        logger.debug("onTransferClosed byException:" + byException + " e:" + e);
        // A normal close clears the flag; only a close with an exception interrupts the sleeping
        // thread so it reconnects at once.
        hasError = byException;
        if (hasError) {
            keeper.wakeUp();
        }
        logger.error("", e);
    }

    public void start(Context context) {
        SharedPreferences config = context.getSharedPreferences("mpc2", Context.MODE_PRIVATE);
        // The stored value is in seconds; the default 60 gives 60000 ms.
        keeperTime = (config.getInt("KeeperTime", 60)) * 1000;
        keeper.start();
    }

    public void stop() {
        keeper.stop();
    }

    private class KeeperRunnable implements Runnable {

        private Thread keeperThread;

        private boolean done = true;

        /**
         * Only a stopped keeper starts, and a new thread is made unless the previous one is still
         * alive.
         */
        public void start() {
            if (done) {
                done = false;
                if (keeperThread == null || !keeperThread.isAlive()) {
                    keeperThread = new Thread(this);
                    keeperThread.start();
                }
            }
        }

        public void stop() {
            if (!done) {
                if (keeperThread != null && keeperThread.isAlive()) {
                    keeperThread.interrupt();
                    keeperThread = null;
                }
                done = true;
            }
        }

        public void wakeUp() {
            if (keeperThread != null && keeperThread.isAlive()) {
                keeperThread.interrupt();
            }
        }

        /**
         * Seconds to wait before each reconnect attempt; attempts past the tenth keep using the
         * last entry.
         */
        private long[] reconnectDelays = new long[]{0, 1, 1, 5, 5, 10, 10, 30, 60, 300};

        @Override
        public void run() {
            while (!done) {
                logger.debug("hasError:" + hasError);
                if (!hasError) {
                    Mpc2Protocol.Message.Builder builder = Mpc2Protocol.Message.newBuilder();
                    builder.setType(Mpc2Protocol.MSG.ping_Request);
                    builder.setSequence(SequenceMaker.next());
                    // The reply is not read here; ping responses come back through received.
                    Keeper.this.sendForResult(builder.build());
                } else {
                    logger.debug("call fireWaitReconnect()");
                    // Blocks until the client reports a connection or the keeper is stopped.
                    this.fireWaitReconnect();
                    hasError = false;
                    try {
                        // 继续尝试设备注册
                        Mpc2Client.forDefault().createMpc2ExtClient(DeviceRegister.class).deviceRegister(null);
                    } catch (ClientException e) {
                        logger.error("", e);
                        hasError = true;
                    }
                }

                // Sleeping is skipped after an error so the loop goes straight back to
                // reconnecting; wakeUp's interrupt ends the sleep early and the loop re-checks
                // hasError.
                if (!hasError) {
                    try {
                        Thread.sleep(keeperTime);
                    } catch (InterruptedException e) {
                        logger.error("", e);
                    }
                }
            }
        }

        private void fireWaitReconnect() {
            logger.debug("fireWaitReconnect");
            IMpc2Client mpcClient = Mpc2Client.forDefault();
            int count = 0;
            // stop() ends the waiting too: its interrupt only cuts a sleep short.
            while (!done && !mpcClient.isConnected()) {
                try {
                    logger.debug("count = " + count);
                    // For example count 3 waits 5000 ms, and count 12 is capped to index 9,
                    // waiting 300000 ms.
                    long time = reconnectDelays[count >= 10 ? 9 : count] * 1000;
                    Thread.sleep(time);
                    mpcClient.reConnect();
                } catch (Exception e) {
                    logger.error("", e);
                }
                count++;
            }
        }
    }

}
