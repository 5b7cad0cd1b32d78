/*
 * Login response fields filled from the XMas response: result and message, the session id, the
 * user's details and a list of app version entries.
 */
package com.velnevik.lightapp.data.resp;

import com.velnevik.xmas.data.XMasResponse;

import java.util.List;

public class LoginResp extends XMasResponse{

    public String result;
    public String message;
    public String sessionid;
    public User user;
    public List<UpdateInfo> versionList;

    public static class User{

        public String id;
        public String realName;
        public String jobNum;
        public String departmentName;
        public String englishName;
    }

    public static class UpdateInfo{
        public String fileName;
        public String appCode;
        public String versionNum;

    }
}
