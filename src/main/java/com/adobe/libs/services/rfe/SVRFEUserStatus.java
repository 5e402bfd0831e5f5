package com.adobe.libs.services.rfe;

/**
 * Class to hold user information for RFE
 * Presently being used to keep track of newly updated rfe properties of a user
 */
class SVRFEUserStatus
{
    /**
     * Defaults are false; these are applied when the user is signed out.
     */
    boolean mEnabled = false;
    boolean mAutoUploadAllowed = false;
    boolean mUIVisible = false;
}
