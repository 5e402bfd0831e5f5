/*
 * Base for connectors that keep their linked accounts in memory, keyed by user ID, and mirror the
 * set of IDs into a shared-preferences file per connector type. A subclass supplies
 * createCacheManager, called once from the constructor, and createConnectorAccount, which
 * loadAccountsData uses to rebuild accounts from the stored IDs. Linking goes through
 * addToLinkedAccountsList and unlinking through unlinkAccount; both rewrite the stored ID set, and
 * unlinking also clears that user's cache and sends a local broadcast. The client handler, when
 * present, can hide accounts from lookups.
 */
package com.adobe.libs.connectors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.connectors.cache.CNCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class
CNAbstractConnector implements CNConnector
{
    // list of accounts to be linked locally
    protected Map<String, CNConnectorAccount> mAccounts;
    /**
     * Optional gate on account access; when null, getConnectorAccount returns any linked account.
     */
    protected CNConnectorAccountClientHandler mConnectorAccountClientHandler;
    /**
     * Created once per connector by the subclass hook and returned by getCacheManager;
     * unlinkAccount uses it to drop a user's cached files.
     */
    private final CNCacheManager mCacheManager;

    public
    CNAbstractConnector(CNConnectorAccountClientHandler connectorAccountClientHandler)
    {
        mConnectorAccountClientHandler = connectorAccountClientHandler;
        mAccounts = new HashMap<>();

        // The abstract hook runs inside the base constructor, before subclass field initialisers,
        // so implementations cannot rely on subclass constructor state.
        mCacheManager = createCacheManager();
    }

    /***********************************
     *
     * Data Persist
     *
     ***********************************/

    protected
    final void loadAccountsData()
    {
        // Rebuilds mAccounts from the stored ID set, passing a null token so each account restores
        // its own saved details. Accounts that come back null or fail isValid are skipped but stay
        // listed in preferences.
        SharedPreferences connectorPreferences = getConnectorSharedPreferences();

        if (connectorPreferences != null)
        {
            Set<String> userIDs = connectorPreferences.getStringSet(CNConnector.LINKED_USERS_KEY, null);

            if (userIDs != null && userIDs.size() > 0)
            {
                for (String userID : userIDs)
                {
                    CNConnectorAccount connectorAccount = createConnectorAccount(userID, null);
                    if (connectorAccount != null && connectorAccount.isValid())
                    {
                        mAccounts.put(userID, connectorAccount);
                    }
                }
            }
        }
    }

    /**
     * Writes the current account IDs as a new set; an empty map clears the whole preference file
     * instead of storing an empty set.
     */
    private void
    updateLinkedUsersListInPrefs()
    {
        SharedPreferences connectorPreferences = getConnectorSharedPreferences();

        SharedPreferences.Editor editor = connectorPreferences.edit();

        // create a local copy of the list of users in shared preferences
        if (mAccounts.size() > 0)
        {
            // Copies the IDs because the key set is a live view of the map.
            Set<String> userIDs = new HashSet<>(mAccounts.keySet());
            editor.putStringSet(CNConnector.LINKED_USERS_KEY, userIDs);
        }
        else
        {
            // clear removes every key in this connector's file, not only LINKED_USERS_KEY.
            editor.clear();
        }

        editor.apply();
    }

    /**
     * Adds or replaces the account under userID and persists the ID set right away; a second call
     * with the same ID overwrites the earlier account.
     */
    protected
    final void addToLinkedAccountsList(String userID, CNConnectorAccount connectorAccount)
    {
        mAccounts.put(userID, connectorAccount);
        updateLinkedUsersListInPrefs();
    }

    /***********************************
     *
     * Connector Account Getters
     *
     ***********************************/

    @Override
    public
    CNConnectorAccount getConnectorAccount(String accountID)
    {
        // Returns null when the handler disables the account or the ID is not linked.
        CNConnectorAccount account = null;
        if (mConnectorAccountClientHandler == null || mConnectorAccountClientHandler.isConnectorAccountEnabled(accountID))
        {
            account = mAccounts.get(accountID);
        }
        return account;
    }

    @Override
    public
    boolean isConnectorLinked()
    {
        return !mAccounts.isEmpty();
    }

    @Override
    public
    boolean isUserAlreadyLinked(String linkedUserID)
    {
        boolean isUserAlreadyLinked = false;
        if (mAccounts != null && mAccounts.size() > 0)
        {
            if (mAccounts.containsKey(linkedUserID))
            {
                isUserAlreadyLinked = true;
            }
        }
        return isUserAlreadyLinked;
    }
    /***********************************
     *
     * Account Linking
     *
     ***********************************/

    //user id here is account id
    @Override
    public
    void unlinkAccount(String accountID, UnlinkUserCallback callback)
    {
        // Unlinking runs in this order: the account clears its own tokens and details, leaves the
        // map, the stored ID set is rewritten, the cache for that ID is cleared, and only then the
        // broadcast and onSuccess fire. An unknown ID only triggers onFailure and a log line.
        CNConnectorAccount connectorAccount = null;
        if (isUserAlreadyLinked(accountID))
        {
            connectorAccount = mAccounts.get(accountID);
            connectorAccount.unlinkAccount();
            mAccounts.remove(accountID);
            updateLinkedUsersListInPrefs();
            mCacheManager.clearCacheForUser(accountID);

            Intent intent = new Intent(BROADCAST_CONNECTOR_ACCOUNT_UNLINKED);
            intent.putExtra(CONNECTOR_ACCOUNT_ID, accountID);
            // The connector type is sent as its enum ordinal, so receivers must map it back
            // through the same enum order.
            intent.putExtra(CONNECTOR_TYPE_ID, getType().ordinal());

            LocalBroadcastManager.getInstance(CNContext.getInstance().getAppContext()).sendBroadcast(intent);
            if (callback != null)
            {
                callback.onSuccess();
            }
        }
        else
        {
            if (callback != null)
            {
                callback.onFailure();
            }
            CNContext.logit("User not already linked");
        }
    }

    @Override
    public
    ArrayList<CNConnectorAccount> getLinkedAccounts()
    {
        // Returns a new list, so callers can change it without affecting mAccounts; the account
        // objects themselves are shared.
        return new ArrayList<>(mAccounts.values());
    }

    protected
    final SharedPreferences getConnectorSharedPreferences()
    {
        // One preference file per connector type, named from CONNECTOR_PREFERENCES, an underscore
        // and the type name.
        return CNContext.getInstance().getAppContext().getSharedPreferences(CONNECTOR_PREFERENCES + "_" + getType().name(), Context.MODE_PRIVATE);
    }
    /***********************************
     *
     * Cache Manager Stuff
     *
     ***********************************/

    @Override
    public final
    CNCacheManager getCacheManager() { return mCacheManager; }

    /***********************************
     *
     * Methods to be overridden
     *
     ***********************************/

    protected abstract CNCacheManager createCacheManager();

    /**
     * Receives a null token when accounts are restored from preferences.
     */
    protected abstract CNConnectorAccount createConnectorAccount(String linkedUserID, String accessToken);
}
