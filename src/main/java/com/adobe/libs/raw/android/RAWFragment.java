/*
 * Abstract fragment base on SansEMMFragment. Each RAW lifecycle hook forwards to the matching
 * Super method, so a subclass that overrides one keeps the base step only by calling super.
 * onCreateViewRAW is the one exception: it has no Super partner and returns null, which leaves
 * view creation to subclasses.
 */
package com.adobe.libs.raw.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.libs.sans.emm.SansEMMFragment;

abstract public class RAWFragment extends SansEMMFragment
{
	@Override
	public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
	{
		onActivityResultSuper(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityCreatedRAW(Bundle savedInstanceState)
	{
		onActivityCreatedSuper(savedInstanceState);
	}
	
	@Override
	public void onAttachRAW(Activity activity)
	{
		// Passes the Activity on unchanged; nothing is stored here.
		onAttachSuper(activity);
	}
	
	@Override
	public void onCreateRAW(Bundle savedInstanceState)
	{
		// Overrides that read savedInstanceState should still call super first so the Super create
		// step runs.
		onCreateSuper(savedInstanceState);
	}
	
	@Override
	public void onCreateContextMenuRAW(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		onCreateContextMenuSuper(menu, v, menuInfo);
	}
	
	@Override
	public void onCreateOptionsMenuRAW(Menu menu, MenuInflater inflater)
	{
		onCreateOptionsMenuSuper(menu, inflater);
	}
	
	@Override
	public View onCreateViewRAW(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning null means the fragment supplies no view. A subclass that shows UI must
		// override this, because there is no Super version to call.
		return null;
	}
	
	@Override
	public void onDestroyRAW()
	{
		onDestroySuper();
	}
	
	@Override
	public void onDestroyOptionsMenuRAW()
	{
		onDestroyOptionsMenuSuper();
	}
	
	@Override
	public void onDetachRAW()
	{
		onDetachSuper();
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
	public void onStartRAW()
	{
		onStartSuper();
	}
	
	@Override
	public void onStopRAW()
	{
		onStopSuper();
	}
	
	@Override
	public void onSaveInstanceStateRAW(Bundle outState)
	{
		// An override that skips super also skips whatever the Super step writes into outState.
		onSaveInstanceStateSuper(outState);
	}
	
	@Override
	public void onViewCreatedRAW(View view, Bundle savedInstanceState)
	{
		// Forwards the view and saved state unchanged to the Super step.
		onViewCreatedSuper(view, savedInstanceState);
	}
	
	@Override
	public void onViewStateRestoredRAW(Bundle savedInstanceState)
	{
		// Forwards the restored state to the Super step.
		onViewStateRestoredSuper(savedInstanceState);
	}

	@Override
	public void onDestroyViewRAW()
	{
		// Forwards view teardown; subclasses that hold view references override this and still
		// call super.
		onDestroyViewSuper();
	}
}
