package com.adobe.libs.services.config;

import com.adobe.libs.buildingblocks.config.BBConfig;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;

/**
 * Provides global configuration for the services library.
 */
public final class SVConfig
{
    /**
     * Fixed at class load; pre-RC builds log, may use stage or custom servers and check threads.
     */
    public static final boolean PRE_RC_ONLY = BBConfig.isPreRC();

    private SVConfig()
    {
    }

    /**
     * No wallet test switch exists in this build, so only pre-RC builds qualify.
     */
    public static boolean isGoogleWalletTestingEnabledOrPreRC()
    {
        return PRE_RC_ONLY;
    }

    /**
     * The cloud cache lives in the app's private internal storage.
     */
    public static BBServicesUtils.CacheLocationValue getCloudCacheLocationPreference()
    {
        return BBServicesUtils.CacheLocationValue.CACHE_LOCATION_INTERNAL_VALUE;
    }
}
