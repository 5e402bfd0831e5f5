package com.adobe.libs.buildingblocks.config;

/**
 * Provides global configuration for Building Blocks
 */
public final class BBConfig
{
    /**
     * Process-wide flag. It stays false until enablePreRC is called, and nothing here sets it back
     * to false.
     */
    private static boolean PRE_RC_ONLY = false;

    private BBConfig()
    {
    }

    /**
     * Specifies whether pre-RC mode is enabled.
     *
     * @return whether pre-RC mode is enabled
     */
    public static boolean isPreRC()
    {
        return PRE_RC_ONLY;
    }

    /**
     * Defaults to <code>false</code>.
     * Enables pre-RC mode.
     */
    public static void enablePreRC()
    {
        PRE_RC_ONLY = true;
    }
}
