/*
 * Handles notification pushes: each Notify_Indication message is acknowledged to the server, then
 * its fields are handed to every registered listener.
 */
package com.velnevik.mpc2.ext;

import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.core.impl.Mpc2ExtContext;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 简讯推送
 */
public class NotifyIndicationPush extends Mpc2ExtContext implements IMessageListener {
    @Override
    public void onInitialize() {
        super.addMessageListener(Mpc2Protocol.MSG.Notify_Indication, this);
    }

    @Override
    public void onRelease() {
        super.removeMessageListener(this);
    }

    @Override
    public void received(Mpc2Protocol.Message message) {
        Mpc2Protocol.Message.Builder response = Mpc2Protocol.Message.newBuilder();
        // The acknowledgement echoes the incoming sequence number and is sent before any listener
        // runs.
        response.setType(Mpc2Protocol.MSG.Notify_Received);
        response.setSequence(message.getSequence());
        sendForResult(response.build());

        Mpc2Protocol.NotifyIndication notify = message.getIndication().getNotifyIndication();
        // 通知相关的应用
        for (INotifyIndicationListener listener : mListeners) {
            listener.onNotifyIndicationReceived(notify.getAppCode(), notify.getUserCode(), notify.getContent(),
                    notify.getSendTime());
        }
    }

    public interface INotifyIndicationListener {
        public void onNotifyIndicationReceived(String appCode, String userCode, String content, long sendTime);
    }

    public NotifyIndicationPush() {
    }

    private List<INotifyIndicationListener> mListeners = new CopyOnWriteArrayList<INotifyIndicationListener>();

    /**
     * Adding the same listener twice makes it receive each push twice; unregister drops one
     * occurrence.
     */
    public void register(INotifyIndicationListener listener) {
        mListeners.add(listener);
    }

    public void unregister(INotifyIndicationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns a copy; changing the array does not change the registered listeners.
     */
    public INotifyIndicationListener[] getListeners() {
        return mListeners.toArray(new INotifyIndicationListener[0]);
    }
}
