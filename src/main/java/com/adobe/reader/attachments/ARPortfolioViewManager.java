package com.adobe.reader.attachments;

import com.adobe.reader.config.ARConstants;
import com.adobe.reader.core.ARJNIInitializer;

import java.io.File;

public class ARPortfolioViewManager {
   private ARPortfolio mPortfolio = null;
   /**
    * Native handle; zero means released.
    */
   private long mPortfolioViewManager;
   private String mPortfolioOpenFileName = null;
   private String mPortfolioDataDir = null;

   static {
      // Runs once when the class loads, before any native method below can be called.
      ARJNIInitializer.ensureInit();
   }

   public void setPortfolioHandler(ARPortfolio portfolio) {
      this.mPortfolio = portfolio;
   }

   public ARPortfolioViewManager(long pDoc, String portfolioDataDir) {
      // The handle is created first because setPortfolioDataDir needs it.
      this.mPortfolioViewManager = this.createPortfolioViewManager(pDoc);
      this.mPortfolioDataDir = portfolioDataDir;
      this.setPortfolioDataDir(this.mPortfolioViewManager, this.mPortfolioDataDir);
   }

   public boolean hasAttachments() {
      this.checkPortfolioViewManager();
      return this.hasAttachments(this.mPortfolioViewManager);
   }

   public void changeDirectory(String path) {
      this.checkPortfolioViewManager();
      this.changeDirectory(this.mPortfolioViewManager, path);
   }

   public void getEntriesInDirectory() {
      this.checkPortfolioViewManager();
      this.getEntriesInDirectory(this.mPortfolioViewManager);
   }

   public String getCurrentDirectory() {
      this.checkPortfolioViewManager();
      return this.getCurrentDirectory(this.mPortfolioViewManager);
   }

   public void getDefaultAttachmentEntry() {
      this.checkPortfolioViewManager();
      this.getDefaultAttachmentEntry(this.mPortfolioViewManager);
   }

   public void openFile(String path) {
      this.checkPortfolioViewManager();
      this.openFile(this.mPortfolioViewManager, path);
   }

   public void setCancelFileDownload(boolean bCancel) {
      this.checkPortfolioViewManager();
      this.setCancelFileDownload(this.mPortfolioViewManager, bCancel);
   }

   public void release() {
      this.destroyPortfolioViewManager(this.mPortfolioViewManager);
      // Zeroing the handle makes later checked calls throw IllegalStateException instead of
      // passing a stale handle to native code.
      this.mPortfolioViewManager = 0L;
   }

   public void onDirectoryChange() {
      // Needs the portfolio handler; if it was never set, this throws NullPointerException.
      this.mPortfolio.updateChildFilesAndPopulateList();
   }

   public void updateEntryListInDirectory(String[] names, boolean isDirectories) {
      this.mPortfolio.populateListWithEntries(names, isDirectories);
   }

   private void checkPortfolioViewManager() {
      if (this.mPortfolioViewManager == 0L) {
         throw new IllegalStateException();
      }
   }

   public void startSendingPortfolioFileData(String filename) {
      // Plain concatenation, so the data directory needs a trailing separator: "/data/pf/" +
      // "a.pdf" gives "/data/pf/a.pdf".
      this.mPortfolioOpenFileName = this.mPortfolioDataDir + filename;
   }

   public void finishSendingPortfolioFileData() {
      if (this.mPortfolioOpenFileName != null) {
         File f = new File(this.mPortfolioOpenFileName);
         if (f != null && f.exists()) {
            // deleteOnExit removes the file only when the JVM exits, so it stays on disk for
            // opening now.
            f.deleteOnExit();
         }
      }

      this.mPortfolio.onFileDownloadComplete();
   }

   public void cleanUpPortfolioCache() {
      if (this.mPortfolioOpenFileName != null) {
         // Runs only once a file name has been recorded by startSendingPortfolioFileData.
         this.mPortfolio.cleanupCache(this.mPortfolioOpenFileName);
      }

   }

   public String getPortfolioFileNameToOpen() {
      return this.mPortfolioOpenFileName;
   }

   public ARConstants.SECURITY_HANDLER_TYPE getSecurityHandlerType() {
      // The native int is used as an enum ordinal, so 0 maps to the first constant, and a value
      // outside the enum's range throws ArrayIndexOutOfBoundsException.
      return ARConstants.SECURITY_HANDLER_TYPE.values()[this.getSecurityHandlerType(this.mPortfolioViewManager)];
   }

   public void onDefaultAttachmentEntryFound(String path) {
      // A null or empty path opens nothing.
      if (path != null && path.length() != 0) {
         this.mPortfolio.openAttachment(path);
      }

   }

   private native long createPortfolioViewManager(long docLoader);

   private native void destroyPortfolioViewManager(long viewManager);

   private native void setPortfolioDataDir(long viewManager, String dataDir);

   private native boolean hasAttachments(long viewManager);

   private native void changeDirectory(long viewManager, String path);

   private native void getEntriesInDirectory(long viewManager);

   private native String getCurrentDirectory(long viewManager);

   private native void getDefaultAttachmentEntry(long viewManager);

   private native void openFile(long viewManager, String path);

   private native void setCancelFileDownload(long viewManager, boolean cancel);

   private native int getSecurityHandlerType(long viewManager);
}
