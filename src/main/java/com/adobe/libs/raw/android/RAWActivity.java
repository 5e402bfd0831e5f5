/*
 * Abstract activity base on SansEMMActivity. Each of its RAW lifecycle methods only calls the
 * matching Super method. A subclass overrides a RAW method and calls super to keep the default
 * step; leaving out that call drops it.
 */
package com.adobe.libs.raw.android;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.libs.sans.emm.SansEMMActivity;

abstract public class RAWActivity extends SansEMMActivity
{
	public void onCreateRAW(Bundle savedInstanceState)
	{
		onCreateSuper(savedInstanceState);
	}
	
	public void onDestroyRAW()
	{
		onDestroySuper();
	}
	
	public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
	{
		onActivityResultSuper(requestCode, resultCode, data);
	}
	
	public void onNewIntentRAW(Intent intent)
	{
		onNewIntentSuper(intent);
	}
	
	public void onPauseRAW()
	{
		onPauseSuper();
	}
	
	public void onResumeRAW()
	{
		onResumeSuper();
	}
	
	/**
	 * Skipping super here also skips whatever the Super step writes into outState.
	 */
	public void onSaveInstanceStateRAW(Bundle outState)
	{
		onSaveInstanceStateSuper(outState);
	}
}
