/*
 * Launcher tile data that adds a type string, three text lines, a message count, a weather icon,
 * an icon extension and a file bitmap to the base item. Every constructor ends in the six-argument
 * one, which passes the title and the numeric type to the base class.
 */
package com.velnevik.lightapp.launcher2;

import android.graphics.Bitmap;

import com.velnevik.ui.launcher.LauncherItemData;

/**
 * 自定义的LauncherItemData，包含类型type及多行文本
 */
public class NewLauncherItemData extends LauncherItemData{

    /**
     * No constructor sets this; the int type passed to a constructor goes to the base class
     * instead.
     */
    public String type;

    public String lineText1 ;

    public String lineText2 ;

    public String lineText3 ;

    public String messageNum;

    public int weatherIcon;

    public String iconExt;

    public Bitmap fileIcon;

    /**
     * This constructor and the iconExt one use numeric type 0 and leave all text lines and the
     * message count as empty strings.
     */
    public NewLauncherItemData(String title, Bitmap fileIcon) {
        this(title,0);
        this.fileIcon = fileIcon;
    }

    public NewLauncherItemData(String title, String iconExt) {
        this(title,0);
        this.iconExt = iconExt;
    }

    public NewLauncherItemData(String title, int type) {
        this(title, type, "", "", "", "");
    }

    public NewLauncherItemData(String title, int type, String lineText1, String lineText2, String lineText3, String messageText) {
        super(title, type);
        this.lineText1 = lineText1;
        this.lineText2 = lineText2;
        this.lineText3 = lineText3;
        this.messageNum = messageText;
    }
}
