/*
 * Keeps one process-wide key/value map and saves it as JSON in shared preferences under
 * "globalObject". getInst builds the single instance on first use, restoring it from the saved
 * JSON when there is any, and records the latest context. putObject writes the whole map back on
 * every call, so the other methods change only the in-memory copy until the next put.
 */
package com.velnevik.lightapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class JQGlobalObjectUtil {

    private static JQGlobalObjectUtil objStores = null;
    private Map<String, Object> stores;
    private static Context mContext ;

    private JQGlobalObjectUtil() {
        stores = new HashMap<String, Object>();
    }


    public static JQGlobalObjectUtil getInst(Context context) {
        if (objStores == null){
            // Gson reads and writes only the instance field stores, since it skips static fields
            // by default. Restored values come back as Gson's generic types (numbers as Double,
            // objects as maps), not their original classes.
            String json = SharePreferencesUtils.getStringValue(context , "globalObject");
            if (!TextUtils.isEmpty(json)){
                Gson gson = new Gson();
                objStores = gson.fromJson(json , JQGlobalObjectUtil.class);
            }
            else{
                objStores = new JQGlobalObjectUtil();
            }
        }
        // Every call replaces the context that putObject saves through, even when the instance
        // already exists.
        mContext = context ;
        return objStores;
    }

    /**
     * 把一个对象放到objStores中去，下一次进入程序还可以使用
     * @param key
     * @param object
     */
    public void putObject(String key, Object object) {
        stores.put(key, object);
        try {
            Gson gson = new Gson();
            // Serializes the whole map, not just the new entry. A value Gson cannot serialize
            // lands in the catch and is only logged, but it stays in memory.
            String json = gson.toJson(objStores);
            SharePreferencesUtils.save(mContext, "globalObject", json);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据关键字获取一个对象
     * @param key
     * @return
     */
    public Object getObject(String key) {
        if (stores.containsKey(key)){
            return stores.get(key);
        }
        else {
            return null ;
        }

    }

    /**
     * 根据关键字删除一个对象
     * @param key
     * @return
     */
    public boolean removeObject(String key) {
        // Returns true only if the key was present. Nothing is saved here, so the removal is kept
        // only if a later putObject rewrites the map.
        boolean hasObj = false ;
        if (stores.containsKey(key)){
            stores.remove(key);
            hasObj = true ;
        }
        return hasObj;
    }


    public void removeAll() {
        if (!stores.isEmpty()){
            stores.clear();
        }
    }


}
