/*
 * Pairs an application create hook with its Super counterpart.
 */
package com.adobe.libs.raw;

public interface RAWApplicationInterface
{
	public void onCreateRAW();
	public void onCreateSuper();
}
