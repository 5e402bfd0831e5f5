package com.adobe.libs.esignservices;

import com.adobe.libs.buildingblocks.config.BBConfig;

public final class ESConfig
{

    /* true for pre-rc builds, this enables logs */

    private final static boolean PRE_RC_ONLY = BBConfig.isPreRC();

    /**
     * Logging follows the pre-RC flag; both values are fixed when the class loads.
     */
    private final static boolean SHOW_LOGS = PRE_RC_ONLY;

    private ESConfig()
    {
        // do not instantiate
    }

    public static boolean isPreRC()
    {
        return PRE_RC_ONLY;
    }

    public static boolean showLogs()
    {
        return SHOW_LOGS;
    }
}
