// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the signed-in user's profile.
package com.adobe.creativesdk.foundation.auth;

import org.json.JSONObject;

/**
 * Stand-in of the sign-in SDK: the signed-in user as the identity service describes it.
 */
public class AdobeAuthUserProfile
{
    private final JSONObject mProfile;

    public AdobeAuthUserProfile(JSONObject profile)
    {
        mProfile = profile;
    }

    public String getEmail()
    {
        return mProfile.optString("email", null);
    }

    public String getDisplayName()
    {
        return mProfile.optString("display_name", null);
    }

    public String getCountryCode()
    {
        return mProfile.optString("country_code", null);
    }

    public String getAdobeID()
    {
        return mProfile.optString("user_id", null);
    }

    /** "type1" (personal), "type2" (enterprise) or "type3" (federated). */
    public String getAccountType()
    {
        return mProfile.optString("account_type", null);
    }
}
