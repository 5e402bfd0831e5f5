package com.adobe.libs.esignservices.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBSecurityUtils;
import com.adobe.libs.esignservices.ESContext;
import com.adobe.libs.esignservices.ESServicesAccount;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the eSign access and refresh tokens in the eSign account preferences, encrypted with an
 * AES key. The key lives in its own preferences, wrapped with a key pair of the AndroidKeyStore
 * where the platform has one; without a key store it is kept as it is.
 */
public class ESTokensCryptor
{
    private static final String SECRET_KEY_PREFERENCES = "com.adobe.libs.esignservices.ESServicesAccount.cloud.ESTokensCryptor";
    private static final String SECRET_KEY_ALIAS = "esignSecretKeyAlias";
    private static final String ESIGN_SECRET_KEY = "esignSecretKey";
    private static final String ESIGN_SECRET_IV_KEY = "esignSecretIVKey";
    private static final String ACCESS_TOKEN_KEY = "esign_access_token_KEY";
    private static final String REFRESH_TOKEN_KEY = "esign_refresh_token_KEY";

    private static final String ENCRYPTION_ALGORITHM_NAME = "AES";
    private static final int ENCRYPTION_KEY_SIZE_128 = 128;

    private static SecretKey sSecretKey;
    private static String sAccessToken;
    private static String sRefreshToken;

    private ESTokensCryptor()
    {
    }

    /**
     * Encrypts and stores the tokens. A null token leaves the stored one as it is, so a refresh,
     * which brings a new access token only, keeps the refresh token. If encryption fails the
     * tokens are stored plain and the key is dropped, so that reading takes them as they are.
     */
    public static synchronized void encryptAndStoreTokens(String accessToken, String refreshToken)
    {
        SharedPreferences.Editor editor = getTokenPreferences().edit();
        try
        {
            SecretKey key = getCryptorKey();
            putToken(editor, ACCESS_TOKEN_KEY, encryptToken(key, accessToken));
            putToken(editor, REFRESH_TOKEN_KEY, encryptToken(key, refreshToken));
        }
        catch (Exception e)
        {
            ESServicesUtils.logit("ESTokensCryptor:encryptAndStoreTokens " + e.getMessage());
            if (refreshToken == null)
            {
                refreshToken = getRefreshToken();
            }
            removeSecretKey();
            editor = getTokenPreferences().edit();
            putToken(editor, ACCESS_TOKEN_KEY, accessToken);
            putToken(editor, REFRESH_TOKEN_KEY, refreshToken);
        }
        editor.apply();
        if (accessToken != null)
        {
            sAccessToken = accessToken;
        }
        if (refreshToken != null)
        {
            sRefreshToken = refreshToken;
        }
    }

    /**
     * Removes both tokens and the key that encrypted them.
     */
    public static synchronized void removeTokens()
    {
        getTokenPreferences().edit().remove(ACCESS_TOKEN_KEY).remove(REFRESH_TOKEN_KEY).apply();
        sAccessToken = null;
        sRefreshToken = null;
        removeSecretKey();
    }

    public static synchronized String getAccessToken()
    {
        if (sAccessToken == null)
        {
            sAccessToken = readToken(ACCESS_TOKEN_KEY);
        }
        return sAccessToken;
    }

    public static synchronized String getRefreshToken()
    {
        if (sRefreshToken == null)
        {
            sRefreshToken = readToken(REFRESH_TOKEN_KEY);
        }
        return sRefreshToken;
    }

    /**
     * A stored token is decrypted while a key exists; a token that does not decrypt removes both
     * tokens and reads as null.
     */
    private static String readToken(String prefsKey)
    {
        String token = getTokenPreferences().getString(prefsKey, null);
        if (token != null && isSecretKeyPresent())
        {
            try
            {
                byte[] plain = BBSecurityUtils.decrypt(getCryptorKey(), getCryptorIv(), Base64.decode(token, Base64.DEFAULT));
                token = new String(plain, StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                BBLogUtils.logException("ESTokensCryptor:readToken ", e);
                removeTokens();
                token = null;
            }
        }
        return token;
    }

    private static String encryptToken(SecretKey key, String token) throws Exception
    {
        if (token == null)
        {
            return null;
        }
        byte[] cipherText = BBSecurityUtils.encrypt(key, getCryptorIv(), token.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
    }

    private static void putToken(SharedPreferences.Editor editor, String prefsKey, String value)
    {
        if (value != null)
        {
            editor.putString(prefsKey, value);
        }
    }

    /**
     * The stored key, unwrapped with the key store's private key where one exists; a new key (and
     * IV) is made and stored when none is.
     */
    private static SecretKey getCryptorKey() throws Exception
    {
        if (sSecretKey == null)
        {
            SharedPreferences prefs = getSecretKeyPreferences();
            String storedKey = prefs.getString(ESIGN_SECRET_KEY, null);
            if (storedKey != null)
            {
                byte[] keyBytes = Base64.decode(storedKey, Base64.DEFAULT);
                KeyStore.PrivateKeyEntry privateKeyEntry = BBSecurityUtils.getSecretKeyEntryFromKeyStore(SECRET_KEY_ALIAS);
                if (privateKeyEntry != null)
                {
                    keyBytes = BBSecurityUtils.decrypt(privateKeyEntry.getPrivateKey(), getCryptorIv(), keyBytes);
                }
                sSecretKey = new SecretKeySpec(keyBytes, ENCRYPTION_ALGORITHM_NAME);
            }
            else
            {
                SecretKey secretKey = BBSecurityUtils.generateKey(ENCRYPTION_ALGORITHM_NAME, ENCRYPTION_KEY_SIZE_128);
                prefs.edit().putString(ESIGN_SECRET_IV_KEY, Base64.encodeToString(BBSecurityUtils.generateIVBytes(16), Base64.DEFAULT)).apply();
                byte[] keyBytes = secretKey.getEncoded();
                PublicKey publicKey = BBSecurityUtils.generateKeyForApi19AndAbove(ESContext.getInstance().getAppContext(), SECRET_KEY_ALIAS);
                if (publicKey != null)
                {
                    keyBytes = BBSecurityUtils.encrypt(publicKey, getCryptorIv(), keyBytes);
                }
                prefs.edit().putString(ESIGN_SECRET_KEY, Base64.encodeToString(keyBytes, Base64.DEFAULT)).apply();
                sSecretKey = secretKey;
            }
        }
        return sSecretKey;
    }

    private static byte[] getCryptorIv()
    {
        String storedIv = getSecretKeyPreferences().getString(ESIGN_SECRET_IV_KEY, null);
        return storedIv != null ? Base64.decode(storedIv, Base64.DEFAULT) : new byte[16];
    }

    private static boolean isSecretKeyPresent()
    {
        return getSecretKeyPreferences().contains(ESIGN_SECRET_KEY) || BBSecurityUtils.isSecretKeyPresentInKeyStore(SECRET_KEY_ALIAS);
    }

    private static void removeSecretKey()
    {
        getSecretKeyPreferences().edit().remove(ESIGN_SECRET_KEY).remove(ESIGN_SECRET_IV_KEY).apply();
        try
        {
            BBSecurityUtils.removeKeyFromKeyStore(SECRET_KEY_ALIAS);
        }
        catch (Exception e)
        {
            // no key store, or no key in it
        }
        sSecretKey = null;
    }

    private static SharedPreferences getTokenPreferences()
    {
        return ESServicesAccount.getInstance().getESCloudPreferences();
    }

    private static SharedPreferences getSecretKeyPreferences()
    {
        return ESContext.getInstance().getAppContext().getSharedPreferences(SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
    }
}
