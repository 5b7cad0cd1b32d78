package com.velnevik.mpc2.service.aidl;

/** The push service's binder: registers an app for pushes and gives out the device token. */
interface IMessagePushManager {
    String register(String appCode);
    void unregister(String appCode);
    String getDeviceToken();
}
