/*
 * Base support fragment whose lifecycle, view and menu callbacks are all final and forward to RAW
 * hooks from RAWFragmentInterface. Most callbacks have a public Super method that runs the
 * Fragment version, so a hook can wrap or replace the default behaviour. The framework still fixes
 * the order: attach, create, create view, view created, activity created, view state restored,
 * start, resume, then pause, stop, destroy view, destroy and detach, each reaching its RAW hook in
 * that sequence.
 */
package com.adobe.libs.sans.emm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.libs.raw.RAWFragmentInterface;

public abstract class SansEMMFragment extends Fragment implements RAWFragmentInterface
{
    /**
     * Support Fragment throws SuperNotCalledException when onCreate, onStart, onResume, onPause,
     * onStop, onDestroy or similar lifecycle calls skip the superclass, so these RAW hooks must
     * call their Super methods.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        onCreateRAW(savedInstanceState);
    }

    @Override
    public final void onDestroy()
    {
        onDestroyRAW();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        onActivityResultRAW(requestCode, resultCode, data);
    }

    @Override
    public final void onPause()
    {
        onPauseRAW();
    }

    @Override
    public final void onResume()
    {
        onResumeRAW();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        onSaveInstanceStateRAW(outState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        onActivityCreatedRAW(savedInstanceState);
    }

    /**
     * The Activity-taking attach variant is the one routed here; onAttachRAW runs before
     * onCreateRAW, when the host activity is first known.
     */
    @Override
    public final void onAttach(Activity activity)
    {
        onAttachRAW(activity);
    }

    @Override
    public final void onDetach()
    {
        onDetachRAW();
    }

    /**
     * Runs only for views registered for a context menu; the RAW hook adds items and may call
     * onCreateContextMenuSuper.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        onCreateContextMenuRAW(menu, v, menuInfo);
    }

    /**
     * Android calls this only after setHasOptionsMenu(true) on the fragment, so
     * onCreateOptionsMenuRAW otherwise never runs.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        onCreateOptionsMenuRAW(menu, inflater);
    }

    /**
     * The view comes wholly from onCreateViewRAW and has no Super pass-through here; a null return
     * leaves the fragment without UI, and onViewCreatedRAW then does not run.
     */
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return onCreateViewRAW(inflater, container, savedInstanceState);
    }

    @Override
    public final void onDestroyOptionsMenu()
    {
        onDestroyOptionsMenuRAW();
    }

    @Override
    public final void onStart()
    {
        onStartRAW();
    }

    @Override
    public final void onStop()
    {
        onStopRAW();
    }

    /**
     * Runs right after onCreateViewRAW returns a non-null view, before any saved view state is
     * restored.
     */
    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        onViewCreatedRAW(view, savedInstanceState);
    }

    /**
     * Runs after saved view state is restored, so values set earlier in onViewCreatedRAW may be
     * overwritten.
     */
    @Override
    public final void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        onViewStateRestoredRAW(savedInstanceState);
    }

    @Override
    public final void onDestroyView()
    {
        onDestroyViewRAW();
    }

    /**
     * Each Super method is public so RAW hooks can reach the Fragment behaviour hidden by the
     * final overrides; calling one outside its own callback repeats that framework step out of
     * order.
     */
    @Override
    public final void onCreateSuper(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroySuper()
    {
        super.onDestroy();
    }

    @Override
    public final void onActivityResultSuper(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onPauseSuper()
    {
        super.onPause();
    }

    @Override
    public final void onResumeSuper()
    {
        super.onResume();
    }

    @Override
    public final void onSaveInstanceStateSuper(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityCreatedSuper(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onAttachSuper(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public final void onDetachSuper()
    {
        super.onDetach();
    }

    @Override
    public final void onCreateContextMenuSuper(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public final void onCreateOptionsMenuSuper(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onDestroyOptionsMenuSuper()
    {
        super.onDestroyOptionsMenu();
    }

    @Override
    public final void onStartSuper()
    {
        super.onStart();
    }

    @Override
    public final void onStopSuper()
    {
        super.onStop();
    }

    @Override
    public final void onViewCreatedSuper(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onViewStateRestoredSuper(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public final void onDestroyViewSuper()
    {
        super.onDestroyView();
    }
}
