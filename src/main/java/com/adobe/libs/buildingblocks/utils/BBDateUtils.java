package com.adobe.libs.buildingblocks.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BBDateUtils
{
    private BBDateUtils()
    {
    }

    /**
     * The current time as text that sorts in time order.
     */
    public static String getCurrentDateTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
