/*
 * Robolectric tests of the launcher's sign-in, sign-out and policy notice. Each test first sets up
 * CloudServer with user records or scripted replies, then drives ARLauncherActivity through
 * SignInFlow, which clicks the account entry, answers the sign-in screen and hands the login
 * result back. The assertions then read the shared ARServicesAccount singleton, the launcher's
 * status and account TextViews, ADBMobile log lines, local broadcasts, shown dialogs and saved
 * preferences.
 */
package com.adobe.reader.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronCacheManager;
import com.adobe.reader.misc.ARApp;

import com.adobe.libs.services.auth.SVServiceIMSLoginActivity;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.analytics.ARDCMAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ARSignInTest
{
    /**
     * Reads the launcher_status TextView; the tests compare it with literal text or with string
     * resources.
     */
    private static String status(ARLauncherActivity launcher)
    {
        return ((TextView) launcher.findViewById(R.id.launcher_status)).getText().toString();
    }

    @Test
    public void imsSignInStoresIdentitySubscriptionsAndRfePreferences() throws Exception
    {
        // addUser returns the server's live JSON record, so these edits change what sign-in
        // fetches, and reading the record back afterwards shows what the app wrote to it.
        JSONObject user = CloudServer.getInstance().addUser("ada@example.com");
        user.getJSONObject("identity").put("display_name", "Ada Lovelace").put("country_code", "GB");
        // One PDFPack subscription: the asserts expect it to unlock EXPORT_PDF_SUBSCRIPTION but
        // not ACROBAT_PRO_SUBSCRIPTION, and its biz_source to become the business source value.
        user.put("subscriptions", new JSONArray().put(new JSONObject().put("subscription_name", "PDFPack")
                .put("subscription_level", "Paid").put("biz_source", "GooglePlay")));
        user.getJSONObject("prefs").getJSONObject("rfe").put("enabled", true).put("autoupload_allowed", true);

        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        // -1 is Activity.RESULT_OK; signInFromLauncher returns the login activity's own result
        // code.
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "ada@example.com"));

        ARServicesAccount account = ARServicesAccount.getInstance();
        assertTrue(account.isSignedIn());
        assertEquals("Signed in as Ada Lovelace (ada@example.com)", status(launcher));
        assertEquals("GB", account.getCountryCode());
        assertTrue(account.isSubscriptionAvailableForService(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION));
        assertFalse(account.isSubscriptionAvailableForService(SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION));
        assertEquals("GooglePlay", account.getBusinessSourceValue());
        // Mobile link turns on only after later work, so the test pumps the main looper until it
        // holds instead of asserting at once.
        SignInFlow.waitUntil(account::isMobileLinkOn);
        assertTrue(account.isMobileLinkUIVisible());
        // The app must also write the visible state back into the server's rfe preferences.
        assertTrue(user.getJSONObject("prefs").getJSONObject("rfe").getBoolean("ui_visible"));
        assertEquals(launcher.getString(R.string.launcher_sign_out), ((TextView) launcher.findViewById(R.id.launcher_account)).getText().toString());

        // the launcher's sign-in is tracked as an IMS sign-in, with the user's id
        String userID = user.getString("user_id");
        // Other events share the ADBMobile tag, so anyMatch looks for the success event that
        // carries the user's id as adobeguid.
        assertTrue(ShadowLog.getLogsForTag("ADBMobile").stream().anyMatch(item -> item.msg.startsWith("action SUSI:Sign-In:Adobe Sign-In Success ")
                && item.msg.contains("adb.user.attribute.adobeguid=" + userID)));
        // A later action must carry the id and the Signed In status too; the last ADBMobile entry
        // is that action's line.
        ARDCMAnalytics.getInstance().trackAction("Opened", "Launcher", null);
        String tracked = ShadowLog.getLogsForTag("ADBMobile").get(ShadowLog.getLogsForTag("ADBMobile").size() - 1).msg;
        assertTrue(tracked, tracked.contains("adb.user.attribute.adobeguid=" + user.getString("user_id")));
        assertTrue(tracked, tracked.contains("adb.user.attribute.authenticationstatus=Signed In"));
    }

    @Test
    public void signInEndsWithLoginErrorWhenTheServerRefusesTheUser()
    {
        // Every GET of u/users/me gets a 403 reply, so fetching the user fails; the login must
        // then end in RESULT_LOGIN_ERROR with no token kept.
        CloudServer.getInstance().route("GET", "u/users/me", true, request -> CloudServer.Reply.error(403, "AccountDisabled"));

        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(SVServiceIMSLoginActivity.RESULT_LOGIN_ERROR, SignInFlow.signInFromLauncher(launcher, "eve@example.com"));

        assertFalse(ARServicesAccount.getInstance().isSignedIn());
        assertNull(ARServicesAccount.getInstance().getAccessToken());
        assertEquals(launcher.getString(R.string.launcher_sign_in_failed), status(launcher));
    }

    @Test
    public void signOutClearsTheAccountAndTellsTheApp()
    {
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "bob@example.com"));
        // A cached document gives sign-out something to clear; the empty asset-ID set asserted
        // later shows that it was removed.
        SVBlueHeronCacheManager.getInstance().updateDoc("/cache/A1/report.pdf", "A1", 1000L);
        final List<String> broadcasts = new ArrayList<>();
        // Registered after sign-in, so only broadcasts from the sign-out are counted, and exactly
        // one removal is expected.
        LocalBroadcastManager.getInstance(launcher).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SVServicesAccount.BROADCAST_USER_ACCOUNT_REMOVED));

        // With a user signed in, the same account entry signs out instead of starting a login.
        launcher.findViewById(R.id.launcher_account).performClick();
        // Work that sign-out posted to the main looper runs here, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ARServicesAccount.getInstance().isSignedIn());
        assertEquals(1, broadcasts.size());
        assertEquals("Signed out", status(launcher));
        assertEquals("Sign in", ((TextView) launcher.findViewById(R.id.launcher_account)).getText().toString());
        assertNull(AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().getAccessToken());
        assertNull(ARServicesAccount.getInstance().getUserAdobeID());
        assertTrue(SVBlueHeronCacheManager.getInstance().getAssetIDs().isEmpty());
        // The saved auth info key must be gone from the preferences file that SVServicesAccount
        // uses.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.adobe.libs.services.auth.SVServicesAccount.cloud", Context.MODE_PRIVATE)
                .contains("user_auth_info_saved_KEY"));
    }

    @Test
    public void policyUpdateShowsOnceAfterSignIn()
    {
        // Keeping the controller lets the test pause and resume the same launcher later.
        ActivityController<ARLauncherActivity> controller = Robolectric.buildActivity(ARLauncherActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(-1, SignInFlow.signInFromLauncher(controller.get(), "cy@example.com"));
        // Dialogs from sign-in form the baseline count; the preference is still false, so the
        // notice has not shown yet.
        int shown = ShadowDialog.getShownDialogs().size();
        assertFalse(ARApp.getPolicyUpdateShownPreference());

        // The notice shows on the next resume: one more dialog, and the preference now records it
        // as shown.
        controller.pause().resume();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ARApp.getPolicyUpdateShownPreference());
        dialog.dismiss();

        // After dismissal, a second pause and resume must add no dialog, so the notice shows only
        // once.
        controller.pause().resume();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
