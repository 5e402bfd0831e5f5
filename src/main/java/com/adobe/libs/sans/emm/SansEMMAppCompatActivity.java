/*
 * Base AppCompat activity whose listed lifecycle callbacks are final and forward to RAW hooks from
 * RAWAppCompatActivityInterface, while each Super method runs the AppCompatActivity version.
 * Control passes from the framework to the final override, then to the RAW hook, and back into
 * AppCompatActivity only when that hook calls the matching Super method.
 */
package com.adobe.libs.sans.emm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.adobe.libs.raw.RAWAppCompatActivityInterface;

public abstract class SansEMMAppCompatActivity extends AppCompatActivity implements RAWAppCompatActivityInterface
{

    /**
     * AppCompatActivity does its own setup in super.onCreate, and Android throws
     * SuperNotCalledException if onCreate, onPause, onResume or onDestroy skip the superclass
     * call, so onCreateRAW must reach onCreateSuper.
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
     * Public so RAW hooks can reach the superclass behaviour the final overrides hide.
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
