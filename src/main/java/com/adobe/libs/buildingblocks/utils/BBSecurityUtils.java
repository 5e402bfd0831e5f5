/*
 * Encrypts and decrypts byte arrays and whole files, and manages an RSA key pair in the
 * AndroidKeyStore. getCipher picks the transformation from the key: an RSA key gets
 * RSA/ECB/PKCS1Padding without an IV, and any other key gets AES/CBC/PKCS5Padding with the given
 * IV. Because of that, the same encrypt and decrypt methods serve both the data key and the
 * wrapping of that key. Each key-store method loads the store anew. The generate, lookup and
 * presence methods turn failures into null or false, while removeKeyFromKeyStore passes them on to
 * its caller.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * AES (CBC) for data and files, RSA for wrapping an AES key with a key pair kept in the
 * AndroidKeyStore. Where the platform has no key store the key-store calls report no key, so that
 * the callers keep their keys in preferences.
 */
public final class BBSecurityUtils
{
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private BBSecurityUtils()
    {
    }

    /**
     * Each key comes from a new SecureRandom; keySize must suit the algorithm, such as 128 or 256
     * for AES, or init throws.
     */
    public static SecretKey generateKey(String algorithm, int keySize) throws NoSuchAlgorithmException
    {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        keyGenerator.init(keySize, new SecureRandom());
        return keyGenerator.generateKey();
    }

    /**
     * For AES/CBC the IV must be 16 bytes, the cipher's block size, and the same IV is needed
     * again to decrypt.
     */
    public static byte[] generateIVBytes(int length)
    {
        byte[] iv = new byte[length];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * With an RSA key the iv is ignored and may be null; any other key goes through AES/CBC and
     * needs a 16-byte iv.
     */
    public static byte[] encrypt(Key key, byte[] iv, byte[] data) throws GeneralSecurityException
    {
        return getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    /**
     * Needs the same key and iv that encrypt used; the PKCS5 padding added there is removed here.
     */
    public static byte[] decrypt(Key key, byte[] iv, byte[] data) throws GeneralSecurityException
    {
        return getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    /**
     * The destination path comes first and the source path second, in this method and in
     * decryptFile.
     */
    public static void encryptFile(String destinationPath, String sourcePath, Key key, byte[] iv) throws GeneralSecurityException, IOException
    {
        transformFile(Cipher.ENCRYPT_MODE, destinationPath, sourcePath, key, iv);
    }

    public static void decryptFile(String destinationPath, String sourcePath, Key key, byte[] iv) throws GeneralSecurityException, IOException
    {
        transformFile(Cipher.DECRYPT_MODE, destinationPath, sourcePath, key, iv);
    }

    /**
     * Creates an RSA key pair under alias in the AndroidKeyStore and returns its public key; null
     * where there is no key store.
     */
    public static PublicKey generateKeyForApi19AndAbove(Context context, String alias)
    {
        try
        {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The pair's self-signed certificate is valid from now for 30 years.
            end.add(Calendar.YEAR, 30);
            // Every pair has the subject CN set to the alias and the serial number 1.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            // Naming the AndroidKeyStore provider makes the pair be created and kept in that store
            // under alias; only the public key is returned here.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            generator.initialize(spec);
            KeyPair keyPair = generator.generateKeyPair();
            return keyPair.getPublic();
        }
        catch (Exception e)
        {
            BBLogUtils.logException("BBSecurityUtils.generateKeyForApi19AndAbove", e);
            return null;
        }
    }

    public static KeyStore.PrivateKeyEntry getSecretKeyEntryFromKeyStore(String alias)
    {
        try
        {
            // Entries here need no password, hence the null protection; an alias that is missing,
            // or that holds another kind of entry, gives null.
            KeyStore.Entry entry = loadKeyStore().getEntry(alias, null);
            return entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
        }
        catch (Exception e)
        {
            BBLogUtils.logException("BBSecurityUtils.getSecretKeyEntryFromKeyStore", e);
            return null;
        }
    }

    public static boolean isSecretKeyPresentInKeyStore(String alias)
    {
        try
        {
            // Any failure, such as there being no AndroidKeyStore provider, is reported as the key
            // being absent.
            return loadKeyStore().containsAlias(alias);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void removeKeyFromKeyStore(String alias) throws GeneralSecurityException, IOException
    {
        loadKeyStore().deleteEntry(alias);
    }

    private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // load(null) must be called before any other access; the AndroidKeyStore takes no stream
        // or password.
        keyStore.load(null);
        return keyStore;
    }

    private static Cipher getCipher(int mode, Key key, byte[] iv) throws GeneralSecurityException
    {
        // RSA encrypts in a single block, and PKCS1 padding limits the data to the key size less
        // 11 bytes; for example, a 2048-bit key takes at most 245 bytes, which is room enough for
        // an AES key.
        if ("RSA".equals(key.getAlgorithm()))
        {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(mode, key);
            return cipher;
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        // CBC with PKCS5 pads the output to a multiple of 16 bytes; for example, 20 bytes in gives
        // 32 bytes out.
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static void transformFile(int mode, String destinationPath, String sourcePath, Key key, byte[] iv) throws GeneralSecurityException, IOException
    {
        // Holds both the whole source and the whole result in memory at once; Files.write creates
        // the destination or truncates it.
        Files.write(Paths.get(destinationPath), getCipher(mode, key, iv).doFinal(Files.readAllBytes(Paths.get(sourcePath))));
    }
}
