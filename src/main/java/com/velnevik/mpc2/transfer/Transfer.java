/*
 * Holds at most one socket at a time, and that field also identifies the live connection, so a
 * close from a stale reader or sender is ignored. Only the daemon reader thread reads, and writes
 * are serialised on the output stream. Both listener lists are copy-on-write, so listeners can be
 * added while messages flow.
 */
package com.velnevik.mpc2.transfer;

import com.velnevik.mpc2.core.IMessageReceiveListener;
import com.velnevik.mpc2.core.ITransferCloseListener;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * <p>
 * 网络数据收发：到推送服务端的 TCP 链接，每帧是 varint32 长度前缀的 Mpc2Protocol.Message
 * </p>
 * startup 在返回前完成连接；读取线程把每条消息交给接收监听器；对端关闭或读写失败时以
 * onTransferClosed(true, cause) 通知关闭监听器，本地 shutdown 不通知。send 在链接断开时不抛异常。
 */
public class Transfer {
    private final static Logger logger = Logger.getLogger(Transfer.class);
    /**
     * 15 * 1000 ms = 15 s, used only for connecting; no read timeout is set, so the reader blocks
     * until data arrives or the socket closes.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private final List<IMessageReceiveListener> receiveListeners = new CopyOnWriteArrayList<IMessageReceiveListener>();
    private final List<ITransferCloseListener> closeListeners = new CopyOnWriteArrayList<ITransferCloseListener>();
    private Socket socket;
    private OutputStream out;

    public void addMessageReceiveListener(IMessageReceiveListener listener) {
        receiveListeners.add(listener);
    }

    public void addTransferCloseListener(ITransferCloseListener listener) {
        closeListeners.add(listener);
    }

    public void startup(String host, int port) throws Exception {
        final Socket s = new Socket();
        s.setKeepAlive(true);
        // A failure throws here, before any field is set or the thread starts.
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        // Socket and stream are published together so send and close never see one without the
        // other.
        synchronized (this) {
            socket = s;
            out = s.getOutputStream();
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reader keeps its own socket reference, so it can only ever close the socket
                // it read from.
                read(s);
            }
        }, "Mpc2 Transfer Reader");
        // Daemon, so a read that is still blocked never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            InputStream in = s.getInputStream();
            Mpc2Protocol.Message message;
            // parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
            while ((message = Mpc2Protocol.Message.parseDelimitedFrom(in)) != null) {
                // Listeners run on this thread, so a slow one delays every later frame.
                for (IMessageReceiveListener listener : receiveListeners) {
                    listener.onMessageReceived(message);
                }
            }
            // A non-null cause marks a peer close, so the close listeners are told.
            close(s, new EOFException("closed by peer"));
        } catch (IOException e) {
            close(s, e);
        }
    }

    /*
     * 只关闭仍是当前链接的 socket；cause 为 null 表示本地关闭，不通知监听器
     */
    private void close(Socket s, Exception cause) {
        synchronized (this) {
            // Skips a socket that is already closed or replaced, so listeners are notified once
            // even when the reader and a sender both fail.
            if (socket != s) {
                return;
            }
            socket = null;
            out = null;
        }
        try {
            // Closing also unblocks the reader, whose IOException then hits the stale check above.
            s.close();
        } catch (IOException e) {
            logger.error("", e);
        }
        if (cause != null) {
            for (ITransferCloseListener listener : closeListeners) {
                listener.onTransferClosed(true, cause);
            }
        }
    }

    public void shutdown() {
        // Unlocked read; close re-checks it under the lock.
        Socket s = socket;
        if (s != null) {
            close(s, null);
        }
    }

    public synchronized boolean isClosed() {
        return socket == null;
    }

    public void send(Mpc2Protocol.Message message) {
        Socket s;
        OutputStream o;
        // The pair is copied under the lock and written outside it, so a concurrent close surfaces
        // as an IOException below.
        synchronized (this) {
            s = socket;
            o = out;
        }
        if (s == null) {
            logger.debug("not connected, dropped: " + message.getType());
            return;
        }
        try {
            // Locking on the stream keeps frames from concurrent senders from interleaving.
            synchronized (o) {
                message.writeDelimitedTo(o);
                o.flush();
            }
        } catch (IOException e) {
            close(s, e);
        }
    }
}
