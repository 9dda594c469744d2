package com.lanbero.gamesdk.utils;

import java.util.Map;

public class SafeMap {
    /**
     * The value under key, or defValue when the map or the value is missing.
     */
    @SuppressWarnings("unchecked")
    public static <T> T transformTo(Map map, String key, T defValue) {
        Object value = map == null ? null : map.get(key);
        return value == null ? defValue : (T) value;
    }
}
