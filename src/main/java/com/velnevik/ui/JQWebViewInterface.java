package com.velnevik.ui;

/**
 * Webview的协议交互
 */
public interface JQWebViewInterface {

    /**
     * 用于跳转
     */
    void jqPost(String title, String data);

    /**
     * 下载
     */
    void jqDownload(String filesize, String fileName);

    /**
     * 退出当前应用
     */
    void jqSkipout();

    /**
     * Passes three strings from the web side as they are, with no format enforced here.
     */
    void jqListener(String content, String people, String c);

    /**
     * 选择联系人
     */
    void jqSelect(String name, String account);

    /**
     * 选择一个联系人
     */
    void jqSelectPeople(String name, String account);

}
