/*
 * Base request for this app on the XMas framework: it builds the full service URL from
 * configuration and supplies a fixed key code and the package name as the app code.
 */
package com.velnevik.lightapp.data.req;

import com.velnevik.common.JQApplication;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.log.JQLogger;
import com.velnevik.xmas.data.XMasRequest;

/**
 * @description 基础的请求对象
 */
public class BaseRequest extends XMasRequest {

    private static final boolean ENCRYPTED = false;

    public BaseRequest(String servicePath, String reqCode, boolean isNeedSession, boolean isEncrypted) {
        // If the domain gives A and webServerPath gives B, service path login becomes A + B +
        // "/login".
        super(JQFrameworkConfig.getInst().getDomain() + JQFrameworkConfig.getInst().getConfigValue("webServerPath") + "/" + servicePath, reqCode, isNeedSession, isEncrypted);
    }

    public BaseRequest(String servicePath, String reqCode, boolean isNeedSession, boolean isEncrypted, boolean isOriginPath) {
        // servicePath is passed on as the complete address, with no domain or webServerPath
        // prepended.
        super(servicePath, reqCode, isNeedSession, isEncrypted);
    }

    public BaseRequest(String servicePath, String reqCode) {
        // Requests built this way need no session and use ENCRYPTED, which is false.
        this(servicePath, reqCode, false, ENCRYPTED);
    }

    public BaseRequest(String servicePath) {
        // The request code is the same string as the service path.
        this(servicePath, servicePath);
    }

    JQLogger LOG = JQLogger.getLogger(BaseRequest.class);

    @Override
    public String getKeyCode() {
        return "YOUR_KEY_CODE";
    }

    @Override
    public String getAppCode() {
        return JQApplication.getInst().getPackageName();
    }

}
