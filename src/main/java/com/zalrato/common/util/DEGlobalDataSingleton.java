package com.zalrato.common.util;

import java.util.HashMap;

/** Values the screens share while the app runs, by key. */
public class DEGlobalDataSingleton {

    private static final DEGlobalDataSingleton instance = new DEGlobalDataSingleton();
    private final HashMap<String, String> globalData = new HashMap<>();

    public static DEGlobalDataSingleton getInstance() {
        return instance;
    }

    public void addGlobalData(String key, String value) {
        globalData.put(key, value);
    }
}
