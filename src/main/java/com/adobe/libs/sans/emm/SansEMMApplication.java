/*
 * Base application whose onCreate runs onCreateRAW, which has to call onCreateSuper for
 * Application's own startup to happen.
 */
package com.adobe.libs.sans.emm;

import android.app.Application;

import com.adobe.libs.raw.RAWApplicationInterface;

public abstract class SansEMMApplication extends Application implements RAWApplicationInterface
{

    /**
     * Not final, unlike the activity bases, so a subclass overriding onCreate can bypass
     * onCreateRAW entirely.
     */
    @Override
    public void onCreate()
    {
        onCreateRAW();
    }

    @Override
    public void onCreateSuper()
    {
        super.onCreate();
    }
}
