/*
 * Abstract fragment-hosting activity base on SansEMMFragmentActivity. Each of its RAW lifecycle
 * methods only forwards to the matching Super method. Subclasses override a RAW method and call
 * super to keep that default step.
 */
package com.adobe.libs.raw.android;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.libs.sans.emm.SansEMMFragmentActivity;

abstract public class RAWFragmentActivity extends SansEMMFragmentActivity
{
	@Override
	public void onCreateRAW(Bundle savedInstanceState)
	{
		// Overrides should call super, or the Super create step never runs.
		onCreateSuper(savedInstanceState);
	}
	
	@Override
	public void onDestroyRAW()
	{
		onDestroySuper();
	}
	
	@Override
	public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
	{
		onActivityResultSuper(requestCode, resultCode, data);
	}
	
	@Override
	public void onNewIntentRAW(Intent intent)
	{
		onNewIntentSuper(intent);
	}
	
	@Override
	public void onPauseRAW()
	{
		onPauseSuper();
	}
	
	@Override
	public void onResumeRAW()
	{
		onResumeSuper();
	}
	
	@Override
	public void onSaveInstanceStateRAW(Bundle outState)
	{
		// Skipping super here also skips whatever the Super step writes into outState.
		onSaveInstanceStateSuper(outState);
	}
}
