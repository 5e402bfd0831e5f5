package com.adobe.reader.test;

import android.support.v4.content.FileProvider;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.dcmscan.ImportPhotoActivity;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.esignservices.ESContext;
import com.adobe.libs.esignservices.ESServicesAccount;
import com.adobe.libs.esignservices.ESServicesManager;
import com.adobe.libs.esignservices.signature.ESSignatureServicesIMSClient;
import com.adobe.libs.esignservices.utils.ESTokensCryptor;
import com.adobe.libs.services.auth.SVGoogleLoginController;
import com.adobe.libs.services.auth.SVServiceLoginFactory;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.blueheron.SVBlueHeronCacheManager;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager;
import com.adobe.libs.services.blueheron.SVFetchRecentsFileList;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.inappbilling.SVInAppBillingUtils;
import com.adobe.libs.signature.SGContext;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.ui.SGSignatureDataHolder;
import com.adobe.reader.analytics.ARDCMAnalytics;
import com.adobe.reader.services.auth.ARServicesAccount;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric boots a new ARApp for every test in one JVM, where a device starts a new process.
 * Before each boot this clears the static state that the app keeps per process (a library
 * registers only once per process), so every test starts like a freshly started app.
 */
public class FreshProcessStatics implements TestEnvironmentLifecyclePlugin
{
    private static final Class<?>[] PER_PROCESS = {
            ARDCMAnalytics.class, SGContext.class, SGSignatureManager.class, SGSignatureDataHolder.class,
            SVContext.class, SVServicesAccount.class, ARServicesAccount.class, SVBlueHeronAPI.class,
            SVBlueHeronCacheManager.class, SVBlueHeronConnectorManager.class, SVBlueHeronConnectorAccountManager.class,
            SVGoogleLoginController.class, SVServiceLoginFactory.class,
            AdobeCSDKFoundation.class, AdobeUXAuthManagerRestricted.class, AdobeLocalNotificationCenter.class,
            SVInAppBillingUtils.class,
            ESContext.class, ESServicesAccount.class, ESServicesManager.class, ESTokensCryptor.class, ESSignatureServicesIMSClient.class,
            ScanWorkflow.class, DCMScanAnalytics.class, ImportPhotoActivity.class,
            CNContext.class, CNConnectorManager.class };

    @Override
    public void onSetupApplicationState()
    {
        // A process ends with its background work: what the old test's app still has under way
        // would otherwise reach the next test's app and servers.
        long end = System.currentTimeMillis() + 20000;
        while (appCodeRunsInBackground() && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        reset(PER_PROCESS);
        resetField(SVCreatePDFAPI.class, "sInstance");
        resetField(SVFetchRecentsFileList.class, "sFetchRequestAlreadyInProgress");
        // The Dropbox SDK keeps the last sign-in's result per process.
        resetField(AuthActivity.class, "result");
        try
        {
            // FileProvider caches each authority's roots, which hold the old test's directories.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            cache.set(null, new HashMap<>());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Whether an AsyncTask thread runs the app's code (the Facebook SDK's own task may wait on forever). */
    public static boolean appCodeRunsInBackground()
    {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            if (thread.getKey().getName().startsWith("AsyncTask"))
            {
                for (StackTraceElement frame : thread.getValue())
                {
                    if (frame.getClassName().startsWith("com.adobe."))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Sets one static field back to null (false), for classes whose other statics are constants. */
    private static void resetField(Class<?> c, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Sets every non-final static reference field of the classes back to null. */
    public static void reset(Class<?>... classes)
    {
        try
        {
            for (Class<?> c : classes)
            {
                for (Field f : c.getDeclaredFields())
                {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive())
                    {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
