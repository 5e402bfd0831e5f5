/*
 * Tests BBSecurityUtils' AES helpers on byte arrays and on files, using a random 256-bit key and a
 * 16-byte IV. It also tests the key-store helpers under Robolectric, where they report that no key
 * exists.
 */
package com.adobe.libs.buildingblocks.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class BBSecurityUtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bytesAndFilesRoundTripAndAWrongKeyFails() throws Exception
    {
        SecretKey key = BBSecurityUtils.generateKey("AES", 256);
        byte[] iv = BBSecurityUtils.generateIVBytes(16);
        byte[] data = "access-token".getBytes(StandardCharsets.UTF_8);

        byte[] cipherText = BBSecurityUtils.encrypt(key, iv, data);
        // Reading the cipher bytes as ISO-8859-1 keeps one char per byte, so a plain-text copy of
        // the token inside them would be caught.
        assertFalse(new String(cipherText, StandardCharsets.ISO_8859_1).contains("access-token"));
        assertArrayEquals(data, BBSecurityUtils.decrypt(key, iv, cipherText));

        File plain = folder.newFile("plain");
        Files.write(plain.toPath(), data);
        File encrypted = new File(folder.getRoot(), "encrypted");
        File decrypted = new File(folder.getRoot(), "decrypted");
        // The destination path comes first and the source second, for encryptFile and decryptFile
        // alike.
        BBSecurityUtils.encryptFile(encrypted.getPath(), plain.getPath(), key, iv);
        BBSecurityUtils.decryptFile(decrypted.getPath(), encrypted.getPath(), key, iv);
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));

        // A wrong key fails: mostly by its padding, else (about 1 in 256) by giving other bytes.
        try
        {
            // A fresh key of the same size with the same IV. The test passes if the call either
            // throws or yields bytes that differ from the data.
            BBSecurityUtils.decryptFile(decrypted.getPath(), encrypted.getPath(), BBSecurityUtils.generateKey("AES", 256), iv);
            assertFalse("a wrong key decrypted the file", Arrays.equals(data, Files.readAllBytes(decrypted.toPath())));
        }
        catch (GeneralSecurityException expected)
        {
        }
    }

    @Test
    public void withoutAKeyStoreNoKeyIsReported()
    {
        // Each helper reports absence, null or false, for the alias instead of throwing.
        assertNull(BBSecurityUtils.generateKeyForApi19AndAbove(RuntimeEnvironment.getApplication(), "alias"));
        assertFalse(BBSecurityUtils.isSecretKeyPresentInKeyStore("alias"));
        assertNull(BBSecurityUtils.getSecretKeyEntryFromKeyStore("alias"));
    }
}
