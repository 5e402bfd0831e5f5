// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the social provider check's callback.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

/**
 * Stand-in of the sign-in SDK: whether the sign-in service accepts a social provider.
 */
public interface IAdobeSocialProviderCallback
{
    void onSuccess(boolean enabled);

    void onFailure(AdobeAuthException e);
}
