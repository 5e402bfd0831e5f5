/*
 * Base account that persists its details in a preference file named after the connector type and
 * user ID. Built with a token, it stores the token through CNTokensCryptor and uses the type name
 * as its display name; built with null, it restores display name, email, team name and token from
 * that file. Subclasses fill in the details in fetchAccountInfo and save them with
 * updateAccountInfoInPreferences, and unlinkAccount wipes both the tokens and the file.
 */
package com.adobe.libs.connectors;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.connectors.utils.CNTokensCryptor;

public abstract class
CNAbstractConnectorAccount implements CNConnectorAccount
{
    protected final String mUserID;
    protected final CNTokensCryptor mTokensCryptor;

    protected String mDisplayName;
    protected String mEmailID;
    protected String mTeamName;

    protected final String mAccessToken;

    public
    CNAbstractConnectorAccount(String userID, String accessToken)
    {
        mUserID = userID;

        // getAccountSharedPreferences reads mUserID and the subclass getType, so mUserID must be
        // assigned first, and getType runs before subclass fields are initialised.
        SharedPreferences connectorPreferences = getAccountSharedPreferences();

        mTokensCryptor = new CNTokensCryptor(getType(), userID);
        // A new token leaves email and team name null, so isValid stays false until the account
        // info is fetched and stored.
        if(accessToken!=null)
        {
            mAccessToken = accessToken;
            mTokensCryptor.encryptAndStoreTokens(connectorPreferences, accessToken);
            mDisplayName = getType().name(); // default display name until account info is known
        }
        else
        {
            mDisplayName = connectorPreferences.getString("DisplayNameKey", null);
            mEmailID = connectorPreferences.getString("EmailIDKey", null);
            mTeamName = connectorPreferences.getString("TeamNameKey", null);
            mAccessToken = mTokensCryptor.getAccessToken(connectorPreferences);
        }
    }


    /**
     * Expected to fill mDisplayName, mEmailID and mTeamName; nothing in this class calls it.
     */
    abstract protected void fetchAccountInfo();

    /**
     * Writes the three detail fields under the fixed keys the restoring constructor reads back;
     * null values are written as they are.
     */
    protected
    final void updateAccountInfoInPreferences()
    {
        SharedPreferences connectorPreferences = getAccountSharedPreferences();
        SharedPreferences.Editor editor = connectorPreferences.edit();
        editor.putString("DisplayNameKey", mDisplayName);
        editor.putString("EmailIDKey", mEmailID);
        editor.putString("TeamNameKey", mTeamName);
        editor.apply();
    }


    /**
     * Clears every key in this account's file.
     */
    private
    final void removeAccountInfoFromPreferences()
    {
        SharedPreferences connectorPreferences = getAccountSharedPreferences();
        SharedPreferences.Editor editor = connectorPreferences.edit();
        editor.clear();
        editor.apply();
    }
    /***********************************
     *
     * Account Unlinking
     *
     ***********************************/

    @Override
    public
    void unlinkAccount()
    {
        // Tokens are removed first, then the stored details; the in-memory fields keep their
        // values.
        mTokensCryptor.clear();
        removeAccountInfoFromPreferences();
    }

    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    @Override
    public String getUserID()
    {
        return mUserID;
    }

    @Override
    public String getEmailID()
    {
        return mEmailID;
    }

    @Override
    public String getTeamName()
    {
        return mTeamName;
    }

    protected
    SharedPreferences getAccountSharedPreferences()
    {
        // The name combines a prefix, the type name and the user ID, so each account of each
        // connector gets its own file.
        return CNContext.getInstance().getAppContext().getSharedPreferences("com.adobe.libs.connectors.prefs"+"_"+getType().name()+"_"+mUserID, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isValid()
    {
        // Team name is not required for an account to be valid.
        return  mAccessToken != null && mDisplayName != null && mEmailID != null;
    }

    @Override
    public
    String getAccessToken()
    {
        return mAccessToken;
    }


}
