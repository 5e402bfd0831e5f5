/*
 * Makes SansEMMApplication the base, and the default create hook forwards straight to
 * onCreateSuper.
 */
package com.adobe.libs.raw.android;

import com.adobe.libs.sans.emm.SansEMMApplication;

abstract public class RAWApplication extends SansEMMApplication
{
	@Override
	public void onCreateRAW()
	{
		onCreateSuper();
	}
}
