/*
 * Abstract application base that stores itself in a static field when constructed, so other code
 * can reach the application and its Context without a Context of its own. On create it reads the
 * package's version name and code into static fields, which the static getters return. Until
 * onCreateRAW runs, or if the package lookup fails, those fields keep their defaults of -1 and an
 * empty string. Subclasses supply a fallback path for when the platform reports no cache
 * directory.
 */
package com.adobe.libs.pdfviewer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.raw.android.RAWApplication;

import java.io.File;

abstract public class PVApp extends RAWApplication
{
	private static PVApp sPVApp;
	private static int sVersionNumber = -1;
	private static String sVersionName = "";
	
	public PVApp() {
		// sPVApp is null until the platform constructs the application, and getAppContext would
		// throw NullPointerException if called before then.
		sPVApp = this;
	}
	
	@Override
	public void onCreateRAW() {
		// The parent's onCreateRAW calls onCreateSuper, so the base create step finishes before
		// the version lookup.
		super.onCreateRAW();
		try
		{
			String pkg = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg, 0);
			// A null versionName is stored as an empty string, so getVersionName never returns
			// null.
			if (packageInfo.versionName != null)
			{
				sVersionName = packageInfo.versionName;
			}
			else
			{
				sVersionName = "";
			}
			sVersionNumber = packageInfo.versionCode;
			
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			// On failure the error is only logged, and both version fields keep their earlier
			// values.
			BBLogUtils.logException("PVApp.onCreate", e);
		}
	}
	
	public static final PVApp getPVApp() {
		return sPVApp;
	}
	
	public static final Context getAppContext() {
		return sPVApp.getApplicationContext();
	}
	
	@Override
    public File getCacheDir()
    {
     	File retDir = super.getCacheDir();
    
    	// Uses the subclass path only when the platform returns null for the cache directory.
    	if (null == retDir)
    	{
    		retDir = new File(getDefaultCacheDir());
    	}
    	
    	return retDir;
    }
    abstract protected String getDefaultCacheDir();
    
    /**
     * Function return version number of Pdf Viewer. It returns -1 if not able to fetch.
     */
    public static int getVersionNumber() {
    	return sVersionNumber;
    }
    
    /**
     * Function return version name of Pdf Viewer. It returns empty string if not able to fetch.
     */
    public static String getVersionName() {
    	return sVersionName;
    }
}
