package com.adobe.libs.connectors.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import com.adobe.libs.buildingblocks.utils.BBSecurityUtils;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;

import java.security.KeyStore;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts one account's access token with its own AES key before it goes into the account's
 * preferences. Where the device has a key store, the AES key is stored wrapped by a key store RSA
 * key under an alias made from the connector type and user ID; elsewhere it is stored as is.
 */
public class CNTokensCryptor
{
    private static final String ACCESS_TOKEN_KEY = "CNAccessTokenKey";
    private static final String SECRET_KEY = "CNSecretKey";
    private static final String SECRET_IV_KEY = "CNSecretIVKey";
    private static final String ALGORITHM = "AES";
    private static final int KEY_SIZE = 128;
    private static final int IV_SIZE = 16;

    private final String mKeyAlias;

    public CNTokensCryptor(CNConnectorManager.ConnectorType connectorType, String userID)
    {
        mKeyAlias = "CN_" + connectorType.name() + "_" + userID;
    }

    /**
     * Stores the token encrypted; if encryption fails, the token is stored as is and no key.
     */
    public void encryptAndStoreTokens(SharedPreferences preferences, String accessToken)
    {
        SharedPreferences.Editor editor = preferences.edit();
        String storedToken = accessToken;
        try
        {
            SecretKey key = BBSecurityUtils.generateKey(ALGORITHM, KEY_SIZE);
            byte[] iv = BBSecurityUtils.generateIVBytes(IV_SIZE);
            storedToken = encode(BBSecurityUtils.encrypt(key, iv, accessToken.getBytes("UTF-8")));
            byte[] storedKey = key.getEncoded();
            PublicKey wrappingKey = BBSecurityUtils.generateKeyForApi19AndAbove(CNContext.getInstance().getAppContext(), mKeyAlias);
            if (wrappingKey != null)
            {
                storedKey = BBSecurityUtils.encrypt(wrappingKey, iv, storedKey);
            }
            editor.putString(SECRET_KEY, encode(storedKey));
            editor.putString(SECRET_IV_KEY, encode(iv));
        }
        catch (Exception e)
        {
            CNContext.logit("CNTokensCryptor: token stored unencrypted " + e);
            storedToken = accessToken;
            editor.remove(SECRET_KEY);
            editor.remove(SECRET_IV_KEY);
        }
        editor.putString(ACCESS_TOKEN_KEY, storedToken);
        editor.apply();
    }

    /**
     * The stored token, decrypted when a key is stored; null when none is stored or it cannot be
     * decrypted.
     */
    public String getAccessToken(SharedPreferences preferences)
    {
        String storedToken = preferences.getString(ACCESS_TOKEN_KEY, null);
        String storedKey = preferences.getString(SECRET_KEY, null);
        if (storedToken != null && storedKey != null)
        {
            try
            {
                byte[] iv = decode(preferences.getString(SECRET_IV_KEY, null));
                byte[] keyBytes = decode(storedKey);
                KeyStore.PrivateKeyEntry wrappingKey = BBSecurityUtils.getSecretKeyEntryFromKeyStore(mKeyAlias);
                if (wrappingKey != null)
                {
                    keyBytes = BBSecurityUtils.decrypt(wrappingKey.getPrivateKey(), iv, keyBytes);
                }
                byte[] token = BBSecurityUtils.decrypt(new SecretKeySpec(keyBytes, ALGORITHM), iv, decode(storedToken));
                storedToken = new String(token, "UTF-8");
            }
            catch (Exception e)
            {
                CNContext.logit("CNTokensCryptor: token cannot be decrypted " + e);
                storedToken = null;
            }
        }
        return storedToken;
    }

    /**
     * Removes the key store key; the preferences are cleared by the account.
     */
    public void clear()
    {
        try
        {
            if (BBSecurityUtils.isSecretKeyPresentInKeyStore(mKeyAlias))
            {
                BBSecurityUtils.removeKeyFromKeyStore(mKeyAlias);
            }
        }
        catch (Exception e)
        {
            CNContext.logit("CNTokensCryptor: key not removed " + e);
        }
    }

    private static String encode(byte[] bytes)
    {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text)
    {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
