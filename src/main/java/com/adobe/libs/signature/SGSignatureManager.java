/*
 * Keeps one user signature (bitmap or vector strokes) in app-private storage, encrypted with an
 * AES key, and reads it back. Saving runs on a background task that writes a temp file (PNG or
 * JSON) and encrypts it into a fixed file. On success a callback records the file path, the type
 * ordinal, the size and the time in shared preferences, then clears the in-memory holder. Reading
 * prefers that holder; otherwise it decrypts the stored file to the temp path when a key exists,
 * parses it and deletes the temp copy. The AES key is cached in a static field and stored Base64
 * in a separate preferences file, wrapped by a keystore key pair on API 19+. Deleting the
 * signature, or a failed encryption, drops the key and IV.
 */
package com.adobe.libs.signature;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBImageUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBSecurityUtils;
import com.adobe.libs.signature.ui.SGSignatureDataHolder;
import com.adobe.libs.signature.utils.SGSignatureUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class's responsibility is to save and get signature data stored on disk
 * Since signature data can be in many forms we save the signature as a file on the disk and this class provides
 * for an active abstraction over that file.
 *
 */
public class SGSignatureManager {
    /**
     * Metadata preferences file. The key and IV live in the separate file below, so
     * removeSecretKey can drop them without touching the metadata.
     */
    public static final String SIGNATURE_PREFERENCES = "com.adobe.signature.preferences";
    private static final String SIGNATURE_SECRET_KEY_PREFERENCES = "com.adobe.signature.preferences" + ".SignatureCryptor";

    /**
     * Stores the SIGNATURE_TYPE ordinal, so reordering the enum constants would change what stored
     * values mean.
     */
    public static final String SIGNATURE_TYPE_PREFS_KEY = "signature_type";
    public static final String SIGNATURE_HEIGHT_PREFS_KEY = "signature_height";
    /**
     * Holds the absolute path of the saved file, not the signature itself; signatureExistsInPrefs
     * only tests that this key is present.
     */
    public static final String SIGNATURE_DATA_PREFS_KEY = "signature_data";
    public static final String SIGNATURE_WIDTH_PREFS_KEY = "signature_width";
    /**
     * Written with the signature's time on save and with the current time on delete; it reads 0 if
     * neither has happened.
     */
    public static final String SIGNATURE_UPDATED_ON_PREFS_KEY = "signature_updated_on";
    public static final String SAVE_SIGNATURE_PREFS_KEY = "save_signature";
    /**
     * Base64 of the AES key bytes, which are wrapped by the keystore key when getCryptorKey could
     * create one. The IV entry below is Base64 of 16 bytes.
     */
    private static final String SIGNATURE_SECRET_KEY_PREFS_KEY = "signature_secret_key";
    private static final String SIGNATURE_SECRET_IV_KEY_PREFS_KEY = "signature_secret_iv_key";

    /**
     * Both names are fixed under getFilesDir, so there is only one saved signature and one temp
     * file at a time, and each save overwrites the last.
     */
    private static final String ENCRYPTED_SIGNATURE_FILE_NAME = "EncSignatureData";
    private static final String TEMP_SIGNATURE_FILE_NAME = "TempSignatureData";

    private static final int ENCRYPTION_KEY_SIZE_256 = 256;
    private static final String ENCRYPTION_ALGORITHM_NAME = "AES";
    /**
     * Alias of the keystore entry whose key pair wraps and unwraps the stored AES key.
     */
    private static final String SECRET_KEY_ALIAS = "signatureSecretKeyAlias";

    /**
     * Process-wide cache of the AES key. removeSecretKey nulls it, so the next getCryptorKey
     * reloads it from preferences or generates a new one.
     */
    private static SecretKey sSignatureSecretKey = null;

    /**
     * The one save in flight. Each save replaces it, and deleteSignatureData cancels it and sets
     * it to null.
     */
    private static BBAsyncTask<Void, Void, String> mSaveSignatureTask = null;

    /**
     * Defaults to true when the preference was never written.
     */
    public static boolean saveSignatureAllowed() {
        return SGContext.getInstance().getAppContext()
                .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(SAVE_SIGNATURE_PREFS_KEY, true);
    }

    public static long getLastUpdatedTimeForSignature() {
        return SGContext.getInstance().getAppContext()
                .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE)
                .getLong(SIGNATURE_UPDATED_ON_PREFS_KEY, 0);
    }

    /**
     * The in-memory holder wins over disk. Otherwise the stored ordinal picks the branch and must
     * be a valid index into SIGNATURE_TYPE.values(). If the type is not BITMAP or VECTOR, or the
     * path or file is missing, a freshly constructed SGSignatureData is returned rather than null.
     * Null is returned only when decryption fails or the file yields no data.
     */
    public static SGSignatureData getSignatureData() {
        SGSignatureData signatureData = new SGSignatureData();
        if (SGSignatureDataHolder.getInstance().hasValidData()) {
            signatureData = SGSignatureDataHolder.getInstance().getSignatureData();
        } else {
            SharedPreferences signaturePrefs = SGContext.getInstance().getAppContext()
                    .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);
            // Accessing the Ordinal to get the enum value
            SGSignatureData.SIGNATURE_TYPE signatureType = SGSignatureData.SIGNATURE_TYPE.values()[signaturePrefs.getInt(SIGNATURE_TYPE_PREFS_KEY,
                    SGSignatureData.SIGNATURE_TYPE.INVALID.ordinal())];
            // Only BITMAP and VECTOR are stored on disk; any other type leaves the fresh object
            // untouched.
            switch (signatureType) {
                case BITMAP:
                case VECTOR:
                    String signatureFilePath = signaturePrefs.getString(SIGNATURE_DATA_PREFS_KEY, null);
                    if (signatureFilePath != null) { // ensure that there's something in the preference
                        File signatureFile = new File(signatureFilePath);
                        if (signatureFile.exists()) { // the file exists as well
                            File tmpDecryptFile = null;
                            // Defaults to reading the stored file directly. That is how a save
                            // whose encryption failed is read back, since that failure also
                            // removes the key and leaves the plain temp file as the saved one.
                            String fileToGetDataFrom = signatureFilePath;
                            // A key in preferences or in the keystore is taken to mean the file is
                            // encrypted. It is decrypted into the temp file, which becomes the
                            // source for parsing.
                            if (isSignatureSecretKeyPresent()) {
                                tmpDecryptFile = getTempFileForSignature();
                                try {
                                    fileToGetDataFrom = tmpDecryptFile.getAbsolutePath();
                                    BBSecurityUtils.decryptFile(fileToGetDataFrom, signatureFilePath, getCryptorKey(), getCryptorIv());
                                } catch (Exception e) {
                                    // Any failure here, including loading the key, wipes the
                                    // stored file, the metadata, the key and the holder through
                                    // deleteSignatureData, and the caller gets null.
                                    BBLogUtils.logException("SGSignatureUtils:getSignatureData ", e);
                                    deleteSignatureData();
                                    signatureData = null;
                                }
                            }

                            // Skipped after a failed decryption, so nothing is parsed from a
                            // partial temp file.
                            if (signatureData != null) {
                                switch (signatureType) {
                                    case BITMAP:
                                        signatureData.mBitmap = BBImageUtils.getImageBitmapFromPath(fileToGetDataFrom);
                                        break;
                                    case VECTOR:
                                        signatureData.mVectorData = SGSignatureUtils.getVectorDataFromPath(fileToGetDataFrom);
                                        break;
                                }
                                // if for some reason we were not able to read the saved data
                                // discard the signature data
                                boolean signatureDataExists = (signatureData.mBitmap != null || signatureData.mVectorData != null);

                                // Metadata is copied only when parsing produced data. Width and
                                // height fall back to -1 and the time to 0 if missing.
                                if (signatureDataExists) {
                                    signatureData.mType = signatureType;
                                    signatureData.mWidth = signaturePrefs.getInt(SIGNATURE_WIDTH_PREFS_KEY, -1);
                                    signatureData.mHeight = signaturePrefs.getInt(SIGNATURE_HEIGHT_PREFS_KEY, -1);
                                    signatureData.mUpdatedOnTime = signaturePrefs.getLong(SIGNATURE_UPDATED_ON_PREFS_KEY, 0);
                                } else {
                                    signatureData = null;
                                }
                            }
                            // Removes the decrypted copy whether or not parsing succeeded, so
                            // plaintext stays on disk only for the length of this call.
                            File tmpFile = tmpDecryptFile == null ? null : new File(tmpDecryptFile.getAbsolutePath());
                            if(tmpDecryptFile != null && tmpFile != null && tmpFile.exists()){
                                tmpDecryptFile.delete();
                            }
                        }
                    }
                    break;
            }
        }
        return signatureData;
    }

    /**
     * Does not check that the file exists or parses, so getSignatureData can still return an empty
     * object or null after this returns true.
     */
    public static boolean signatureExists() {
        return signatureExistsInPrefs() || SGSignatureDataHolder.getInstance().hasValidData();
    }

    private static boolean signatureExistsInPrefs() {
        String signatureData = SGContext.getInstance()
                .getAppContext()
                .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE)
                .getString(SIGNATURE_DATA_PREFS_KEY, null);
        return signatureData != null;
    }

    /**
     * Asynchronous: this returns before anything is written, and preferences are updated later
     * through the handler.
     */
    public static void saveSignatureData(SGSignatureData signatureData) {
        saveSignatureDataLocally(signatureData);
    }

    /**
     * INVALID data is ignored. The holder is cleared only in onCompletion, so until the save
     * finishes getSignatureData keeps serving the in-memory copy.
     */
    private static void saveSignatureDataLocally(final SGSignatureData signatureData) {
        final SGSignatureData.SIGNATURE_TYPE signatureType = signatureData.mType;
        if (signatureType != SGSignatureData.SIGNATURE_TYPE.INVALID) {
            saveSignatureData(signatureData, new SGSaveSignatureDataHandler() {
                @Override
                public void onSignatureDataSaved(String signatureFilePath) {
                    // A null path means nothing was saved, so the previous metadata is left as it
                    // is.
                    if (signatureFilePath != null) {
                        // only for saving signatures that are Bitmap/Vector types we keep it in a file on disk
                        SharedPreferences preferences = SGContext.getInstance()
                                .getAppContext()
                                .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(SIGNATURE_DATA_PREFS_KEY, signatureFilePath);
                        editor.putInt(SIGNATURE_TYPE_PREFS_KEY, signatureType.ordinal());
                        editor.putInt(SIGNATURE_WIDTH_PREFS_KEY, signatureData.mWidth);
                        editor.putInt(SIGNATURE_HEIGHT_PREFS_KEY, signatureData.mHeight);
                        editor.putLong(SIGNATURE_UPDATED_ON_PREFS_KEY, signatureData.mUpdatedOnTime);
                        // apply writes asynchronously; the in-memory preferences see the new
                        // values at once.
                        editor.apply();
                    }
                }

                @Override
                public void onCompletion() {
                    // Also reached from onCancelled, so a cancelled save still drops the in-memory
                    // copy.
                    SGSignatureDataHolder.getInstance().clearSignatureData();
                }
            });
        }
    }

    /**
     * Only BITMAP and VECTOR start a task. Any earlier task is cancelled before being replaced, so
     * the most recent call wins.
     */
    private static void saveSignatureData(SGSignatureData signatureData, SGSaveSignatureDataHandler saveHandler) {
        if (signatureData.mType == SGSignatureData.SIGNATURE_TYPE.BITMAP || signatureData.mType == SGSignatureData.SIGNATURE_TYPE.VECTOR) {
            if (mSaveSignatureTask != null) {
                SGSignatureUtils.logit("There's something wrong. How can there be a save signature task already running " +
                        "as we cancel it in Clear Signature!!");
                mSaveSignatureTask.cancel(true);
            }
            mSaveSignatureTask = new SGSaveSignatureDataAsyncTask(signatureData, saveHandler);
            mSaveSignatureTask.taskExecute();
        }
    }

    /**
     * Produces the saved file's path off the main thread. The handler callbacks run from
     * onPostExecute or onCancelled.
     */
    private static class SGSaveSignatureDataAsyncTask extends BBAsyncTask<Void, Void, String> {
        private SGSignatureData mSignatureData;
        private SGSaveSignatureDataHandler mSaveSignatureDataHandler;

        public SGSaveSignatureDataAsyncTask(SGSignatureData signatureData, SGSaveSignatureDataHandler saveImageHandler) {
            super(EXECUTOR_TYPE.PARALLEL);
            mSignatureData = signatureData;
            mSaveSignatureDataHandler = saveImageHandler;
        }

        @Override
        protected String doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();
            String bitmapAbsPath = null;
            if (mSignatureData != null) {
                // Passes itself so saveSignature can check isCancelled between the write and
                // encryption steps.
                bitmapAbsPath = saveSignature(mSignatureData, this);
            }
            SGSignatureUtils.logit("Time taken to save and encrypt signature data: " + (System.currentTimeMillis() - startTime) + " ms");
            // Null when nothing could be written, in which case onPostExecute calls no callback
            // and the holder keeps its data.
            return bitmapAbsPath;
        }

        @Override
        protected void onPostExecute(String result) {
            // Callbacks run only for a non-null result of a task that was not cancelled. A null
            // result leaves both the preferences and the holder unchanged.
            if(!isCancelled() && result != null && mSaveSignatureDataHandler != null) {
                mSaveSignatureDataHandler.onSignatureDataSaved(result);
                mSaveSignatureDataHandler.onCompletion();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(String result) {
            // The preferences never point at a cancelled save's output, so the file is deleted
            // rather than left orphaned.
            if(result != null) {
                File file = new File(result);
                if(file != null && file.exists()){ // make sure to delete the result file
                    file.delete();
                }
            }
            if(mSaveSignatureDataHandler != null) {
                mSaveSignatureDataHandler.onCompletion();
            }
            super.onCancelled(result);
        }

        /**
         * Writes the data to the temp file, then encrypts it into EncSignatureData. Example: if
         * encryption succeeds it returns ".../EncSignatureData" and deletes the temp. If
         * encryption throws it returns ".../TempSignatureData", keeps that file and removes the
         * key, so getSignatureData reads it as plain data. If the write itself fails it returns
         * null.
         */
        private static String saveSignature(SGSignatureData signatureData, BBAsyncTask<Void, Void, String> saveTask) {
            String bitmapAbsPath = null;
            String encryptedFilePath = null;
            if (signatureData != null && !saveTask.isCancelled()) {
                File bitmapFile = getTempFileForSignature();
                OutputStream bitmapOs = null;
                try {
                    bitmapOs = new FileOutputStream(bitmapFile);
                    if (!saveTask.isCancelled()) {
                        if (signatureData.mType == SGSignatureData.SIGNATURE_TYPE.BITMAP) {
                            // PNG is lossless, so the quality value 100 does not change the
                            // output.
                            signatureData.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapOs);
                        } else if (signatureData.mType == SGSignatureData.SIGNATURE_TYPE.VECTOR) {
                            Gson gson = new Gson();
                            String vectorDataJSON = gson.toJson(signatureData.mVectorData);
                            // Closing the writer flushes the JSON and closes bitmapOs, so the file
                            // is complete before encryption reads it.
                            OutputStreamWriter writer = new OutputStreamWriter(bitmapOs);
                            try {
                                writer.write(vectorDataJSON);
                            } finally {
                                if (writer != null) {
                                    writer.close();
                                }
                            }
                        }
                    }
                    // This inner try separates an encryption failure, which falls back to the
                    // plain file, from a write failure, which the outer catch turns into a null
                    // result.
                    try {
                        if (!saveTask.isCancelled()) {
                            SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData temp file path " + bitmapFile.getAbsolutePath());
                            // On the first save getCryptorKey generates and stores a new key and
                            // IV before encryption uses them.
                            File encryptFile = new File(SGContext.getInstance().getAppContext().getFilesDir(), ENCRYPTED_SIGNATURE_FILE_NAME);
                            encryptedFilePath = encryptFile.getAbsolutePath();
                            SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData encrypted file path " + encryptedFilePath);
                            BBSecurityUtils.encryptFile(encryptedFilePath, bitmapFile.getAbsolutePath(), getCryptorKey(), getCryptorIv());
                            SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData encrypted file path after encryption " + encryptedFilePath);
                            bitmapAbsPath = encryptedFilePath;
                        }
                    } catch (Exception e) {
                        // Falls back to the unencrypted temp file as the saved copy. Removing the
                        // key keeps the reader from trying to decrypt it.
                        bitmapAbsPath = bitmapFile.getAbsolutePath();
                        removeSecretKey();
                        SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData encryption failed: " + e.getMessage());
                    }
                } catch (Exception e) {
                    SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData File not found - File not saved. " + e.getMessage());
                } finally {
                    try {
                        // The temp file is dropped once the encrypted copy is saved; if encryption
                        // failed, it is the saved copy and stays. On cancellation both files are
                        // removed.
                        if(encryptedFilePath != null){
                            File encryptFile = new File(encryptedFilePath);
                            // The temp copy is deleted only when the encrypted file exists and is
                            // the path being returned.
                            if (encryptFile.exists() && encryptedFilePath.equals(bitmapAbsPath)) {
                                bitmapFile.delete();
                            }
                            // On cancellation nothing survives; the returned path is also deleted
                            // in onCancelled.
                            if(saveTask.isCancelled()){
                                if(encryptFile != null && encryptFile.exists()){
                                    encryptFile.delete();
                                }
                                if(bitmapFile.exists()) {
                                    bitmapFile.delete();
                                }
                            }
                        }
                        if (bitmapOs != null) {
                            bitmapOs.flush();
                            bitmapOs.close();
                            // After closing, the temp file is removed unless it is the returned
                            // path, which is the encryption-failure fallback.
                            if (!bitmapFile.getAbsolutePath().equals(bitmapAbsPath)) {
                                bitmapFile.delete();
                            }
                        }
                    } catch (IOException e) {
                        SGSignatureUtils.logit("SGSignatureUtils:SGSaveSignatureDataAsyncTask:saveSignatureData - File not saved. " + e.getMessage());
                    }
                }
            }
            return bitmapAbsPath;
        }
    }

    /**
     * Takes care of deleting signature from preference as well as the files directory
     */
    public static void deleteSignatureData() {
        // The save is cancelled first, so a running task discards its output instead of later
        // recording a file this call just deleted.
        long startTime = System.currentTimeMillis();
        if (mSaveSignatureTask != null) {
            mSaveSignatureTask.cancel(true);
            mSaveSignatureTask = null;
        }
        SharedPreferences preferences = SGContext.getInstance()
                .getAppContext()
                .getSharedPreferences(SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);

        // Accessing the Ordinal to get the enum value
        SGSignatureData.SIGNATURE_TYPE signatureType = SGSignatureData.SIGNATURE_TYPE.values()[preferences.getInt(SIGNATURE_TYPE_PREFS_KEY, SGSignatureData.SIGNATURE_TYPE.INVALID.ordinal())];
        // INVALID means no signature was stored, so only the holder is cleared and the updated-on
        // time is left unchanged.
        if (signatureType != SGSignatureData.SIGNATURE_TYPE.INVALID) {
            if (signatureType == SGSignatureData.SIGNATURE_TYPE.BITMAP || signatureType == SGSignatureData.SIGNATURE_TYPE.VECTOR) {
                String fileName = preferences.getString(SIGNATURE_DATA_PREFS_KEY, null);
                if (fileName != null) {
                    File signatureFile = new File(fileName);
                    if (signatureFile.exists()) {
                        signatureFile.delete();
                    }
                }
                // The key is dropped with the file, so the next save generates a fresh key and IV.
                removeSecretKey();
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(SIGNATURE_TYPE_PREFS_KEY);
            editor.remove(SIGNATURE_DATA_PREFS_KEY);
            editor.remove(SIGNATURE_WIDTH_PREFS_KEY);
            editor.remove(SIGNATURE_HEIGHT_PREFS_KEY);

            // Keep track of the last time the signature was updated
            editor.putLong(SIGNATURE_UPDATED_ON_PREFS_KEY, (new Date()).getTime());
            editor.apply();
        }
        // Runs in every case, so a signature that exists only in memory is discarded too.
        SGSignatureDataHolder.getInstance().clearSignatureData();
        SGSignatureUtils.logit("Time taken to delete : " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Side effect: a fresh 16-byte IV replaces the stored one. The key itself is returned unsaved,
     * and getCryptorKey stores it.
     */
    private static SecretKey generateRandomKey() throws NoSuchAlgorithmException {
        SecretKey key = null;
        key = BBSecurityUtils.generateKey(ENCRYPTION_ALGORITHM_NAME, ENCRYPTION_KEY_SIZE_256);
        byte[] initVector = BBSecurityUtils.generateIVBytes(16);
        String encodedInitVector = Base64.encodeToString(initVector, Base64.DEFAULT);
        // store the iv key
        SharedPreferences preferences = SGContext.getInstance()
                .getAppContext()
                .getSharedPreferences(SIGNATURE_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SIGNATURE_SECRET_IV_KEY_PREFS_KEY, encodedInitVector);
        editor.apply();
        return key;
    }

    /**
     * Either store counts, so this is true even when only the keystore entry remains.
     */
    private static boolean isSignatureSecretKeyPresent() {
        boolean isSignatureSecretKeyPresentInPreferences = isSignatureSecretKeyPresentInPreferences();
        boolean isKeyPresentInKeyStore = BBSecurityUtils.isSecretKeyPresentInKeyStore(SECRET_KEY_ALIAS);
        boolean keyAlreadyPresent = isSignatureSecretKeyPresentInPreferences || isKeyPresentInKeyStore;
        return keyAlreadyPresent;
    }

    private static boolean isSignatureSecretKeyPresentInPreferences() {
        boolean isSecretKeyPresent = SGContext.getInstance().getAppContext()
                .getSharedPreferences(SIGNATURE_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE)
                .contains(SIGNATURE_SECRET_KEY_PREFS_KEY);
        return isSecretKeyPresent;
    }

    /**
     * Decodes the stored IV. The literal array is returned only when no IV has been stored.
     */
    private static byte[] getCryptorIv() {
        SharedPreferences preferences = SGContext.getInstance()
                .getAppContext()
                .getSharedPreferences(SIGNATURE_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
        String storedIv = preferences.getString(SIGNATURE_SECRET_IV_KEY_PREFS_KEY, null);
        byte[] iv = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        if (storedIv != null) {
            byte[] storedIVBytes = Base64.decode(storedIv, Base64.DEFAULT);
            iv = storedIVBytes;
        }
        return iv;
    }

    /**
     * Returns the cached key if present. Otherwise it decodes the stored bytes and unwraps them
     * with the keystore private key whenever that entry exists. Failing that, it generates a key,
     * wraps it when a keystore public key can be made, and stores it. Exceptions from unwrapping
     * or generation propagate, and getSignatureData and saveSignature each catch them.
     */
    private static SecretKey getCryptorKey() throws Exception {
        if (sSignatureSecretKey == null) {
            SharedPreferences preferences = SGContext.getInstance()
                    .getAppContext()
                    .getSharedPreferences(SIGNATURE_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
            if (isSignatureSecretKeyPresentInPreferences()) {
                String signatureSecretStr = preferences.getString(SIGNATURE_SECRET_KEY_PREFS_KEY, null);
                SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - signatureSecretKey as read from preferences");
                if (signatureSecretStr != null) {
                    byte[] signatureSecretKeyBytes = Base64.decode(signatureSecretStr, Base64.DEFAULT);
                    SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - signatureSecretKey after decoding as read from preferences");

                    if (BBSecurityUtils.isSecretKeyPresentInKeyStore(SECRET_KEY_ALIAS)) {
                        KeyStore.PrivateKeyEntry keyEntry = BBSecurityUtils.getSecretKeyEntryFromKeyStore(SECRET_KEY_ALIAS);
                        if (keyEntry != null) {
                            SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - signatureSecretKey after decoding as read from preferences is encrypted");
                            PrivateKey privateKey = keyEntry.getPrivateKey();
                            signatureSecretKeyBytes = BBSecurityUtils.decrypt(privateKey, getCryptorIv(), signatureSecretKeyBytes);
                            SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - decrypted signature secret key");
                        }
                    }
                    sSignatureSecretKey = new SecretKeySpec(signatureSecretKeyBytes, ENCRYPTION_ALGORITHM_NAME);
                }
            }
            // Reached on first use, after removeSecretKey, or when the preferences entry was
            // absent or null.
            if (sSignatureSecretKey == null) {
                // generateRandomKey stores the new IV before getCryptorIv is called at the wrap
                // step, so the wrap uses that IV.
                SecretKey key = generateRandomKey();
                if (key != null) {
                    byte[] signatureSecretKeyByteArr = key.getEncoded();
                    // Below KITKAT, or when no public key is returned, the raw key bytes are
                    // stored as Base64.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        PublicKey publicKey = BBSecurityUtils.generateKeyForApi19AndAbove(SGContext.getInstance().getAppContext(), SECRET_KEY_ALIAS);
                        if (publicKey != null) {
                            byte[] dataToBeEncryptedWithKeyStoredInSystem = key.getEncoded();
                            SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - unencrypted decoded signature secret key");
                            signatureSecretKeyByteArr = BBSecurityUtils.encrypt(publicKey, getCryptorIv(), dataToBeEncryptedWithKeyStoredInSystem);
                            SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - encrypted decoded signature secret key " + Arrays.toString(signatureSecretKeyByteArr));
                            SGSignatureUtils.logit("SGSignatureUtils:getCryptorKey - encrypted encoded signature secret key " + Base64.encodeToString(signatureSecretKeyByteArr, Base64.DEFAULT));
                        }
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(SIGNATURE_SECRET_KEY_PREFS_KEY, Base64.encodeToString(signatureSecretKeyByteArr, Base64.DEFAULT));
                    editor.apply();

                    // Caches the key object itself, not the stored bytes, which may be wrapped.
                    sSignatureSecretKey = key;
                }
            }
        }
        return sSignatureSecretKey;
    }

    /**
     * Clears the key and IV preferences, the keystore entry and the cache. A failure to remove the
     * keystore entry is swallowed, which leaves isSignatureSecretKeyPresent true.
     */
    private static void removeSecretKey() {
        SharedPreferences preferences = SGContext.getInstance()
                .getAppContext()
                .getSharedPreferences(SIGNATURE_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SIGNATURE_SECRET_KEY_PREFS_KEY);
        editor.remove(SIGNATURE_SECRET_IV_KEY_PREFS_KEY);
        editor.apply();
        try {
            BBSecurityUtils.removeKeyFromKeyStore(SECRET_KEY_ALIAS);
        } catch (Exception e) {
            // failed to remove key
        }
        sSignatureSecretKey = null;
    }

    /**
     * Drops only the in-memory signature; files and preferences are untouched.
     */
    public static void onSignatureCreationWorkflowCancelled() {
        SGSignatureDataHolder.getInstance().clearSignatureData();
    }

    /**
     * Both saveSignature and getSignatureData stage their data through this one path.
     */
    private static File getTempFileForSignature(){
        return new File(SGContext.getInstance().getAppContext().getFilesDir(), TEMP_SIGNATURE_FILE_NAME );

    }
}
