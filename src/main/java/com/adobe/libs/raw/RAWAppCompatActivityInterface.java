/*
 * Declares the same RAW/Super callback pairs as RAWActivityInterface as a separate type.
 * RAWAppCompatActivity implements each RAW method by forwarding to its Super partner, so
 * overriders who skip super also skip that step.
 */
package com.adobe.libs.raw;

import android.content.Intent;
import android.os.Bundle;

public interface RAWAppCompatActivityInterface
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
