/*
 * Reads and writes single values in a named private SharedPreferences file, picking the typed
 * accessor from the runtime class of the value. PREFS_FILE and the KEY_ strings are shared names
 * that callers pass in. Only Integer, Boolean, String, Float and Long are handled.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    // 默认的文件名称
    public static String PREFS_FILE = "conf";

    public static String KEY_NEW_INSTALL_TIME = "new_install_time";
    public static String KEY_IS_AGREE = "is_agree";
    public static String KEY_GAME_NAME = "game_name";
    /**
     * 根据key获取指定的值
     *
     * @param defaultValue 默认值
     */
    public static Object getValue(Context context,String prefsName, String key, Object defaultValue) {
        // The type of the default picks the getter, so getValue(ctx, PREFS_FILE, KEY_IS_AGREE,
        // false) reads a boolean. A null default throws, and any other type returns null.
        String type = defaultValue.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Object value = null;
        if ("Integer".equals(type)) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if ("Boolean".equals(type)) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        } else if ("String".equals(type)) {
            value = sp.getString(key, (String) defaultValue);
        } else if ("Float".equals(type)) {
            value = sp.getFloat(key, (Float) defaultValue);
        } else if ("Long".equals(type)) {
            value = sp.getLong(key, (Long) defaultValue);
        }
        return value;
    }

    /**
     * 存储KEY的值，使用系统的提交的方法
     */
    public static void putValue(Context context, String prefsName, String key, Object value) {
        // A value of another type, such as a Double, reaches commit with nothing written.
        String type = value.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }
        // commit writes synchronously on the calling thread before it returns.
        editor.commit();
    }

}
