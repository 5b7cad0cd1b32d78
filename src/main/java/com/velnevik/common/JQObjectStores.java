/*
 * Process-wide key-to-object store reached through a lazily created single instance, so any
 * callers using the same key read the same object.
 */
package com.velnevik.common;

import java.util.HashMap;
import java.util.Map;

public class JQObjectStores {
	private static JQObjectStores objStores;
	
	private Map<String, Object> stores = new HashMap<String, Object>();
	
	private JQObjectStores() {}
	
	public static JQObjectStores getInst() {
		if (objStores == null) {
			objStores = new JQObjectStores();
		}
		
		return objStores;
	}
	
	public void putObject(String key, Object obj) {
		stores.put(key, obj);
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public Object getObject(String key) {
		Object obj = null;
		
		if (stores.containsKey(key)) {
			obj = stores.get(key);
		}
		return obj;
	}
	
	/**
	 * True only if the key was present, even when its stored value was null.
	 */
	public boolean removeObject(String key) {
		boolean isRemove = false;
		if (stores.containsKey(key)) {
			stores.remove(key);
			isRemove = true;
		} 
		
		return isRemove;
	}
	
	public void removeAll() {
		if (!stores.isEmpty()) {
			stores.clear();
		}
	}
}
