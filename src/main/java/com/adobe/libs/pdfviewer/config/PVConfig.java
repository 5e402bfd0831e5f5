/*
 * Holds one flag, read once from BBConfig when the class loads, and cannot be instantiated.
 */
package com.adobe.libs.pdfviewer.config;

import com.adobe.libs.buildingblocks.config.BBConfig;

public final class PVConfig
{
	public static final boolean PRE_RC_ONLY =  BBConfig.isPreRC();
	
	private PVConfig() {}
}
