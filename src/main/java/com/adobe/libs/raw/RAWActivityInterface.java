/*
 * Declares activity lifecycle hooks in pairs, one RAW and one Super method per callback.
 * RAWActivity and its sibling bases implement each RAW method by calling its Super partner. An
 * override therefore keeps the base step only if it calls super.
 */
package com.adobe.libs.raw;

import android.content.Intent;
import android.os.Bundle;

public interface RAWActivityInterface
{
	public void onCreateRAW(Bundle savedInstanceState);
	public void onCreateSuper(Bundle savedInstanceState);
	public void onDestroyRAW();
	public void onDestroySuper();
	public void onActivityResultRAW(int requestCode, int resultCode, Intent data);
	public void onActivityResultSuper(int requestCode, int resultCode, Intent data);
	public void onNewIntentRAW(Intent intent);
	public void onNewIntentSuper(Intent intent);
	public void onPauseRAW();
	public void onPauseSuper();
	public void onResumeRAW();
	public void onResumeSuper();
	public void onSaveInstanceStateRAW(Bundle outState);
	public void onSaveInstanceStateSuper(Bundle outState);
}
