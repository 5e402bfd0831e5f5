/*
 * Drives profile signature sync from the launcher. Setup signs in through the cloud server's
 * ims/token endpoint and points ESServicesManager at a local ESignServer through a system
 * property. Each test taps launcher views and waits for the status text that background jobs
 * write. A signature made on the signature screen, or put in place as its Done would, goes back to
 * the launcher through the stored request intent and is saved to the profile. newDevice signs out,
 * deletes the local signature and signs in again, so the next Signature tap fetches from the
 * profile; the server's exchange and refresh counters show how many token requests each step made.
 */
package com.adobe.libs.esignservices;

import static com.adobe.reader.services.auth.SignInFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.SGSignatureLauncherTest;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.ui.SGSignatureActivity;
import com.adobe.libs.signature.ui.SGSignatureDataHolder;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribblePoint;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.cloud.CloudServer;
import standin.esign.ESignServer;

/**
 * Profile signature sync as a signed-in user runs it from the launcher's Signature entry, with the
 * cloud stand-in (sign-in) and the eSign stand-in servers. "Another device" is the same user signing
 * out (which removes the eSign account), losing the device's signature and signing in anew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ESProfileSignatureSyncTest
{
    /**
     * Created on the cloud server's root for each test and stopped in tearDown.
     */
    private ESignServer mServer;
    private ARLauncherActivity mLauncher;
    /**
     * The intent the launcher started for a result; results are handed back with it so the
     * launcher matches them to its request.
     */
    private Intent mSignatureRequest;

    @Before
    public void setUp() throws Exception
    {
        mServer = new ESignServer(CloudServer.getInstance().getRoot());
        System.setProperty(ESServicesManager.ESIGN_SERVER_PROPERTY, mServer.getUrl());
        // Signs in before the launcher is built, so it starts with a session.
        signIn("ann@example.com");
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
    }

    @After
    public void tearDown()
    {
        System.clearProperty(ESServicesManager.ESIGN_SERVER_PROPERTY);
        mServer.stop();
    }

    @Test
    public void drawnSignatureReachesTheProfileAndItsStrokesComeBackOnAnotherDevice() throws Exception
    {
        SGSignatureActivity signature = openSignatureScreenAfterEmptyProfile();
        // Signed in, the save label is the online variant.
        assertEquals(signature.getString(com.adobe.libs.signature.R.string.IDS_SAVE_SIGNATURE_BUTTON_ONLINE),
                ((TextView) signature.findViewById(com.adobe.libs.signature.R.id.save_signature_text)).getText().toString());
        SGSignatureLauncherTest.drawStroke(signature.findViewById(com.adobe.libs.signature.R.id.ink_signature_scribble_view), 30, 150, 40);
        signature.findViewById(com.adobe.libs.signature.R.id.action_done).performClick();
        // The strokes are read right after Done, before newDevice clears the local signature.
        List<ArrayList<ScribblePoint>> drawn = SGSignatureDataHolder.getInstance().getSignatureData().mVectorData.getSequences();
        // Hands the signature screen's own result code to the launcher, which starts the profile
        // save.
        shadowOf(mLauncher).receiveResult(mSignatureRequest, shadowOf(signature).getResultCode(), null);
        waitForStatus("saved to your profile");
        // One exchange so far; fetchOnAnotherDevice expects a second after signing in anew.
        assertEquals(1, mServer.getExchangeCount());

        fetchOnAnotherDevice(SGSignatureData.SIGNATURE_TYPE.VECTOR);
        SGSignatureData fetched = SGSignatureManager.getSignatureData();
        SGSignatureLauncherTest.assertSameStrokes(drawn, fetched.mVectorData.getSequences());
        // The fetched update time must be within 60 seconds of now.
        assertTrue(Math.abs(fetched.mUpdatedOnTime - new Date().getTime()) < 60000);
    }

    @Test
    public void imageSignatureReachesTheProfileAsAnImageAndComesBack() throws Exception
    {
        // A 120 x 40 transparent image with a single blue pixel at (60, 20) shows whether colour
        // and transparency survive the trip.
        Bitmap image = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.TRANSPARENT);
        image.setPixel(60, 20, Color.BLUE);
        saveSignatureAsTheSignatureScreenDoes(SGSignatureData.SIGNATURE_TYPE.BITMAP, image);
        waitForStatus("saved to your profile");
        // Reads the image straight from the server with the account's access point and token.
        HttpURLConnection connection = (HttpURLConnection) new URL(ESServicesAccount.getInstance().getAPIAccessPoint()
                + "/users/me/signatures/profile/image").openConnection();
        connection.setRequestProperty("Access-Token", ESServicesAccount.getInstance().getAccessToken());
        assertEquals("image/png", connection.getContentType());
        byte[] png = connection.getInputStream().readAllBytes();
        Bitmap onServer = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLUE, onServer.getPixel(60, 20));
        // Pixel (0, 0) was left transparent, so alpha 0 means the transparency survived.
        assertEquals(0, Color.alpha(onServer.getPixel(0, 0)));

        // The image comes back as an image signature of its size (the saved file is read by a
        // decoder that this test JVM cannot run).
        fetchOnAnotherDevice(SGSignatureData.SIGNATURE_TYPE.BITMAP);
        assertEquals("Signature from your profile: image, 120 x 40", status());
        SharedPreferences prefs = mLauncher.getSharedPreferences(SGSignatureManager.SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(120, prefs.getInt(SGSignatureManager.SIGNATURE_WIDTH_PREFS_KEY, -1));
        assertEquals(40, prefs.getInt(SGSignatureManager.SIGNATURE_HEIGHT_PREFS_KEY, -1));
    }

    @Test
    public void deleteRemovesTheProfileSignatureSoAnotherDeviceFindsNone() throws Exception
    {
        saveSignatureAsTheSignatureScreenDoes(SGSignatureData.SIGNATURE_TYPE.BITMAP, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        waitForStatus("saved to your profile");

        mLauncher.findViewById(R.id.launcher_signature_delete).performClick();
        waitForStatus("also from your profile");

        newDevice();
        // Succeeds only if the fresh sign-in finds the profile empty, so it proves the delete
        // reached the server.
        openSignatureScreenAfterEmptyProfile();
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndARefusedRefreshRemovesTheESignAccount() throws Exception
    {
        saveSignatureAsTheSignatureScreenDoes(SGSignatureData.SIGNATURE_TYPE.BITMAP, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        waitForStatus("saved to your profile");
        ESServicesAccount account = ESServicesAccount.getInstance();
        // Expiry in epoch seconds, one second in the past.
        long expired = new Date().getTime() / 1000 - 1;
        // A null refresh token keeps the stored one, so only the access token is replaced by an
        // expired one.
        account.addAccount("expired", null, account.getAPIAccessPoint(), expired);

        mLauncher.findViewById(R.id.launcher_signature_delete).performClick();
        waitForStatus("also from your profile");
        // The expired token caused exactly one refresh and no new exchange, and the account still
        // has an access token afterwards.
        assertEquals(1, mServer.getRefreshCount());
        assertEquals(1, mServer.getExchangeCount());
        assertNotNull(account.getAccessToken());

        // This time the refresh token is also replaced, by one the server refuses.
        account.addAccount("expired", "revoked", account.getAPIAccessPoint(), expired);
        mLauncher.findViewById(R.id.launcher_signature_delete).performClick();
        waitForStatus("StatusCode:401");
        // The refresh counter stays at 1, and the refresh token and access point are cleared,
        // which removes the eSign account.
        assertEquals(1, mServer.getRefreshCount());
        assertNull(account.getRefreshToken());
        assertNull(account.getAPIAccessPoint());
    }

    /** Taps Signature with no signature on the device: the empty profile lets the signature screen open. */
    private SGSignatureActivity openSignatureScreenAfterEmptyProfile()
    {
        mLauncher.findViewById(R.id.launcher_signature).performClick();
        // A one-element array lets the lambda keep the request it finds.
        IntentForResult[] request = new IntentForResult[1];
        // The request appears only after the launcher's profile check, so this polls for it.
        waitUntil(() -> (request[0] = shadowOf(mLauncher).getNextStartedActivityForResult()) != null);
        // The default false makes a missing extra fail as well.
        assertTrue(request[0].intent.getBooleanExtra(SGSignatureActivity.USER_IS_SIGNED_IN_KEY, false));
        mSignatureRequest = request[0].intent;
        return Robolectric.buildActivity(SGSignatureActivity.class, mSignatureRequest).setup().get();
    }

    /** Opens the signature screen, and does what its Done does with a finished signature. */
    private void saveSignatureAsTheSignatureScreenDoes(SGSignatureData.SIGNATURE_TYPE type, Bitmap image)
    {
        // Opening and finishing the screen records mSignatureRequest without drawing.
        openSignatureScreenAfterEmptyProfile().finish();
        SGSignatureData data = new SGSignatureData();
        data.mType = type;
        data.mBitmap = image;
        data.mWidth = image.getWidth();
        data.mHeight = image.getHeight();
        SGSignatureDataHolder.getInstance().setSignatureData(data);
        // Saves locally first; the RESULT_OK below then makes the launcher save it to the profile.
        SGSignatureManager.saveSignatureData(data);
        shadowOf(mLauncher).receiveResult(mSignatureRequest, Activity.RESULT_OK, null);
    }

    /** Signs in anew on a device with no signature and no eSign account and taps Signature, which saves the profile's. */
    private void fetchOnAnotherDevice(SGSignatureData.SIGNATURE_TYPE type) throws Exception
    {
        newDevice();
        mLauncher.findViewById(R.id.launcher_signature).performClick();
        waitForStatus("Signature from your profile");
        SharedPreferences prefs = mLauncher.getSharedPreferences(SGSignatureManager.SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);
        // Also waits until the stored type in the signature preferences matches the expected one.
        waitUntil(() -> prefs.getInt(SGSignatureManager.SIGNATURE_TYPE_PREFS_KEY, -1) == type.ordinal());
        assertEquals(2, mServer.getExchangeCount());
    }

    private void newDevice() throws Exception
    {
        waitUntil(() -> !SGSignatureDataHolder.getInstance().hasValidData());
        // The account view signs out, which removes the eSign account; the wait checks its refresh
        // token is gone.
        mLauncher.findViewById(R.id.launcher_account).performClick();
        waitUntil(() -> ESServicesAccount.getInstance().getRefreshToken() == null);
        // Deletes the local signature so the next Signature tap has to fetch from the profile.
        SGSignatureManager.deleteSignatureData();
        signIn("ann@example.com");
    }

    /** What the sign-in screen does: a session from the identity service for the e-mail address. */
    private static void signIn(String email) throws Exception
    {
        // POSTs a JSON body holding the e-mail address and stores the JSON session from the reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(CloudServer.getInstance().getRoot() + "ims/token").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(new JSONObject().put("email", email).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().storeSession(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private void waitForStatus(String part)
    {
        // Polls until the launcher status contains the given text.
        waitUntil(() -> status().contains(part));
    }

    private String status()
    {
        return ((TextView) mLauncher.findViewById(R.id.launcher_status)).getText().toString();
    }
}
