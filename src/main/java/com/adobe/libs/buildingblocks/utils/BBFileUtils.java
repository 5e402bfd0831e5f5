package com.adobe.libs.buildingblocks.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BBFileUtils
{
    /**
     * Prefix of the directory probe file; File.createTempFile requires a prefix of at least three
     * characters.
     */
    private static final String TEMPORARY_FILE = "tmp";
    /**
     * Errno name looked for in exception text to detect a full device.
     */
    private static final String NO_SPACE_EXCEPTION_STR = "ENOSPC";


    /**
     * Only static helpers; no instances are created.
     */
    private BBFileUtils()
    {
        // intentionally left blank
    }

    /**
     * Check whether or not a file (or directory) can be modified.
     * @param docPath path of the file (or the directory).
     * @return true or false
     */
    public static boolean isFileWritable(String docPath)
    {
        if (docPath == null) {
            return false;
        }

        boolean result = false;
        boolean isKitKatOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        FileOutputStream outputStream = null;

        try {
            File f = new File(docPath);
            if (f != null && fileExists(f)) {
                if (f.isFile()) {
                    if (isKitKatOrAbove) {
                        // Opening in append mode proves write access without truncating the
                        // existing contents; the stream is closed in finally.
                        outputStream = new FileOutputStream(f, true);
                        result = true;
                    } else {
                        // Before API 19 only the permission bits reported by canWrite are
                        // consulted.
                        result = f.canWrite();
                    }
                } else {
                    if (isKitKatOrAbove) {
                        result = isDirWriteable(f);
                    } else {
                        result = f.canWrite();
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    BBLogUtils.logFlow("BBFileUtils: isFileWritable - error closing the output sream");
                }
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDirWriteable(File dir)
    {
        boolean result = false;
        boolean isKitKatOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (isKitKatOrAbove) {
            try {
                // Write access is proven by actually creating a probe file in the directory and
                // deleting it again; any failure, including a SecurityException, means not
                // writable.
                File tempFile = File.createTempFile(TEMPORARY_FILE, null, dir);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Given a /sdcard/images/download/img001.png "absolute" file path, this method will return img001.png
     *
     * @param filePath absolute file path
     * @return file name with extension
     */
    public static String getFileNameFromPath(String filePath)
    {
        String fileName = null;
        if (filePath == null) {
            return null;
        }

        if (filePath.endsWith(File.separator)) {
            return null;
        }
        else {
            // With no separator lastIndexOf returns -1, so the whole string is returned; a path
            // ending in a separator returns null.
            fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        }

        return fileName;
    }

    /**
     * Given a "Calendar-2.jpeg" file name, this method will return "Calendar-2"
     *
     * @param fileName file name with extension
     * @return same file name with the extension removed. If the file name does not have an extension then the original
     * file name is returned
     */
    public static String getFileNameWithoutExtensionFromFileName(String fileName)
    {
        String fileNameWithoutExtension = fileName;

        if (fileName != null) {
            // Only the last extension is removed: "archive.tar.gz" gives "archive.tar" and
            // ".hidden" gives "".
            int indexOfFileExtension = fileName.lastIndexOf(".");
            if (indexOfFileExtension != -1) {
                fileNameWithoutExtension = fileName.substring(0, indexOfFileExtension);
            }
        }

        return fileNameWithoutExtension;
    }

    /**
     * Check whether or not a file is present in BB's cached area. If the file is present in BB's cached area
     * this method will return true, and false otherwise
     * @param context
     * @param docPath file path
     */
    public static boolean isCachedAreaFile(Context context, String docPath)
    {
        boolean isCachedFilePath = false;

        if (docPath != null && context != null) {
            File file = new File(docPath);
            if (file != null && file.exists()) {
                // Check whether or not the file path is within the app's private storage space
                isCachedFilePath = isFilePresentInsideDirectory(file, context.getCacheDir());
            }
        }

        return isCachedFilePath;
    }

    /**
     * Check the type of file from its name
     * @param fileName
     * @return true - if file is pdf, false - otherwise
     */
    public static boolean isPDF(String fileName)
    {
        boolean isPDF = false;
        if (fileName != null) {
            isPDF = fileName.toLowerCase().endsWith(".pdf");
        }
        return isPDF;
    }

    /**
     * Get the size of a given file. -1 will be returned if there is an error in determining the size of the file
     *
     * @param filePath
     * @return file size in bytes
     */
    public static long getFileSize(String filePath)
    {
        // -1 marks a missing file or a null path, which keeps it distinct from an existing empty
        // file of size 0.
        long fileSize = -1;
        if (filePath != null) {
            File file = new File(filePath);

            if (file != null && file.exists()) {
                fileSize = file.length();
            }
        }
        return fileSize;
    }

    /**
     * Check if a file exists
     *
     * @param file - file object
     * @return true - if file exists; false - if file does not exist
     */
    public static boolean fileExists(File file)
    {
        boolean fileFound = false;

        try {
            fileFound = file.exists();
        }
        catch (SecurityException ex) {
            BBLogUtils.logException("ARFileUtils - fileExists(file)", ex);
        }

        return fileFound;
    }

    /**
     * Check if a file exists
     *
     * @param filePath - file path
     * @return true - if file exists; false - if file does not exist
     */
    public static boolean fileExists(String filePath)
    {
        boolean found = false;
        try {
            File file = new File(filePath);
            found = fileExists(file);
        }
        catch (Exception ex) {
            BBLogUtils.logException("ARFileUtils - fileExists(filePath)", ex);
        }
        return found;
    }

    /**
     * Write a string to the file
     *
     * @param file   destination file
     * @param string the string content as write into the file
     * @param append true - append to the file contents, false - replace the contents with string
     * @throws IOException
     */
    public static void writeStringToFile(File file, String string, boolean append) throws IOException
    {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file, append);
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 decoding in readContentFromFile.
            fos.write(string.getBytes());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Read String contents from file
     *
     * @param file the file whose string content is to be read
     * @return content of the file as string
     * @throws IOException
     */
    public static String readContentFromFile(File file) throws IOException
    {
        FileInputStream fis = null;
        BufferedReader reader = null;

        try {
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line gets "\n", so "a\r\nb" is returned as "a\nb\n": line endings become
                // "\n" and a final newline is added even if the file had none.
                sb.append(line + "\n");
            }

            return sb.toString();

        } finally {
            if (fis != null) {
                fis.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Get the MD5 digest for a given file
     * @param filePath
     * @return the MD5 digest value for a given file
     */
    public static String getMD5ForFile(String filePath)
    {
        // An empty string means the file is missing or could not be hashed; compareMD5 never
        // treats it as a match.
        String md5 = "";

        if (filePath != null && fileExists(filePath)) {
            MessageDigest digest = null;
            InputStream in = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; the buffer is never
                // empty, so 0 does not occur.
                do {
                    read = in.read(buffer);
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                } while (read > 0);
                byte[] md5sum = digest.digest();
                BigInteger bigInt = new BigInteger(1, md5sum);
                md5 = bigInt.toString(16);
                // BigInteger drops leading zero bytes, so a digest whose first byte is 0x0a prints
                // as 31 hex digits; padding to 32 restores the fixed-width lowercase MD5 string
                // that compareMD5 and equivalentFileInGivenRangeForFile compare against.
                md5  = String.format("%32s", md5).replace(' ', '0');
            }
            catch (NoSuchAlgorithmException ex) {
                md5 = "";
                BBLogUtils.logException("getMD5ForFile", ex);
            }
            catch (IOException ex) {
                BBLogUtils.logException("getMD5ForFile", ex);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ex) {
                        BBLogUtils.logException("getMD5ForFile: error closing input stream", ex);
                    }
                }
            }

        }

        return md5;
    }

    /**
     * API to compare a certain MD5 with the MD5 of a certain file
     * @param md5
     * @param filePath
     * @return true if the MD5 of the file is the same as md5 param; Else false
     */
    public static boolean compareMD5(String md5, String filePath)
    {
        boolean result = false;

        if (md5 != null && md5.length() != 0) {
            String fileMD5 = getMD5ForFile(filePath);
            if (fileMD5 != null && fileMD5.length() != 0) {
                // The comparison ignores case so an uppercase hex digest still matches the
                // lowercase one produced here.
                result = md5.equalsIgnoreCase(fileMD5);
            }
        }

        return result;
    }

    /**
     * Deletes all the files in the given directory
     * @param file
     * @param deleteDirectory if true it deletes the given directory 'file' along with all the files, else it just deletes
     * all the files in it.
     */
    public static void deleteAllFilesInDirectory(File file, boolean deleteDirectory)
    {
        if (file != null && file.exists()) {
            File[] files = file.listFiles();
            // listFiles returns null for a plain file or on an I/O error, so nothing inside is
            // visited.
            if (files != null) {
                int count = files.length;
                for (int i = 0; i < count; i++) {
                    if (files[i].isDirectory()) {
                        // Subdirectories are always removed entirely; deleteDirectory only
                        // controls whether the top-level directory itself is removed.
                        deleteAllFilesInDirectory(files[i], true);
                    }
                    else {
                        files[i].delete();
                    }
                }
            }
        }

        if (file != null && deleteDirectory) {
            file.delete();
        }
    }

    /**
     * Deletes all the files in the given directory
     * @param path
     * @param deleteDirectory if true it deletes the given directory 'path' along with all the files, else it just deletes
     * all the files in it.
     */
    public static void deleteAllFilesInDirectory(String path, boolean deleteDirectory)
    {
        if (path != null) {
            deleteAllFilesInDirectory(new File(path), deleteDirectory);
        }
    }

    /**
     * Deletes a given file or directory.
     * @param file file to be removed
     * @return true
     * - if the file was removed.
     * - if the argument was a non-empty directory: the directory plus all the contained files and directories were removed.
     * false otherwise
     */
    public static boolean deleteFile(File file)
    {
        // Children are removed first because File.delete fails on a non-empty directory; when the
        // directory is not writable its contents are left and the final delete then fails if it
        // still holds entries.
        if (file.isDirectory()  &&  file.canWrite()) {
            File[] children = file.listFiles();
            if (children != null) {
                int count = children.length;
                for (int i = 0; i < count; i++) {
                    deleteFile(children[i]);
                }
            }
        }
        // A null file throws NullPointerException here; the String overload returns false for null
        // instead.
        return file.delete();
    }

    /**
     * Deletes a given file or directory.
     * @param docPath absolute path of the file or directory.
     * @return true - if the file was removed.
     */
    public static boolean deleteFile(String docPath)
    {
        boolean deleted = false;
        if (docPath == null) {
            deleted = false;
        } else {
            File file = new File(docPath);
            deleted = deleteFile(file);
        }
        return deleted;
    }

    /**
     * Renames a file to a new path.
     * @param originalFilePath: Current file path.
     * @param newFilePath: New file path.
     * @return true - if it was able to rename; false - otherwise
     */
    public static boolean renameFile(String originalFilePath, String newFilePath)
    {
        boolean result = false;

        File originalFile = new File(originalFilePath);
        File newFile = new File(newFilePath);

        // Paths that are equal as text or after canonicalisation count as a successful rename
        // without touching the disk.
        if (BBFileUtils.equals(originalFilePath, newFilePath)) {
            result = true;
        }
        else if ((!newFile.exists() || originalFilePath.compareToIgnoreCase(newFilePath) == 0) && originalFile != null) {
            // The extra 'or' condition is needed to address renaming of file with names that differ only in case.
            // An example:  New.jpg ==> new.jpg
            try {
                if (originalFile.exists()) {
                    // renameTo reports failure by returning false rather than throwing.
                    result = originalFile.renameTo(newFile);
                }
            }
            catch (SecurityException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * This method returns true if the file copy was successful or else returns false.
     * It also verifies whether the file size of both the files are same, if that is different it will also
     * return false
     * @param originalFilePath Path of the original file
     */
    public static boolean duplicateFile(String originalFilePath)
    {
        boolean result = false;

        File originalFile = new File(originalFilePath);
        File newFile = null;
        String newFilePath = null;

        int index = 1; // This is the starting index
        // Loop through with an index counter to find an empty name that can be used to copy the file to
        do {
            newFilePath = BBFileUtils.getRenamedFilePath(originalFilePath, index);
            if (newFilePath.equals(originalFilePath)) {
                newFilePath = originalFilePath + "(" + index + ")";
            }
            newFile = new File(newFilePath);
            index++;
        } while (newFile.exists());

        try {
            BBFileUtils.copyFileContents(originalFile, newFile);
        }
        catch (SecurityException e) {
            result = false;
            return result;
        }

        // Success is confirmed by comparing byte lengths, so a copy that stopped short reports
        // false.
        if (newFile.exists() && newFile.length() == originalFile.length()) {
            result = true;
        }

        return result;
    }

    /**
     * Constructs a new file path using the index passed in and returns it
     * This method returns a string of the following format:
     * (a) If the path does not have an extension, it returns originalFilePath;
     * (b) If original file has an extension, say .jpeg, it returns newFileName(1).jpeg
     * @param originalFilePath
     * @param index
     */
    public static String getRenamedFilePath(String originalFilePath, int index)
    {
        String renamedPath = originalFilePath;
        int indexOfFileExtension = originalFilePath.lastIndexOf(".");
        if (indexOfFileExtension != -1 && indexOfFileExtension < originalFilePath.length()) {
            String fileExtension = originalFilePath.substring(indexOfFileExtension);
            String fileNameWithoutExtension = originalFilePath.substring(0, indexOfFileExtension);
            // The '.' is searched in the whole path, so for "/x/report.pdf" and index 2 this
            // yields "/x/report(2).pdf"; a dot in a directory name is treated as the extension
            // start.
            renamedPath = fileNameWithoutExtension + "(" + index + ")" + fileExtension;
        }

        return renamedPath;
    }


    /**
     * Creates a new file by the name of newFile and copies the content of the oldFile to newFile
     * @return the COPY_FILE enum defining the result or error type
     */
    public static COPY_FILE copyFileContentsAndErrorCheck(File oldFile, File newFile)
    {
        InputStream in = null;
        OutputStream out = null;
        BBFileUtils.COPY_FILE copyFileResult = COPY_FILE.COPY_FILE_FAILURE;
        if (!oldFile.exists()) {
            return COPY_FILE.COPY_FILE_FAILURE;
        }

        // File.equals compares the abstract paths as given, so two different spellings of the same
        // file are not caught here.
        if (oldFile.equals(newFile)) {
            return COPY_FILE.COPY_FILE_FAILURE;
        }

        if (!newFile.exists()) {
            // Create the Directories and files required if it is not present
            newFile.getParentFile().mkdirs();
        }

        // Make sure that we have the right permissions to the destination file
        if (fileExists(newFile) && !isFileWritable(newFile.getAbsolutePath()) || !isFileWritable(newFile.getParent())) {
            // && binds tighter than ||, so this fails when an existing destination is not
            // writable, and also whenever the parent directory is not writable, whether or not the
            // destination exists.
            return COPY_FILE.COPY_FILE_FAILURE;
        }

        try {
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(newFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            copyFileResult = COPY_FILE.COPY_FILE_SUCCESS;

        } catch (Exception e) {
            BBLogUtils.logException("Exception while copying stream", e);
            // The partly written destination is removed so a failed copy never leaves a truncated
            // file behind.
            if (newFile.exists()) {
                // Ensure that no file is present at the path given in case of a copy failure
                deleteFile(newFile);
            }
            // The no-space case is recognised only by the errno name "ENOSPC" appearing in the
            // exception text; any other failure keeps COPY_FILE_FAILURE.
            if (e.toString().contains(NO_SPACE_EXCEPTION_STR)) {
                copyFileResult = COPY_FILE.COPY_FILE_NO_SPACE_EXCEPTION;
            }
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();// always close the output stream
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return copyFileResult;
    }

    /**
     * Creates a new file by the name of newFile and copies the content of the oldFile to newFile
     * @param oldFile the source file object
     * @param newFile the destination file object
     * @return true if the copy is successful or else false
     */
    public static boolean copyFileContents(File oldFile, File newFile)
    {
        COPY_FILE  copyFileResult = copyFileContentsAndErrorCheck(oldFile, newFile);
        if (copyFileResult == COPY_FILE.COPY_FILE_SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Moves an old file to a new location, if un-successful it will copy
     * @param originalFile old file to move
     * @param newFile new file
     * @return return true if the move is successful or else false
     */
    public static boolean moveFileInternal(File originalFile, File newFile, boolean deleteSource)
    {
        boolean result = true;

        // A rename fails, for example, across file systems; the copy fallback then covers that
        // case.
        boolean fileMovedSuccessfully = originalFile.renameTo(newFile);
        if (!fileMovedSuccessfully) {
            //Failed to move, fallback on copying file content
            boolean file_content_copied = copyFileContents(originalFile, newFile);
            if (file_content_copied) {
                // With deleteSource false the source is kept and only the copy is made, which
                // still counts as success.
                if (deleteSource) {
                    boolean fileDeletedSuccessfully = deleteFile(originalFile);
                    // If the source cannot be removed the copy is deleted again so the file does
                    // not end up in both places, and the move reports failure.
                    if (!fileDeletedSuccessfully) {
                        //Deleted copied file
                        deleteFile(newFile);
                        result = false;
                    }
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Gets the extension for the file name. If the file name has an extension e.g. img001.png then it returns "png".
     * If the file name does not have an extension it returns null;
     *
     * @param fileName
     * @return File extension without the starting '.'
     */
    public static String getFileExtensionForFileName(String fileName)
    {
        String extension = null;

        // A null fileName throws NullPointerException; "img001.PNG" gives "png" and "name." gives
        // an empty string.
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            extension = fileName.substring(index + 1).toLowerCase();
        }

        return extension;
    }

    /**
     * Returns the mime type information for a given file path
     *
     * @param filePath file path
     * @return MIME type
     */
    public static String getMimeTypeForFile(String filePath)
    {
        String mimeType = "";

        if (filePath != null) {
            String fileExtension = null;

            // The last '.' in the whole path is used, so "/d/x.PDF" looks up "pdf".
            int index = filePath.lastIndexOf('.');
            if (index >= 0) {
                fileExtension = filePath.substring(index + 1).toLowerCase();
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
            }

            /**
             * Android does not understand some of the extensions. In these cases, we derive the mime type by ourself
             */
            if (mimeType == null) {
                if (fileExtension.equals("ai")) {
                    mimeType = "application/illustrator";
                }
                else if (fileExtension.equals("indd")) {
                    mimeType = "application/x-indesign";
                }
                else if (fileExtension.equals("ps")) {
                    mimeType = "application/postscript";
                }
                else if (fileExtension.equals("pub")) {
                    mimeType = "application/vnd.ms-publisher";
                }
            }
        }

        return mimeType;
    }

    /**
     * Returns file extension given a mime type
     * @param mimeType
     */
    public static String getFileExtensionFromMimeType(String mimeType)
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(mimeType);
    }

    /**
     * This method will copy a resource file from Android raw resources and copy it to the folder specified in path
     * using the file name in fileNameInStorage.
     *
     * @param context The context to use
     * @param fileRawResourceID Raw resource ID of the file to be copied
     * @param path path filepath to which the file has to be copied
     * @return path of the copied file from Android raw resources to the 'path' given
     */
    public static String copyFileFromRawResourcesToStorage(Context context,
                                                           String path,
                                                           int fileRawResourceID,
                                                           String fileNameInStorage)
    {
        OutputStream out = null;
        InputStream in = null;
        File outFile = null;

        try {
            in = context.getResources().openRawResource(fileRawResourceID);

            // outFile is set before the stream opens and is cleared again if opening or writing
            // fails, so null is returned in that case.
            outFile = new File(path, fileNameInStorage);
            out = new FileOutputStream(outFile);

            copyFile(in, out);

        } catch (IOException e) {
            BBLogUtils.logException("Failed to copy asset file", e);
            outFile = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }

        String  path_of_copied_file = null;
        if (outFile != null) {
            path_of_copied_file = outFile.getAbsolutePath();
        }

        return path_of_copied_file;
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        // Copies until read returns -1, the end-of-stream marker.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String readRawResourceInMemory(Context context, int id) throws IOException
    {
        String resourceData;
        InputStream inputStream = null;
        ByteArrayOutputStream byteStream = null;

        try {
            inputStream = context.getResources().openRawResource(id);
            byteStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, length);
            }

            // The bytes are decoded with the platform default charset.
            resourceData = byteStream.toString();

        } catch (Exception e) {
            // Any failure, including an unchecked one, is rethrown as an IOException carrying only
            // the original message.
            throw new IOException(e.getMessage());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (byteStream != null) {
                byteStream.close();
            }
        }

        return resourceData;
    }

    public static String equivalentFileInGivenRangeForFile(String  filePathRangeStart,
                                                     String filePathRangeEnd,
                                                     String sourceFilePath)
    {
        String  currentFilePath = null;
        boolean fileFound = false;

        int dotIndex = filePathRangeStart.lastIndexOf('.');
        if (dotIndex != (-1)) {
            File  sourceFile = new File(sourceFilePath);
            long  sourceLen = sourceFile.length();

            // An empty or missing source has length 0 and yields null without checking any
            // candidate.
            if (sourceLen > 0) {
                String sourceMD5 = getMD5ForFile(sourceFilePath);

                String  filePathWithoutExtension = filePathRangeStart.substring(0, dotIndex);
                String  extension  = filePathRangeStart.substring(dotIndex);

                int  docIndex = 0;
                do {
                    // Candidates run from the range start itself, then "-1", "-2" and so on; with
                    // start "/d/a.pdf" and end "/d/a-3.pdf" the paths checked are a.pdf, a-1.pdf,
                    // a-2.pdf and a-3.pdf, stopping at the first match or after the end path.
                    String suffix = (docIndex == 0) ? "" : getFileRenameSuffixForIndex(docIndex);
                    currentFilePath = filePathWithoutExtension + suffix + extension;

                    File currentFile = new File(currentFilePath);

                    long currentLen = currentFile.length();
                    // Lengths are compared before hashing so only same-size candidates are read; a
                    // missing candidate has length 0 and never matches because the source length
                    // is above zero.
                    if (currentLen == sourceLen) {
                        String currentFileMD5 = getMD5ForFile(currentFilePath);
                        fileFound = sourceMD5.equals(currentFileMD5);
                    }
                    docIndex++;
                } while (!fileFound && !currentFilePath.equals(filePathRangeEnd));
            }
        }

        // currentFilePath still holds the last candidate tried, so it must be cleared when nothing
        // matched.
        if (!fileFound) {
            currentFilePath = null;
        }

        return currentFilePath;
    }

    public static String getFilePathForDirectory(String directoryPath,
                                           String fileName,
                                           boolean  resolveToAvailablePath)
    {
        String  docPath = null;

        if (directoryPath != null) {
            BBLogUtils.logFlow("availablePathInExtStorageForFileNamed: External Storage path:"+ directoryPath);

            if (resolveToAvailablePath) {
                String origFileName = fileName;
                int dotIndex = origFileName.lastIndexOf('.');
                // With resolveToAvailablePath set, a file name without a '.' leaves docPath null.
                if (dotIndex != (-1)) {
                    String origfileNameWithoutExtension = origFileName.substring(0, dotIndex);
                    String extension = origFileName.substring(dotIndex);

                    int docIndex = 0;
                    do {
                        // The plain file name is tried first, then "-1", "-2" and so on before the
                        // extension; a path taken by a directory rather than a regular file counts
                        // as available.
                        docPath = directoryPath + File.separator + origFileName;
                        File extStorageFile = new File(docPath);
                        if (!extStorageFile.exists() || !extStorageFile.isFile()) {
                            break; // resolved to an available file name
                        }
                        docIndex++;
                        String  suffix = BBFileUtils.getFileRenameSuffixForIndex(docIndex);
                        origFileName = origfileNameWithoutExtension + suffix + extension;
                    } while (true);

                    if (docIndex > 0) {
                        BBLogUtils.logFlow("availablePathInExtStorageForFileNamed: renamed file "+ fileName +" to "+ origFileName);
                    }
                }
            }
            else {
                docPath = directoryPath + File.separator + fileName;
            }
        }

        return docPath;
    }

    private static String getFileRenameSuffixForIndex(int index)
    {
        // For index 2 this gives "-2".
        String  suffix = String.format("-%d", index);
        return suffix;
    }


    /**
     * Returns true if two file paths are equal. Checks for duplicates by comparing the canonical paths too.
     * @param filePath1 one of the two paths to be checked
     * @param filePath2 second path to be checked
     * @return true if the two file paths or their canonical paths are equal
     */
    public static boolean equals(String filePath1, String filePath2)
    {
        boolean isfilePathEqual = false;

        if (filePath1 != null && filePath2 != null) {
            // Identical text short-circuits; otherwise canonical paths are compared, and a
            // canonicalisation error leaves the result false.
            isfilePathEqual = TextUtils.equals(filePath1, filePath2);
            if (!isfilePathEqual) {
                File file1 = new File(filePath1);
                File file2 = new File(filePath2);
                try {
                    isfilePathEqual = TextUtils.equals(file1.getCanonicalPath(), file2.getCanonicalPath());
                } catch (IOException ex) {
                    BBLogUtils.logException(
                            "BBUtils compareFilePaths method exception occured due to getCanonicalPath",
                            ex);
                }
            }
        }

        return isfilePathEqual;
    }

    /**
     * Checks if the given file is present inside a particular directory or not. Path will be converted into
     * canonical paths and then checked if the file is present in that directory or not
     * @param file the file to check if it is present inside a particular directory or not
     *
     * @param directoryPath  the directory path
     * @return true if file is present in the directory. If file/directoryPath is null  or the file is not
     * present in the directory path, it returns false.
     */
    public static boolean isFilePresentInsideDirectory(File file, String directoryPath)
    {
        return (directoryPath != null && isFilePresentInsideDirectory(file, new File(directoryPath)));
    }

    /**
     * Checks if the given file is present inside a particular directory or not. Path will be converted into
     * canonical paths and then checked if the file is present in that directory or not
     * @param filePath the path of the file to check if it is present inside a particular directory or not
     *
     * @param directoryPath  the directory path
     * @return true if file is present in the directory. If filePath/directoryPath is null  or the file is not
     * present in the directory path, it returns false.
     */
    public static boolean isFilePresentInsideDirectory(String filePath, String directoryPath)
    {
        return (filePath != null && directoryPath != null &&
                isFilePresentInsideDirectory(new File(filePath), new File(directoryPath)));
    }

    /**
     * Checks if the given file is present inside a particular directory or not. Path will be converted into
     * canonical paths and then checked if the file is present in that directory or not
     * @param filePath the path of the file to check if it is present inside a particular directory or not
     * @param directory  the directory object
     * @return true if file is present in the directory. If file/directory path is null  or the file is not
     * present in the directory path, it returns false.
     */
    public static boolean isFilePresentInsideDirectory(String filePath, File directory)
    {
        return (filePath != null && isFilePresentInsideDirectory(new File(filePath), directory));
    }

    /**
     * Checks if the given file is present inside a particular directory or not. Path will be converted into
     * canonical paths and then checked if the file is present in that directory or not
     * @param file  the file object
     * @param directory  the directory object
     * @return true if file is present in the directory. If file/directory path is null  or the file is not
     * present in the directory path, it returns false.
     */
    public static boolean isFilePresentInsideDirectory(File file, File directory)
    {
        boolean filePresentInDir = false;

        if (file != null && directory != null) {
            try {
                String filePath = null;
                String directoryPath = null;

                // Canonical paths resolve "..", "." and symbolic links, so "/a/b/../c" is tested
                // as "/a/c"; an IOException here makes the result false.
                filePath = file.getCanonicalPath();
                directoryPath = directory.getCanonicalPath();

                if (directoryPath != null && filePath != null) {
                    // A file whose canonical path equals the directory's counts as inside it, so a
                    // directory is reported as present inside itself.
                    if (filePath.equals(directoryPath)) {
                        return true;
                    }
                    // The separator is appended so that a directory "/data/cache" does not claim
                    // "/data/cache2/x" as its child; canonical paths normally carry no trailing
                    // separator, but the root "/" does.
                    String directoryPrefix = directoryPath.endsWith(File.separator)
                            ? directoryPath
                            : directoryPath + File.separator;
                    return filePath.startsWith(directoryPrefix);
                }
                filePresentInDir = false;
            } catch (IOException ex) {
                BBLogUtils.logException("BBUtils exception occured due to getCanonicalPath", ex);
            }
        }

        return filePresentInDir;
    }

    /**
     * Enum used to return the respective error during copyFile operation
     */
    public enum COPY_FILE
    {
        /**
         * Returned only when the whole source was copied to the destination.
         */
        COPY_FILE_SUCCESS,
        COPY_FILE_FAILURE,
        /**
         * Set when the copy failed and the exception text contained ENOSPC; the partial
         * destination has already been removed.
         */
        COPY_FILE_NO_SPACE_EXCEPTION
    }

}
