package com.adobe.libs.raw;

import com.adobe.libs.utils.EMMRestrictionsManager;

/**
 * One method that reports the EMMRestrictionsManager.EMM value an implementer uses.
 */
public interface RAWEMMInterface
{
	public EMMRestrictionsManager.EMM getEMMName();
}
