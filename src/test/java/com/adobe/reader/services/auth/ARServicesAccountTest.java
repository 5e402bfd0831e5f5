/*
 * Signs a user in through the launcher against the CloudServer test server and checks what the
 * ARServicesAccount singleton then reports. Each test first shapes the server's user record
 * (subscriptions, limits, storage, or its tokens), then signs in, then reads the account. One test
 * rebuilds the process statics with FreshProcessStatics and onCreateRAW to show the stored session
 * outlives them. Another resets the server so a later request is refused.
 */
package com.adobe.reader.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.misc.ARApp;
import com.adobe.reader.test.FreshProcessStatics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.cloud.CloudServer;

/**
 * The account rules that sign-in rests on, with the cloud stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ARServicesAccountTest
{
    /**
     * Builds a fresh launcher and runs the whole sign-in through SignInFlow. The expected -1 is
     * Activity.RESULT_OK, so a failed sign-in stops the test here rather than in a later
     * assertion.
     */
    private static void signIn(String email)
    {
        assertEquals(-1, SignInFlow.signInFromLauncher(Robolectric.setupActivity(ARLauncherActivity.class), email));
    }

    @Test
    public void entitlementsComeFromTheServersLimitsAndSubscriptions() throws Exception
    {
        JSONObject user = CloudServer.getInstance().addUser("dan@example.com");
        // A Free ExportPDF entry listed first and a Paid CreatePDF entry. The asserts show that
        // entitlement does not follow the subscription list alone: CREATEPDF counts as explicitly
        // subscribed yet not entitled, while EXPORTPDF is entitled through the remaining count of
        // 5 set below.
        user.put("subscriptions", new JSONArray()
                .put(new JSONObject().put("subscription_name", "ExportPDF").put("subscription_level", "Free").put("biz_source", "Web"))
                .put(new JSONObject().put("subscription_name", "CreatePDF").put("subscription_level", "Paid").put("biz_source", "Store")));
        JSONObject limits = user.getJSONObject("limits");
        limits.getJSONObject("conversions").getJSONObject("export_pdf_conversions").put("remaining", 5);
        limits.getJSONObject("acrobat").put("acrobat_pro", true);
        user.getJSONObject("storage").getJSONObject("document_cloud").put("encryption_key_status", "enabled");

        signIn("dan@example.com");

        ARServicesAccount account = ARServicesAccount.getInstance();
        assertTrue(account.hasEntitlementInfoInKeySet());
        assertTrue(account.isEntitledForService(SVConstants.SERVICE_TYPE.EXPORTPDF_SERVICE));
        assertFalse(account.isEntitledForService(SVConstants.SERVICE_TYPE.CREATEPDF_SERVICE));
        assertTrue(account.isEntitledForService(SVConstants.SERVICE_TYPE.ACROBATPRO_SERVICE));
        assertTrue(account.isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION));
        assertFalse(account.isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION));
        // the Acrobat Pro pack also covers export
        assertTrue(account.isSubscriptionAvailableForService(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION));
        assertFalse(account.isSubscriptionAvailableForService(SVConstants.SERVICES_VARIANTS.ACROBAT_STANDARD_SUBSCRIPTION));
        // Web is the biz_source of the first entry, the Free ExportPDF one, not the Store of the
        // paid entry.
        assertEquals("Web", account.getBusinessSourceValue());
        assertTrue(account.isEncryptionKeyStatusEnabled());
    }

    @Test
    public void theStoredSessionServesTheNextStartOfTheApp() throws Exception
    {
        signIn("eve@example.com");
        // Kept so it can be compared after the restart: an equal token shows the session was
        // restored rather than issued again.
        String token = ARServicesAccount.getInstance().getAccessToken();

        // a new process: the statics go, the stored session stays
        new FreshProcessStatics().onSetupApplicationState();
        ((ARApp) RuntimeEnvironment.getApplication()).onCreateRAW();

        ARServicesAccount account = ARServicesAccount.getInstance();
        assertTrue(account.isSignedIn());
        assertEquals(token, account.getAccessToken());
        assertEquals("eve", account.getUserName());
        // The server maps the download token back to its owner, so the restored session must have
        // obtained it for the same user.
        String downloadToken = SVCloudNetworkManager.getDownloadToken();
        assertEquals("eve@example.com", CloudServer.getInstance().getUserOfDownloadToken(downloadToken).getString("email"));
    }

    @Test
    public void aRefusedTokenSignsOut() throws Exception
    {
        signIn("fay@example.com");
        // The server forgets its tokens: the next request, this one or one that the app still has
        // under way, is refused with 401 and signs the user out.
        CloudServer.getInstance().reset();

        // getDownloadToken must throw IOException once the server refuses the token; fail()
        // catches the case where the refusal goes unnoticed.
        try
        {
            SVCloudNetworkManager.getDownloadToken();
            fail();
        }
        catch (IOException expected)
        {
        }
        // After the 401, all three places holding credentials are cleared: the account's signed-in
        // state, the auth manager's access token and the cached download token.
        assertFalse(ARServicesAccount.getInstance().isSignedIn());
        assertNull(AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().getAccessToken());
        assertNull(ARServicesAccount.getInstance().getDownloadToken());
    }
}
