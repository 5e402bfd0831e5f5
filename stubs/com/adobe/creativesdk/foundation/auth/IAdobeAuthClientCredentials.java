// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the application's own sign-in scopes.
package com.adobe.creativesdk.foundation.auth;

/**
 * Stand-in of the sign-in SDK: an application may supply its own sign-in scopes.
 */
public interface IAdobeAuthClientCredentials
{
    String[] getAdditionalScopesList();
}
