/*
 * Checks how ESServicesAccount stores its tokens and how ESServicesUtils reads Volley errors. The
 * token tests write through the account singleton. They then reset the static state of
 * ESServicesAccount and ESTokensCryptor with FreshProcessStatics, so getInstance rebuilds the
 * account from its preferences as a new process would.
 */
package com.adobe.libs.esignservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.adobe.libs.esignservices.utils.ESServicesUtils;
import com.adobe.libs.esignservices.utils.ESTokensCryptor;
import com.adobe.reader.test.FreshProcessStatics;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

/**
 * The rules under the eSign jobs: how the account keeps its tokens, and how error replies are read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ESServicesRulesTest
{
    /**
     * Expiry in epoch seconds one hour ahead, computed once when the class loads.
     */
    private static final long IN_AN_HOUR = new Date().getTime() / 1000 + 3600;

    @Test
    public void aRefreshedAccessTokenKeepsTheStoredRefreshTokenAndBothAreStoredEncrypted()
    {
        ESServicesAccount.getInstance().addAccount("access-1", "refresh-1", "http://127.0.0.1:1/api", IN_AN_HOUR);
        // A null refresh token replaces only the access token.
        ESServicesAccount.getInstance().addAccount("access-2", null, "http://127.0.0.1:1/api", IN_AN_HOUR);

        FreshProcessStatics.reset(ESServicesAccount.class, ESTokensCryptor.class);
        ESServicesAccount account = ESServicesAccount.getInstance();
        assertEquals("access-2", account.getAccessToken());
        assertEquals("refresh-1", account.getRefreshToken());
        // The whole preferences map as text, searched for either plain token.
        String stored = account.getESCloudPreferences().getAll().toString();
        assertFalse(stored, stored.contains("access-2") || stored.contains("refresh-1"));
    }

    @Test
    public void tokensThatNoLongerDecryptAreDropped()
    {
        ESServicesAccount.getInstance().addAccount("access-1", "refresh-1", "http://127.0.0.1:1/api", IN_AN_HOUR);
        // Five bytes are no AES block.
        ESServicesAccount.getInstance().getESCloudPreferences().edit().putString("esign_access_token_KEY", "AQIDBAU=").commit();

        FreshProcessStatics.reset(ESServicesAccount.class, ESTokensCryptor.class);
        // Only the access token entry was broken, yet both tokens come back null.
        assertNull(ESServicesAccount.getInstance().getAccessToken());
        assertNull(ESServicesAccount.getInstance().getRefreshToken());
    }

    @Test
    public void errorRepliesAreReadFromTheirJsonBody()
    {
        VolleyError noSignature = error(404, "{\"code\":\"NO_SIGNATURE_ASSOCIATED\",\"message\":\"none\",\"updatedOn\":\"2026-12-16T06:30:00+0000\"}");
        assertEquals("NO_SIGNATURE_ASSOCIATED", ESServicesUtils.getErrorCode(noSignature));
        assertEquals("none", ESServicesUtils.getErrorMessage(noSignature));
        // The timestamp with its +0000 offset becomes epoch milliseconds.
        assertEquals(1797402600000L, ESServicesUtils.convertServerDateToEpoch(ESServicesUtils.getUpdatedOnAttribute(noSignature)));
        assertEquals(404, ESServicesUtils.getStatusCodeFromError(noSignature));

        VolleyError gateway = error(502, "<html>Bad gateway</html>");
        // A body that is not JSON gives no error code, and the details fall back to the status
        // code with "unknown error".
        assertNull(ESServicesUtils.getErrorCode(gateway));
        assertEquals("StatusCode:502 unknown error", ESServicesUtils.getErrorDetails(gateway));
        // With no network response the status counts as 0, and the details use the error's
        // message.
        assertEquals("StatusCode:0 timed out", ESServicesUtils.getErrorDetails(new VolleyError("timed out")));
        // A date not in the server's format converts to 0.
        assertEquals(0, ESServicesUtils.convertServerDateToEpoch("16 Dec 2026"));
    }

    private static VolleyError error(int status, String body)
    {
        // Wraps the body in a response with the given status and a JSON content type, with
        // notModified false.
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
    }
}
