package com.adobe.reader.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.test.FreshProcessStatics;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Test helper: walks the sign-in as a user does, from the launcher's Sign in entry through the
 * login activity and the sign-in service's screen, with the cloud stand-in server.
 */
public final class SignInFlow
{
    private SignInFlow()
    {
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the address into the sign-in screen that the activity started and hands its result back. */
    public static void answerSignInScreen(Activity host, String email)
    {
        answerSignInScreen(host, shadowOf(host).getNextStartedActivityForResult(), email);
    }

    public static void answerSignInScreen(Activity host, ShadowActivity.IntentForResult started, String email)
    {
        assertEquals(AdobeAuthSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AdobeAuthSignInActivity.class, started.intent).setup().get();
        ((EditText) screen.findViewById(AdobeAuthSignInActivity.EMAIL_ID)).setText(email);
        screen.findViewById(AdobeAuthSignInActivity.SIGN_IN_ID).performClick();
        waitUntil(screen::isFinishing);
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Gives the result of the finished login activity back to the activity that started it. */
    public static int finishLogin(Activity starter, Intent loginIntent, Activity login)
    {
        waitUntil(login::isFinishing);
        int resultCode = shadowOf(login).getResultCode();
        shadowOf(starter).receiveResult(loginIntent, resultCode, shadowOf(login).getResultIntent());
        return resultCode;
    }

    /** Taps the launcher's Sign in entry and signs in with the address; returns the login activity's result. */
    public static int signInFromLauncher(ARLauncherActivity launcher, String email)
    {
        launcher.findViewById(R.id.launcher_account).performClick();
        Intent loginIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        ActivityController<Activity> login = Robolectric.buildActivity(loginClass(loginIntent), loginIntent).setup();
        answerSignInScreen(login.get(), email);
        int resultCode = finishLogin(launcher, loginIntent, login.get());
        // the work that the sign-in started in the background (e.g. the RFE fetch) ends first
        waitUntil(() -> !FreshProcessStatics.appCodeRunsInBackground());
        return resultCode;
    }

    @SuppressWarnings("unchecked")
    public static Class<Activity> loginClass(Intent intent)
    {
        try
        {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
