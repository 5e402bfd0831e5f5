/*
 * Base activity that sends each listed lifecycle callback to a RAW hook from RAWActivityInterface
 * and exposes a matching Super method that reaches the plain Activity behaviour. The callbacks are
 * final, so subclasses change behaviour only through the RAW hooks, and each hook decides whether
 * and when its Super counterpart runs, before, after or around its own work.
 */
package com.adobe.libs.sans.emm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.libs.raw.RAWActivityInterface;

public abstract class SansEMMActivity extends Activity implements RAWActivityInterface
{

    /**
     * Android requires super.onCreate to run, so a RAW hook that never calls onCreateSuper makes
     * the platform throw SuperNotCalledException; onDestroy, onPause and onResume have the same
     * requirement.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        onCreateRAW(savedInstanceState);
    }

    @Override
    protected final void onDestroy()
    {
        onDestroyRAW();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        onActivityResultRAW(requestCode, resultCode, data);
    }

    @Override
    protected final void onPause()
    {
        onPauseRAW();
    }

    @Override
    protected final void onResume()
    {
        onResumeRAW();
    }

    @Override
    protected final void onNewIntent(Intent intent)
    {
        onNewIntentRAW(intent);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        onSaveInstanceStateRAW(outState);
    }

    /**
     * The Super methods are public so the RAW hooks can reach the Activity behaviour that the
     * final overrides otherwise hide.
     */
    @Override
    public final void onActivityResultSuper(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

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
    public final void onNewIntentSuper(Intent intent)
    {
        super.onNewIntent(intent);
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
}
