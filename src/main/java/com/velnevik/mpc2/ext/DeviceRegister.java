/*
 * Registers this device with the server and returns the device token from the reply. The request
 * is wrapped as a Device_Register_Request message with a fresh sequence number and sent through
 * the inherited context. The call then blocks until the collector yields a reply or its wait ends.
 */
package com.velnevik.mpc2.ext;

import android.os.Build;

import com.velnevik.mpc2.core.IResultCollector;
import com.velnevik.mpc2.core.impl.Mpc2ExtContext;
import com.velnevik.mpc2.exception.ClientException;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;
import com.velnevik.mpc2.util.SequenceMaker;

import org.apache.log4j.Logger;

/**
 * 设备注册，获取所拥有的TokenCode
 */
public class DeviceRegister extends Mpc2ExtContext {
	private static final Logger logger = Logger.getLogger(DeviceRegister.class);

    private String oldDeviceCode;

    public String deviceRegister(String deviceCode) throws ClientException {
    	// A null code reuses the code from the last non-null call, so re-registration after a lost
    	// connection needs no argument.
    	if(deviceCode == null){
    		deviceCode = oldDeviceCode;
    	} else {
    		if(!deviceCode.equals(oldDeviceCode)){
    			oldDeviceCode = deviceCode;
    		}
    	}
        Mpc2Protocol.DeviceRegisterRequest.Builder builder = Mpc2Protocol.DeviceRegisterRequest.newBuilder();
        builder.setDeviceType("android");
        builder.setDeviceCode(deviceCode);
        builder.setPushType("mpc");
        builder.setOs(String.valueOf(getAndroidSDKVersion()));

        Mpc2Protocol.Request.Builder requestBuilder = Mpc2Protocol.Request.newBuilder();
        requestBuilder.setDeviceRegisterRequest(builder);

        Mpc2Protocol.Message.Builder messageBuilder = Mpc2Protocol.Message.newBuilder();
        messageBuilder.setRequest(requestBuilder);
        messageBuilder.setType(Mpc2Protocol.MSG.Device_Register_Request);
        messageBuilder.setSequence(SequenceMaker.next());

        Mpc2Protocol.Message message = messageBuilder.build();

        IResultCollector resultCollector = this.sendForResult(message);
        // The wait and the exception lookup use the same waiting timer; a null reply means no
        // answer came in time, and the collector's exception is thrown instead.
        Mpc2Protocol.Message response = resultCollector.getResult(this.getWaitingTimer());
        if (response == null) {
            throw resultCollector.getException(this.getWaitingTimer());
        }

        return response.getResponse().getDeviceRegisterResponse().getDeviceToken();
    }

	// 先通过反射读取 SDK_INT，失败时再读取 SDK，都失败则返回 0
	private int getAndroidSDKVersion() {
		// Stays 0 if neither field can be read.
		int version = 0;
		try {
			version = Build.VERSION.class.getDeclaredField(
					"SDK_INT").getInt(null);
		} catch (Exception e) {
			logger.error("", e);
			try {
				version = Build.VERSION.class.getDeclaredField(
						"SDK").getInt(null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return version;
	}
	
}
