package com.adobe.libs.raw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Declares fragment lifecycle hooks in RAW/Super pairs. They cover attach through detach, menus,
 * view creation and teardown, activity results and saved state. RAWFragment forwards each RAW
 * method to its Super partner, except onCreateViewRAW.
 */
public interface RAWFragmentInterface
{
	public void onActivityResultRAW(int requestCode, int resultCode, Intent data);
	public void onActivityResultSuper(int requestCode, int resultCode, Intent data);
	public void onActivityCreatedRAW(Bundle savedInstanceState);
	public void onActivityCreatedSuper(Bundle savedInstanceState);
	/**
	 * Takes an Activity rather than a Context, the form of the older Fragment.onAttach callback.
	 */
	public void onAttachRAW(Activity activity);
	public void onAttachSuper(Activity activity);
	public void onCreateRAW(Bundle savedInstanceState);
	public void onCreateSuper(Bundle savedInstanceState);
	public void onCreateContextMenuRAW(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	public void onCreateContextMenuSuper(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	public void onCreateOptionsMenuRAW(Menu menu, MenuInflater inflater);
	public void onCreateOptionsMenuSuper(Menu menu, MenuInflater inflater);
	/**
	 * The only hook here with no Super partner, so an implementer has no base call to fall back on
	 * and must build and return the view itself.
	 */
	public View onCreateViewRAW(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	public void onDestroyRAW();
	public void onDestroySuper();
	public void onDestroyOptionsMenuRAW();
	public void onDestroyOptionsMenuSuper();
	public void onDestroyViewRAW();
	public void onDestroyViewSuper();
	public void onDetachRAW();
	public void onDetachSuper();
	public void onPauseRAW();
	public void onPauseSuper();
	public void onResumeRAW();
	public void onResumeSuper();
	public void onStartRAW();
	public void onStartSuper();
	public void onStopRAW();
	public void onStopSuper();
	/**
	 * The Bundle filled here is what the create and restore hooks later receive as
	 * savedInstanceState.
	 */
	public void onSaveInstanceStateRAW(Bundle outState);
	public void onSaveInstanceStateSuper(Bundle outState);
	public void onViewCreatedRAW(View view, Bundle savedInstanceState);
	public void onViewCreatedSuper(View view, Bundle savedInstanceState);
	public void onViewStateRestoredRAW(Bundle savedInstanceState);
	public void onViewStateRestoredSuper(Bundle savedInstanceState);
}
