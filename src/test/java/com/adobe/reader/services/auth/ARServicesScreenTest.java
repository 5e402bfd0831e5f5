/*
 * Drives the launcher's Services chooser into SVServicesBaseActivity under Robolectric and checks
 * the paths the screen takes. These cover the signed-out page with its sign-in and sign-up links,
 * an immediate finish when a fitting subscription exists, store purchases, the offline page, RFE
 * preference updates and purchase refusals. Activities are not launched for real, so the helpers
 * move intents by hand. open builds the screen from the launcher's recorded intent, tap feeds a
 * URL to the page's WebViewClient, answerStore or answerStorePaid return a store result, and
 * finish hands the screen's result back for the launcher's status text.
 */
package com.adobe.reader.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.libs.services.R;
import com.adobe.libs.services.SVServicesBaseActivity;
import com.adobe.libs.services.auth.SVServiceIMSLoginActivity;
import com.adobe.libs.services.auth.SVServiceIMSSignUpActivity;
import com.adobe.libs.services.rfe.SVUpdateUsersRFEPreferences;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVConstants.SERVICES_VARIANTS;
import com.adobe.reader.ARLauncherActivity;
import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/**
 * The launcher's Services entry: SVServicesBaseActivity with its pages, sign-in, subscriptions and
 * the purchase through the billing stand-in, with the cloud stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ARServicesScreenTest
{
    /**
     * The SKU that the marketing page URL and the cpdfgetstarted link carry for
     * PDF_PACK_SUBSCRIPTION.
     */
    private static final String PDF_PACK_SKU = "com.adobe.reader.subscription.pdfpack";

    /** Picks the variant in the launcher's Services entry and opens the screen that it starts. */
    private static Activity open(ARLauncherActivity launcher, SERVICES_VARIANTS variant)
    {
        launcher.findViewById(com.adobe.reader.R.id.launcher_services).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Walks the chooser's adapter until an item equals the variant's mDisplayName. The loop
        // stops only on a match, so the chooser must list the variant.
        int position = 0;
        while (!chooser.getListView().getAdapter().getItem(position).equals(variant.mDisplayName))
        {
            position++;
        }
        chooser.getListView().performItemClick(null, position, 0);
        // Robolectric only records the launcher's startActivityForResult. The screen is then built
        // from that recorded intent, so it sees the same extras the launcher put in.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(SVServicesBaseActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SVServicesBaseActivity.class, started.intent).setup().get();
        return screen;
    }

    /** Hands the finished screen's result back to the launcher and returns the launcher's status. */
    public static String finish(ARLauncherActivity launcher, Activity screen)
    {
        assertTrue(screen.isFinishing());
        // Delivers the result code and data the screen set before finishing, as onActivityResult
        // would on a device. The launcher's status TextView then holds the text the tests compare,
        // such as the "ready to use" or "not completed" lines.
        shadowOf(launcher).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return ((TextView) launcher.findViewById(com.adobe.reader.R.id.launcher_status)).getText().toString();
    }

    public static WebView web(Activity screen)
    {
        // The page's WebView is taken as the first child of cloudLoginLayout.
        return (WebView) ((FrameLayout) screen.findViewById(R.id.cloudLoginLayout)).getChildAt(0);
    }

    /** The user taps a link of the page that the screen shows. */
    public static boolean tap(Activity screen, String url)
    {
        return shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), url);
    }

    private static String shownHtml(Activity screen)
    {
        // Error, wait and failure pages are loaded as HTML data, so their text is read from the
        // last loadDataWithBaseURL call rather than from the last loaded URL.
        return shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
    }

    /** The store's purchase screen that the purchase started answers, as the device would run it. */
    public static void answerStore(Activity screen)
    {
        // Consumes the recorded purchase request; its action and request code must be those of a
        // billing purchase.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(InAppBillingService.ACTION_PURCHASE, started.intent.getAction());
        assertEquals(10101, started.requestCode);
        // the purchase intent reaches the store's purchase screen
        assertEquals(PurchaseActivity.class.getName(),
                screen.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // Runs PurchaseActivity on a copy of the intent, and it finishes during its own setup. Its
        // result is delivered to the screen as the store's answer, and the main looper is idled so
        // the screen's posted follow-up runs before the caller asserts.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, new Intent(started.intent)).setup().get();
        assertTrue(store.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A paid answer of the store's purchase screen, which only this test gives. */
    private static void answerStorePaid(Activity screen) throws JSONException
    {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        String sku = started.intent.getStringExtra(InAppBillingService.EXTRA_SKU);
        // A completed purchase of exactly the SKU the screen asked for, sent with
        // BILLING_RESPONSE_RESULT_OK. It differs from the answer PurchaseActivity gives in
        // answerStore, which the screen treats as unpaid.
        JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseState", 0);
        Intent data = new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK)
                .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchase.toString());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForLogin(Activity screen)
    {
        // The login activity is not started at once on the tap, so this polls until a started
        // activity is recorded. peek leaves it in place for the caller to consume.
        SignInFlow.waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    }

    private static void setOnline(boolean online)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi NetworkInfo; offline sets no active network at all.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static JSONObject subscription(String name) throws Exception
    {
        // A Paid subscription with the given name; tests that need a free one overwrite
        // subscription_level afterwards.
        return new JSONObject().put("subscription_name", name).put("subscription_level", "Paid").put("biz_source", "GooglePlay");
    }

    @Test
    public void signedOutEachVariantShowsItsPageAndItsSignInLinkStartsTheLogin() throws Exception
    {
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        // The cloud (ADC) last: it is the screen whose result the launcher then shows.
        SERVICES_VARIANTS[] variants = { SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION, SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION,
                SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION, SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION, SERVICES_VARIANTS.ADC_SUBSCRIPTION };
        // The ADC screen is kept to complete the sign-in on. The PDF Pack screen is kept to show
        // how a still-open screen reacts once the account is signed in.
        Activity adcScreen = null;
        Activity pdfPack = null;
        for (SERVICES_VARIANTS variant : variants)
        {
            Activity screen = open(launcher, variant);
            // The non-ADC variants share one marketing page whose URL carries the app version and
            // the SKU with its price.
            String page = shadowOf(web(screen)).getLastLoadedUrl();
            boolean adc = variant == SERVICES_VARIANTS.ADC_SUBSCRIPTION;
            assertTrue(page, adc ? page.equals("file:///android_res/raw/adc_readermobile_getstarted.html")
                    : page.startsWith("file:///android_res/raw/cpdf_marketing_page.html?appVersion=") && page.contains("&product=" + PDF_PACK_SKU + "+$9.99"));
            // ADC uses the bhgetstarted link and the other variants cpdfgetstarted. All five
            // screens leave a login request recorded, and only the ADC one is consumed later.
            assertTrue(tap(screen, adc ? "readermobile://bhgetstarted" : "readermobile://cpdfgetstarted"));
            waitForLogin(screen);
            ShadowActivity.IntentForResult login = shadowOf(screen).peekNextStartedActivityForResult();
            assertEquals(SVServiceIMSLoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(2500, login.requestCode);
            adcScreen = adc ? screen : adcScreen;
            pdfPack = variant == SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION ? screen : pdfPack;
        }
        // Signing in on one screen is enough for the others still open to learn of the account, as
        // the PDF Pack check below shows.
        signIn(adcScreen, "ann@example.com");
        assertEquals("Adobe Document Cloud: ready to use", finish(launcher, adcScreen));
        // Ann holds no subscription: once she is signed in, the PDF Pack screen offers its purchase.
        assertFalse(pdfPack.isFinishing());
        // pane=app is the purchase pane; the screen switches to it once the account is signed in
        // and holds no subscription.
        assertTrue(shadowOf(web(pdfPack)).getLastLoadedUrl().startsWith("file:///android_res/raw/cpdf_marketing_page.html?pane=app&appVersion="));
    }

    private static void signIn(Activity screen, String email)
    {
        // Consumes the screen's login request and builds the activity class SignInFlow.loginClass
        // picks for it. It answers with the email and hands the login's result back to the screen.
        // RESULT_OK is required before the looper is idled so the screen's follow-up runs.
        Intent loginIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(SignInFlow.loginClass(loginIntent), loginIntent).setup().get();
        SignInFlow.answerSignInScreen(login, email);
        assertEquals(Activity.RESULT_OK, SignInFlow.finishLogin(screen, loginIntent, login));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpLinkSignsUpThroughTheSignUpRequestAndCompletes()
    {
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        Activity screen = open(launcher, SERVICES_VARIANTS.ADC_SUBSCRIPTION);
        assertTrue(tap(screen, "readermobile://bhsignup"));
        waitForLogin(screen);
        Intent signUpIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SVServiceIMSSignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        Activity signUp = Robolectric.buildActivity(SVServiceIMSSignUpActivity.class, signUpIntent).setup().get();
        // The sign-up activity itself starts the sign-in screen for a result under
        // IMS_SIGN_UP_REQUEST_CODE, and answerSignInScreen answers it.
        assertEquals(SVConstants.IMS_SIGN_UP_REQUEST_CODE, shadowOf(signUp).peekNextStartedActivityForResult().requestCode);
        SignInFlow.answerSignInScreen(signUp, "new@example.com");
        assertEquals(Activity.RESULT_OK, SignInFlow.finishLogin(screen, signUpIntent, signUp));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ARServicesAccount.getInstance().isSignedIn());
        // The Adobe ID stored after sign-up is the email given to the sign-in screen.
        assertEquals("new@example.com", ARServicesAccount.getInstance().getUserAdobeID());
        assertEquals("Adobe Document Cloud: ready to use", finish(launcher, screen));
    }

    @Test
    public void signedInWithTheSubscriptionCompletesAtOnce() throws Exception
    {
        // The subscription is on the server before sign-in, so the account already holds it when
        // the screen opens.
        CloudServer.getInstance().addUser("bea@example.com").put("subscriptions", new JSONArray().put(subscription("PDFPack")));
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "bea@example.com"));

        Activity screen = open(launcher, SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION);
        // With a PDFPack subscription, Export PDF needs nothing more: the screen has set RESULT_OK
        // and is finishing as soon as it is set up.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Adobe Export PDF: ready to use", finish(launcher, screen));
    }

    @Test
    public void signedInWithoutItThePurchaseIsUnpaidAndAPaidOneIsPolledUntilProvisioned() throws Exception
    {
        JSONObject user = CloudServer.getInstance().addUser("cal@example.com");
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "cal@example.com"));
        Activity screen = open(launcher, SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION);
        // The purchase link is only tapped once the purchase pane has loaded.
        SignInFlow.waitUntil(() -> shadowOf(web(screen)).getLastLoadedUrl().contains("pane=app"));

        assertTrue(tap(screen, "readermobile://cpdfgetstarted?skuid=" + PDF_PACK_SKU));
        answerStore(screen);
        // The expected text is the resource with its $SERVICE_ID$ and $ADOBE_ID$ placeholders
        // filled in with the service name and the signed-in email.
        String failure = screen.getString(R.string.IDS_ERROR_VALIDATING_STORE_PURCHASE).replace("$SERVICE_ID$", "PDF Pack")
                .replace("$ADOBE_ID$", "cal@example.com");
        assertTrue(shownHtml(screen), shownHtml(screen).contains(failure));
        // The unpaid store answer leaves the screen open on the failure page rather than finishing
        // it.
        assertFalse(screen.isFinishing());

        // A paid purchase shows the wait page and polls the user's subscriptions until the server has it.
        assertTrue(tap(screen, "readermobile://retry"));
        // The retry link reloads the purchase pane, so the purchase can be started again.
        assertTrue(shadowOf(web(screen)).getLastLoadedUrl().contains("pane=app"));
        assertTrue(tap(screen, "readermobile://cpdfgetstarted?skuid=" + PDF_PACK_SKU));
        answerStorePaid(screen);
        // After a paid answer the screen shows the processing page and keeps asking the server for
        // the user's subscriptions.
        assertTrue(shownHtml(screen).contains(screen.getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE)));
        // The subscription appears on the server only after the wait page is shown, so the screen
        // has to poll to see it. The update holds the user object's monitor.
        synchronized (user)
        {
            user.put("subscriptions", new JSONArray().put(subscription("PDFPack")));
        }
        // Allows up to 20 seconds of wall time. Each pass sleeps 20 ms for background work and
        // advances the main looper by one second of scheduled time, so delayed polls come due
        // without waiting for them in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Adobe PDF Pack: ready to use", finish(launcher, screen));
    }

    @Test
    public void offlineTheErrorPageRetriesOnceTheNetworkIsBack()
    {
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        Activity screen = open(launcher, SERVICES_VARIANTS.ADC_SUBSCRIPTION);
        setOnline(false);
        assertTrue(tap(screen, "readermobile://bhgetstarted"));
        // With no active network the tap shows the network error page with a retry link and starts
        // no login.
        assertTrue(shownHtml(screen).contains(screen.getString(R.string.IDS_NETWORK_ERROR)));
        assertTrue(shownHtml(screen).contains("<a href=\"readermobile://retry\">" + screen.getString(R.string.IDS_CLOUD_TAP_TO_RETRY_STR)));
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());

        setOnline(true);
        // With the network back, the retry link repeats the sign-in attempt that the offline tap
        // could not start.
        assertTrue(tap(screen, "readermobile://retry"));
        waitForLogin(screen);
        assertEquals(SVServiceIMSLoginActivity.class.getName(), shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void rfePreferencesUpdateOnTheServerAndARefusedUpdateRevertsTheFlag() throws Exception
    {
        // The RFE prefs are set on the server user before sign-in, so the account can read
        // autoupload_allowed from them.
        JSONObject rfe = CloudServer.getInstance().addUser("gil@example.com").getJSONObject("prefs").getJSONObject("rfe");
        rfe.put("autoupload_allowed", true);
        assertEquals(-1, SignInFlow.signInFromLauncher(Robolectric.setupActivity(ARLauncherActivity.class), "gil@example.com"));
        ARServicesAccount account = ARServicesAccount.getInstance();
        // The prefs are not necessarily loaded when sign-in returns, so this waits for the account
        // to report them.
        SignInFlow.waitUntil(account::isAutoUploadAllowed);
        assertFalse(account.isMobileLinkOn());

        // Outcomes are appended in call order, and each wait below checks the count to know the
        // handler ran for the matching update.
        final List<String> outcomes = new ArrayList<>();
        SVUpdateUsersRFEPreferences.SVUpdateUsersRFEPrefsHandler handler = new SVUpdateUsersRFEPreferences.SVUpdateUsersRFEPrefsHandler()
        {
            @Override
            public void success()
            {
                outcomes.add("success");
            }

            @Override
            public void failure()
            {
                outcomes.add("failure");
            }
        };
        // A successful enable writes enabled on the server user and turns the local mobile link
        // on.
        SVUpdateUsersRFEPreferences.updateEnabledPrefs(true, handler);
        SignInFlow.waitUntil(() -> outcomes.size() == 1);
        assertEquals("success", outcomes.get(0));
        assertTrue(rfe.getBoolean("enabled"));
        assertTrue(account.isMobileLinkOn());
        assertTrue(account.shouldShowRFEUI());

        // The RFE prefs PUT now answers 403 NotAllowed.
        CloudServer.getInstance().route("PUT", "u/users/me/prefs/rfe", true, request -> CloudServer.Reply.error(403, "NotAllowed"));
        SVUpdateUsersRFEPreferences.updateEnabledPrefs(false, handler);
        SignInFlow.waitUntil(() -> outcomes.size() == 2);
        // The refused disable reaches failure, keeps both the local flag and the server value on,
        // and shows the deactivation-failed toast. Unlike the 401 in the account test, it leaves
        // the user signed in.
        assertEquals("failure", outcomes.get(1));
        assertTrue(account.isMobileLinkOn());
        assertTrue(rfe.getBoolean("enabled"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.IDS_CLOUD_RFE_DEACTIVATION_FAILED_ERROR), ShadowToast.getTextOfLatestToast());
        assertTrue(account.isSignedIn());
    }

    @Test
    public void whichSubscriptionSatisfiesWhichVariant() throws Exception
    {
        // Entitled by its remaining conversions, Export PDF completes before any subscription is asked for.
        JSONObject user = CloudServer.getInstance().addUser("hal@example.com");
        // Three remaining conversions entitle Export PDF with no subscription at all, so its
        // screen completes right after opening.
        user.getJSONObject("limits").getJSONObject("conversions").getJSONObject("export_pdf_conversions").put("remaining", 3);
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "hal@example.com"));
        assertEquals("Adobe Export PDF: ready to use", finish(launcher, open(launcher, SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)));

        SERVICES_VARIANTS[] variants = { SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION, SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION,
                SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION, SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION };
        // Each row pairs a subscription name with the space-separated variant names it satisfies,
        // and a variant passes when its name occurs in that string. For example, PDFPack satisfies
        // Export, Create and PDF Pack but not ACROBAT_PRO_SUBSCRIPTION, and SendNow satisfies
        // none.
        String[][] satisfied = {
                { "ExportPDF", "EXPORT_PDF_SUBSCRIPTION" },
                { "CreatePDF", "CREATE_PDF_SUBSCRIPTION" },
                { "PDFPack", "EXPORT_PDF_SUBSCRIPTION CREATE_PDF_SUBSCRIPTION PDF_PACK_SUBSCRIPTION" },
                { "AcrobatStd", "EXPORT_PDF_SUBSCRIPTION CREATE_PDF_SUBSCRIPTION PDF_PACK_SUBSCRIPTION" },
                { "SendNow", "" } };
        ARServicesAccount account = ARServicesAccount.getInstance();
        for (String[] row : satisfied)
        {
            // Each update replaces the status with a single subscription: the CreatePDF row
            // expects Export PDF unsatisfied, so the earlier ExportPDF row does not carry over.
            account.updateSubscriptionStatus(new JSONObject().put("subscriptions", new JSONArray().put(subscription(row[0]))));
            for (SERVICES_VARIANTS variant : variants)
            {
                assertEquals(row[0] + " " + variant, row[1].contains(variant.name()), account.isSubscriptionAvailableForService(variant));
            }
        }
        account.updateSubscriptionStatus(new JSONObject().put("subscriptions", new JSONArray()
                .put(subscription("PDFPack").put("subscription_level", "Free"))));
        assertFalse(account.isSubscriptionAvailableForService(SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION));
    }

    @Test
    public void anAccountThatMayNotBuyIsToldSoAndTheScreenCloses() throws Exception
    {
        CloudServer.getInstance().addUser("ivy@example.com").put("account_type", "type2");
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "ivy@example.com"));

        // With account_type set to type2, opening the screen shows the purchase-not-allowed
        // dialog. Its negative button closes the screen with a "not completed" status.
        Activity screen = open(launcher, SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.IDS_PURCHASE_NOT_ALLOWED_ERROR_MESSAGE), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Adobe Export PDF: not completed", finish(launcher, screen));
    }

    @Test
    public void aBlockedCountryGetsNoPurchaseAndAnOverlappingSubscriptionIsWarnedOf() throws Exception
    {
        // A CN country code refuses the purchase in a dialog that names the product, and no store
        // request is recorded.
        CloudServer.getInstance().addUser("jo@example.com").getJSONObject("identity").put("country_code", "CN");
        CloudServer.getInstance().addUser("kim@example.com").put("subscriptions", new JSONArray().put(subscription("CreatePDF")));
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "jo@example.com"));
        Activity screen = open(launcher, SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION);
        assertTrue(tap(screen, "readermobile://cpdfgetstarted?skuid=" + PDF_PACK_SKU));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Adobe PDF Pack is not available for purchase in your country.", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        launcher.findViewById(com.adobe.reader.R.id.launcher_account).performClick();
        assertEquals(-1, SignInFlow.signInFromLauncher(launcher, "kim@example.com"));
        screen = open(launcher, SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION);
        // A CreatePDF holder tapping the acrobatpro SKU is first warned of the overlap. The store
        // request starts only after the positive button is pressed.
        assertTrue(tap(screen, "readermobile://cpdfgetstarted?skuid=com.adobe.reader.subscription.acrobatpro"));
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Adobe Acrobat Pro DC includes what Adobe Create PDF offers."));
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerStore(screen);
        // The store's unpaid answer ends on a page saying the purchase could not be confirmed.
        assertTrue(shownHtml(screen).contains("could not be confirmed"));
    }
}
