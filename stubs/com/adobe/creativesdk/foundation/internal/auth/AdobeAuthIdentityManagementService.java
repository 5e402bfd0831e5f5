// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the session's device token.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;

/**
 * Stand-in of the sign-in SDK: the identity service's device token of the session.
 */
public class AdobeAuthIdentityManagementService
{
    private static final AdobeAuthIdentityManagementService sSharedInstance = new AdobeAuthIdentityManagementService();

    public static AdobeAuthIdentityManagementService getSharedInstance()
    {
        return sSharedInstance;
    }

    public String getDeviceToken()
    {
        return AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().getDeviceToken();
    }
}
