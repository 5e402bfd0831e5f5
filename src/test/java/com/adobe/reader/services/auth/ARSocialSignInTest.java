/*
 * startLogin opens the launcher, starts the login intent that SVServiceLoginFactory builds for the
 * chosen provider, and returns the first activity the login activity starts. Each provider test
 * then fakes that provider's successful result with receiveResult. After that,
 * finishAtTheSignInService checks that the provider token reached the sign-in screen, answers that
 * screen and passes the login result back to the launcher. The three fields carry the launcher,
 * login intent and login activity between these steps, so startLogin must run first. With Google
 * turned off in preferences, the login activity starts the sign-in screen directly.
 */
package com.adobe.reader.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.adobe.libs.services.auth.SVServiceLoginFactory;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.reader.ARLauncherActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Google and Facebook sign-in: each SDK's sign-in intent goes out, and its successful result signs
 * in at the sign-in service through socialLogin.
 */
@RunWith(RobolectricTestRunner.class)
public class ARSocialSignInTest
{
    /**
     * Set by startLogin and read by the later steps; null until startLogin runs.
     */
    private Activity mLauncher;
    private Intent mLoginIntent;
    private Activity mLogin;

    private ShadowActivity.IntentForResult startLogin(SVConstants.SERVICE_AUTH_SIGNIN_TYPE type)
    {
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
        mLoginIntent = SVServiceLoginFactory.getLoginIntent(mLauncher, type);
        // The launcher starts the login intent with request code 5, so finishLogin can later hand
        // the login's result back against that same intent.
        mLauncher.startActivityForResult(mLoginIntent, 5);
        mLogin = Robolectric.buildActivity(SignInFlow.loginClass(mLoginIntent), mLoginIntent).setup().get();
        // getNext takes the provider's intent off the queue, so the next started activity left
        // queued is the sign-in screen's.
        return shadowOf(mLogin).getNextStartedActivityForResult();
    }

    /** The sign-in service's screen gets the provider's token, then the login ends signed in. */
    private void finishAtTheSignInService(String providerToken, String email)
    {
        // peek leaves the sign-in screen's intent queued, so answerSignInScreen can still take it
        // with getNextStartedActivityForResult.
        Intent screen = shadowOf(mLogin).peekNextStartedActivityForResult().intent;
        assertEquals(providerToken, screen.getStringExtra(AdobeAuthSignInActivity.EXTRA_PROVIDER_TOKEN));
        SignInFlow.answerSignInScreen(mLogin, email);
        assertEquals(Activity.RESULT_OK, SignInFlow.finishLogin(mLauncher, mLoginIntent, mLogin));
        assertTrue(ARServicesAccount.getInstance().isSignedIn());
        assertEquals(email, ARServicesAccount.getInstance().getUserAdobeID());
    }

    @Test
    public void googleSignIn() throws Exception
    {
        ShadowActivity.IntentForResult google = startLogin(SVConstants.SERVICE_AUTH_SIGNIN_TYPE.GOOGLE);
        assertEquals(SignInHubActivity.class.getName(), google.intent.getComponent().getClassName());
        // receiveResult below finds the request code by matching google.intent, and RC_SIGN_IN is
        // the code expected here.
        assertEquals(SVConstants.RC_SIGN_IN, google.requestCode);

        // The account is built with zaa from a JSON string; the expiration Long.MAX_VALUE / 2000
        // is far ahead, and even multiplied by 1000 it stays below Long.MAX_VALUE.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "1").put("tokenId", "google-id-token")
                .put("email", "gil@example.com").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2000))
                .put("obfuscatedIdentifier", "g1").put("grantedScopes", new JSONArray().put("email")).toString());
        // A success status together with the account is the successful Google result handed to the
        // login activity.
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(mLogin).receiveResult(google.intent, Activity.RESULT_OK, result);

        finishAtTheSignInService("google-id-token", "gil@example.com");
    }

    @Test
    public void withGoogleTurnedOffTheServiceSignInSignsIn()
    {
        // The preference file name comes from SVServicesAccount's static field, and commit writes
        // it synchronously before startLogin builds the login intent.
        RuntimeEnvironment.getApplication().getSharedPreferences(ReflectionHelpers.<String>getStaticField(SVServicesAccount.class, "SOCIAL_SIGN_IN_PREFERENCES"),
                Context.MODE_PRIVATE).edit().putBoolean(SVServicesAccount.SOCIAL_SIGN_IN_GOOGLE_STATUS, false).commit();
        // With Google off, the first activity the login starts is the sign-in screen itself, which
        // the three-argument answerSignInScreen checks and answers.
        ShadowActivity.IntentForResult screen = startLogin(SVConstants.SERVICE_AUTH_SIGNIN_TYPE.GOOGLE);
        SignInFlow.answerSignInScreen(mLogin, screen, "ida@example.com");
        assertEquals(Activity.RESULT_OK, SignInFlow.finishLogin(mLauncher, mLoginIntent, mLogin));
        assertEquals("ida@example.com", ARServicesAccount.getInstance().getUserAdobeID());
    }

    @Test
    public void facebookSignIn() throws Exception
    {
        ShadowActivity.IntentForResult facebook = startLogin(SVConstants.SERVICE_AUTH_SIGNIN_TYPE.FACEBOOK);
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());

        // the result that Facebook's login screen returns: its request with a granted token
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token uses the account's Facebook app id and grants public_profile and email; its
        // string must reach the sign-in screen as the provider token.
        AccessToken token = new AccessToken("facebook-token", ARServicesAccount.getInstance().getFacebookAppId(), "42",
                Arrays.asList("public_profile", "email"), Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW, null, new Date());
        Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
        // createTokenResult is looked up by reflection, made accessible and invoked with a null
        // receiver (a static call) to build the result from the request and token.
        Method createTokenResult = resultClass.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) createTokenResult.invoke(null, request, token));
        shadowOf(mLogin).receiveResult(facebook.intent, Activity.RESULT_OK, result);

        finishAtTheSignInService("facebook-token", "fin@example.com");
    }
}
