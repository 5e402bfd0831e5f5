/*
 * Build flags: PRE_RC_ONLY mirrors BBConfig.isPreRC, and SHOW_LOGS follows it.
 */
package com.adobe.libs.connectors;

import com.adobe.libs.buildingblocks.config.BBConfig;

public final class
CNConfig
{
    public final static boolean PRE_RC_ONLY = BBConfig.isPreRC();
    public final static boolean SHOW_LOGS = PRE_RC_ONLY;
    private CNConfig() {}
}
