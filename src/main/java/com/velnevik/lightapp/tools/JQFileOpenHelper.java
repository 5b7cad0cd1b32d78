package com.velnevik.lightapp.tools;

import android.content.Context;

import com.velnevik.lightapp.util.JQOpenFileHelper;

import java.io.File;

/*
 * 用外部应用打开文件，按扩展名选择打开方式
 */
public class JQFileOpenHelper {

    public static void open(Context context, File file) {
        new JQOpenFileHelper(context).openFile(context, file);
    }
}
