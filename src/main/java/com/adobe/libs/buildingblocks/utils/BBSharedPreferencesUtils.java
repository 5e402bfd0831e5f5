/*
 * Static helpers over Android SharedPreferences: one writes a single boolean, and the other copies
 * every entry of one preferences file into another. The copy picks the typed put method from each
 * value's runtime class and commits the whole copy with one apply.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class BBSharedPreferencesUtils
{
    private BBSharedPreferencesUtils()
    {
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value)
    {
        // apply() updates memory at once and writes to disk in the background, returning no
        // success result.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Copies every entry of source into destination, keeping each value's type.
     */
    @SuppressWarnings("unchecked")
    public static void copySharedPreferences(SharedPreferences source, SharedPreferences destination)
    {
        SharedPreferences.Editor editor = destination.edit();
        for (Map.Entry<String, ?> entry : source.getAll().entrySet())
        {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean)
            {
                editor.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                editor.putInt(key, (Integer) value);
            }
            else if (value instanceof Long)
            {
                editor.putLong(key, (Long) value);
            }
            else if (value instanceof Float)
            {
                editor.putFloat(key, (Float) value);
            }
            else if (value instanceof Set)
            {
                // The cast is unchecked, so the set's elements are assumed to be Strings, the only
                // element type SharedPreferences string sets hold.
                editor.putStringSet(key, (Set<String>) value);
            }
            else if (value != null)
            {
                // Strings land here and are stored unchanged by toString(); null values are
                // skipped, and destination keys that source lacks are left in place.
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
    }
}
