/*
 * Keeps one shared, in-memory list of connector accounts plus a separate acrobat.com account that
 * is created lazily. updateConnectorAccountsWithList compares an incoming list against the current
 * one using the account's equals method. It removes stale accounts first and then adds new, valid
 * ones, mirroring each change into a shared-preferences cache and sending a local broadcast. One
 * preferences editor and the working ID set in mPendingConnectorIDSet carry all of an update's
 * changes until a single apply at the end. The cache stores a string set of account IDs plus
 * per-ID keys built by getKey, and loadConnectorAccountsListFromCache rebuilds accounts from it.
 */
package com.adobe.libs.services.blueheron;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.buildingblocks.utils.BBUtils;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the list of connector accounts and the acrobat.com account, and caches
 * the connector accounts in shared preferences.
 */
public class SVBlueHeronConnectorAccountManager {

    /**
     * Sent once for each account actually added, with the account's ID in the CONNECTOR_ACCOUNT_ID
     * extra.
     */
    public static final String BROADCAST_BLUEHERON_CONNECTOR_ACCOUNT_ADDED =
            "com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager.connectorAccountAdded";

    /**
     * Sent once for each account removed, with the removed account's ID in the
     * CONNECTOR_ACCOUNT_ID extra.
     */
    public static final String BROADCAST_BLUEHERON_CONNECTOR_ACCOUNT_REMOVED =
            "com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager.connectorAccountRemoved";

    /**
     * Name of the preferences file that holds only this cache, which is why removeAllFromCache can
     * clear the whole file.
     */
    private static final String CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES =
            "com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager.connectorAccountsCache";

    /**
     * Singleton instance. Only getInstance is synchronized; the list and cache methods below do no
     * locking of their own.
     */
    private static SVBlueHeronConnectorAccountManager sBlueHeronConnectorAccountManager = null;
    /**
     * getBlueHeronConnectorAccountsList returns this list itself, so callers see later updates and
     * can change it directly.
     */
    private ArrayList<SVBlueHeronConnectorAccount> mBlueHeronConnectorAccountList;
    /**
     * Null until getAcrobatDotComAccount or loadConnectorAccountsListFromCache creates it.
     * updateAcrobatDotComAccount may replace it.
     */
    private SVBlueHeronConnectorAccount mAcrobatDotComAccount;
    // ID set being built for the editor of the current update, not yet applied.
    private Set<String> mPendingConnectorIDSet = null;

    /**
     * The enum constant names become key prefixes, so renaming one orphans data already cached
     * under the old name. CONNECTOR_ACCOUNT_ID.toString() is also the key of the ID set itself.
     */
    private enum KEY_TYPE {
        NAME, LABEL, IS_MANAGED, CONNECTOR_ACCOUNT_ID
    }

    private SVBlueHeronConnectorAccountManager() {
        mBlueHeronConnectorAccountList = new ArrayList<>();
        mAcrobatDotComAccount = null;
    }

    /**
     * Returns an instance of this class
     *
     * @return SVBlueHeronConnectorAccountManager
     */
    public static synchronized SVBlueHeronConnectorAccountManager getInstance() {
        if (sBlueHeronConnectorAccountManager == null) {
            sBlueHeronConnectorAccountManager = new SVBlueHeronConnectorAccountManager();
        }
        return sBlueHeronConnectorAccountManager;
    }

    /**
     * Returns the acrobat.com connector account
     *
     * @return acrobat.com SVBlueHeronConnectorAccount
     */
    public SVBlueHeronConnectorAccount getAcrobatDotComAccount() {
        // The fallback account has a null ID and therefore a null root folder ID. It is marked as
        // managed.
        if (mAcrobatDotComAccount == null) {
            mAcrobatDotComAccount = new SVBlueHeronConnectorAccount(SVServicesAccount.getInstance().getAcrobatDotComName(),
                    null, SVServicesAccount.getInstance().getAcrobatDotComLabel(), true);
        }
        return mAcrobatDotComAccount;
    }

    /**
     * Keeps the instance with its name and label, and clears only the shared ID/root-folder field.
     */
    public void resetAcrobatDotComAccountOnSignOut() {
        if (mAcrobatDotComAccount != null) {
            // Set the rootFolderID to null.
            mAcrobatDotComAccount.setRootFolderID(null);
        }
    }

    public void updateAcrobatDotComAccount(SVBlueHeronConnectorAccount acrobatDotComAccount) {
        // Accounts that compare equal (same label, name, ID and managed flag) leave the existing
        // instance in place. Otherwise the passed object, which may be null, becomes the
        // acrobat.com account.
        if (mAcrobatDotComAccount == null || !mAcrobatDotComAccount.equals(acrobatDotComAccount)) {
            mAcrobatDotComAccount = acrobatDotComAccount;
        }
    }

    /**
     * Adds a valid connectorAccount object to the list and the cache, and broadcasts the addition.
     *
     * @param connectorAccount the account to add
     */
    private void addConnectorAccount(SVBlueHeronConnectorAccount connectorAccount,
                                     SharedPreferences.Editor editor) {
        // An invalid account is skipped completely: it is not added to the list, not written to
        // the cache and not broadcast.
        if (isValidConnectorAccount(connectorAccount)) {
            mBlueHeronConnectorAccountList.add(connectorAccount);
            addConnectorAccountToCache(connectorAccount, editor);
            // Send the corresponding broadcast now.
            Intent intent = new Intent(BROADCAST_BLUEHERON_CONNECTOR_ACCOUNT_ADDED);
            intent.putExtra(SVBlueHeronConnectorAccount.CONNECTOR_ACCOUNT_ID,
                    connectorAccount.getConnectorAccountID());
            LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Removes a connectorAccount object from the list and the cache, and broadcasts the removal.
     *
     * @param connectorAccount the account to remove
     */
    private void removeConnectorAccount(SVBlueHeronConnectorAccount connectorAccount,
                                        SharedPreferences.Editor editor) {
        // List.remove uses equals and drops only the first equal element. The cache removal and
        // broadcast happen even if nothing matched.
        mBlueHeronConnectorAccountList.remove(connectorAccount);
        removeConnectorAccountFromCache(connectorAccount, editor);
        // Send the corresponding broadcast now.
        Intent intent = new Intent(BROADCAST_BLUEHERON_CONNECTOR_ACCOUNT_REMOVED);
        intent.putExtra(SVBlueHeronConnectorAccount.CONNECTOR_ACCOUNT_ID,
                connectorAccount.getConnectorAccountID());
        LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext()).sendBroadcast(intent);
    }

    /**
     * Updates the current list of connectorAccount objects with the list passed.
     *
     * @param blueHeronConnectorAccountList the new list of connector accounts
     */
    public void updateConnectorAccountsWithList(ArrayList<SVBlueHeronConnectorAccount> blueHeronConnectorAccountList) {
        // One editor is shared by every remove and add in this pass, so none of the cache changes
        // reach preferences until apply at the end.
        SharedPreferences.Editor editor = SVContext.getInstance().getAppContext()
                .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE).edit();

        // Get a list of connector accounts in the current list that need to be deleted.
        ArrayList<SVBlueHeronConnectorAccount> connectorAccountsToBeDeleted = new ArrayList<>();
        for (SVBlueHeronConnectorAccount connectorAccount : mBlueHeronConnectorAccountList) {
            // contains uses the account's equals, which also compares the label, ID and managed
            // flag. For example, an account whose label changed from "A" to "B" is removed here
            // and then re-added below as a new account.
            if (!blueHeronConnectorAccountList.contains(connectorAccount)) {
                connectorAccountsToBeDeleted.add(connectorAccount);
            }
        }
        // Now remove the connector accounts from the current list and cache.
        for (SVBlueHeronConnectorAccount connectorAccount : connectorAccountsToBeDeleted) {
            // The deletions are collected first because removeConnectorAccount changes
            // mBlueHeronConnectorAccountList, and changing it while looping over it would throw
            // ConcurrentModificationException.
            removeConnectorAccount(connectorAccount, editor);
        }

        // Now add the connector accounts that are not in the current list but in the parameter list.
        // Each addition is broadcast.
        for (SVBlueHeronConnectorAccount connectorAccount : blueHeronConnectorAccountList) {
            // This check runs against the already pruned list. A duplicate in the incoming list is
            // skipped once its first copy has been added.
            if (!mBlueHeronConnectorAccountList.contains(connectorAccount)) {
                addConnectorAccount(connectorAccount, editor);
            }
        }
        // apply writes asynchronously, but later reads through SharedPreferences see the new
        // values immediately.
        editor.apply();
        // Clearing the working set makes the next update start from a fresh copy of the stored set
        // instead of reusing a stale one.
        mPendingConnectorIDSet = null;
    }

    /**
     * Returns the connectorAccount objects with the given connector name.
     *
     * @return the acrobat.com account for its name, otherwise the matching accounts from the list
     */
    public ArrayList<SVBlueHeronConnectorAccount> getBlueHeronConnectorAccountsWithName(String connectorName) {
        ArrayList<SVBlueHeronConnectorAccount> connectorAccountsList = new ArrayList<>();
        // The acrobat.com name short-circuits the search and returns a one-element list, whatever
        // the stored list holds.
        if (BBUtils.compareStrings(connectorName, SVServicesAccount.getInstance().getAcrobatDotComName())) {
            connectorAccountsList.add(SVBlueHeronConnectorAccountManager.getInstance().getAcrobatDotComAccount());
        } else {
            for (SVBlueHeronConnectorAccount connectorAccount : mBlueHeronConnectorAccountList) {
                // An exact, case-sensitive match on the name. The result is empty when no account
                // matches.
                if (connectorAccount.getName().equals(connectorName)) {
                    connectorAccountsList.add(connectorAccount);
                }
            }
        }
        return connectorAccountsList;
    }

    /**
     * Returns an account when the accountID is passed. A null ID or the acrobat.com root
     * folder ID yields the acrobat.com account.
     *
     * @param connectorAccountID the account ID of the required account
     * @return an SVBlueHeronConnectorAccount object corresponding to the accountID, or null
     */
    public SVBlueHeronConnectorAccount getBlueHeronConnectorAccountWithID(String connectorAccountID) {
        SVBlueHeronConnectorAccount blueheronConnectorAccount = null;
        // A null ID or the acrobat.com root folder ID both resolve to the acrobat.com account.
        if (connectorAccountID == null
                || BBUtils.compareStrings(connectorAccountID,
                SVServicesAccount.getInstance().getAcrobatDotComRootFolderID())) {
            blueheronConnectorAccount = SVBlueHeronConnectorAccountManager.getInstance().getAcrobatDotComAccount();
        } else {
            // The loop has no break, so if IDs were duplicated the last matching account would
            // win. The method returns null when nothing matches.
            for (SVBlueHeronConnectorAccount connectorAccount : mBlueHeronConnectorAccountList) {
                if (connectorAccount.getConnectorAccountID().equals(connectorAccountID)) {
                    blueheronConnectorAccount = connectorAccount;
                }
            }
        }
        return blueheronConnectorAccount;
    }

    public ArrayList<SVBlueHeronConnectorAccount> getBlueHeronConnectorAccountsList() {
        return mBlueHeronConnectorAccountList;
    }

    /**
     * Clears the list of connectorAccount objects and their cache.
     */
    public void clearConnectorAccountsList() {
        // The acrobat.com account is not touched here. The whole cache file is cleared, not just
        // the entries for listed accounts.
        mBlueHeronConnectorAccountList.clear();
        removeAllFromCache();
    }

    /**
     * Returns the list of names of connector accounts, without duplicates.
     *
     * @return the list of all connector names
     */
    public ArrayList<String> getBlueHeronConnectorsNameList() {
        // The result always starts with the acrobat.com name, followed by the other names in list
        // order, with each name appearing once. For example, a list named [ccloud, ccloud] yields
        // [acrobat.com name, ccloud].
        ArrayList<String> blueHeronConnectorNamesList = new ArrayList<>();

        // acrobat.com always comes first.
        blueHeronConnectorNamesList.add(SVBlueHeronConnectorAccountManager
                .getInstance().getAcrobatDotComAccount().getName());
        for (SVBlueHeronConnectorAccount connectorAccount : mBlueHeronConnectorAccountList) {
            String connectorName = connectorAccount.getName();
            if (!blueHeronConnectorNamesList.contains(connectorName)) {
                blueHeronConnectorNamesList.add(connectorName);
            }
        }
        return blueHeronConnectorNamesList;
    }

    /**
     * Returns true if the account is managed and belongs to the "ccloud" connector
     * or to acrobat.com.
     */
    private boolean isValidConnectorAccount(SVBlueHeronConnectorAccount blueHeronConnectorAccount) {
        // Only managed accounts named "ccloud" or with the acrobat.com name are accepted, so an
        // unmanaged "ccloud" account is rejected.
        return blueHeronConnectorAccount.isManaged()
                && (blueHeronConnectorAccount.getName().equals("ccloud")
                || blueHeronConnectorAccount.getName()
                .equals(SVServicesAccount.getInstance().getAcrobatDotComName()));
    }

    /**
     * Unlike the lazy fallback, this acrobat.com account takes its ID from the services account's
     * root folder ID.
     */
    public void loadConnectorAccountsListFromCache() {
        mAcrobatDotComAccount = new SVBlueHeronConnectorAccount(SVServicesAccount.getInstance().getAcrobatDotComName(),
                SVServicesAccount.getInstance().getAcrobatDotComRootFolderID(), SVServicesAccount
                .getInstance().getAcrobatDotComLabel(), true);

        // Cached accounts are appended to whatever the list already holds; the list is not cleared
        // first.
        mBlueHeronConnectorAccountList.addAll(getCachedConnectorAccounts());
    }

    // -------------------------------------------------------
    // Cache For Connector Accounts
    // -------------------------------------------------------

    private ArrayList<SVBlueHeronConnectorAccount> getCachedConnectorAccounts() {
        ArrayList<SVBlueHeronConnectorAccount> connectorAccountsList = new ArrayList<>();

        SharedPreferences preferences = SVContext.getInstance().getAppContext()
                .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        // When nothing is cached yet, the default empty set makes the method return an empty list.
        Set<String> connectorIDSet = preferences.getStringSet(KEY_TYPE.CONNECTOR_ACCOUNT_ID.toString(),
                new HashSet<String>());

        for (String connectorAccountID : connectorIDSet) {
            // Missing per-ID keys fall back to a null name and label, and to false for the managed
            // flag.
            String name = preferences.getString(getKey(KEY_TYPE.NAME, connectorAccountID), null);
            String label = preferences.getString(getKey(KEY_TYPE.LABEL, connectorAccountID), null);
            Boolean isManaged = preferences.getBoolean(getKey(KEY_TYPE.IS_MANAGED, connectorAccountID), false);

            connectorAccountsList.add(new SVBlueHeronConnectorAccount(name,
                    connectorAccountID, label, isManaged));
        }
        printConnectorAccountsCache();
        return connectorAccountsList;
    }

    private void addConnectorAccountToCache(SVBlueHeronConnectorAccount connectorAccount,
                                            SharedPreferences.Editor editor) {
        String connectorAccountID = connectorAccount.getConnectorAccountID();

        SharedPreferences preferences = SVContext.getInstance().getAppContext()
                .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        // This is the working copy shared by the whole update. Writing it back each time makes the
        // last putStringSet before apply carry every addition and removal.
        Set<String> connectorIDSet = getPendingConnectorIDSet(preferences);
        connectorIDSet.add(connectorAccountID);

        editor.putString(getKey(KEY_TYPE.NAME, connectorAccountID), connectorAccount.getName());
        editor.putString(getKey(KEY_TYPE.LABEL, connectorAccountID), connectorAccount.getLabel());
        editor.putBoolean(getKey(KEY_TYPE.IS_MANAGED, connectorAccountID), connectorAccount.isManaged());
        // The ID set is rewritten together with the three per-ID keys, so
        // getCachedConnectorAccounts will find the account's entries.
        editor.putStringSet(KEY_TYPE.CONNECTOR_ACCOUNT_ID.toString(), connectorIDSet);

        printConnectorAccountsCache();
    }

    private void removeConnectorAccountFromCache(SVBlueHeronConnectorAccount connectorAccount,
                                                 SharedPreferences.Editor editor) {
        String connectorAccountID = connectorAccount.getConnectorAccountID();

        SharedPreferences preferences = SVContext.getInstance().getAppContext()
                .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        Set<String> connectorIDSet = getPendingConnectorIDSet(preferences);
        // Removing an ID that is not in the set leaves the set unchanged, but the per-ID keys are
        // still removed.
        connectorIDSet.remove(connectorAccountID);

        editor.remove(getKey(KEY_TYPE.NAME, connectorAccountID));
        editor.remove(getKey(KEY_TYPE.LABEL, connectorAccountID));
        editor.remove(getKey(KEY_TYPE.IS_MANAGED, connectorAccountID));
        editor.putStringSet(KEY_TYPE.CONNECTOR_ACCOUNT_ID.toString(), connectorIDSet);

        printConnectorAccountsCache();
    }

    /**
     * Uses its own editor and applies at once. It does not reset mPendingConnectorIDSet.
     */
    private void removeAllFromCache() {
        SharedPreferences cachedFilesPrefereneces = SVContext.getInstance().getAppContext()
                .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cachedFilesPrefereneces.edit();
        editor.clear();
        editor.apply();
    }

    private void printConnectorAccountsCache() {
        // The log reads the stored preferences, so calls made during an update show the cache as
        // it was before this pass's pending edits are applied.
        if (SVConstants.SHOW_LOGS_CLOUD) {
            SVUtils.logit("\n------ Connectors Accounts Cache ------\n");
            SharedPreferences preferences = SVContext.getInstance().getAppContext()
                    .getSharedPreferences(CONNECTOR_ACCOUNTS_CACHE_SHARED_PREFERENCES,
                            Context.MODE_PRIVATE);
            Set<String> connectorIDSet = preferences.getStringSet(KEY_TYPE.CONNECTOR_ACCOUNT_ID.toString(),
                    new HashSet<String>());

            for (String connectorAccountID : connectorIDSet) {
                String name = preferences.getString(getKey(KEY_TYPE.NAME, connectorAccountID), null);
                String label = preferences.getString(getKey(KEY_TYPE.LABEL, connectorAccountID), null);
                Boolean isManaged = preferences.getBoolean(getKey(KEY_TYPE.IS_MANAGED, connectorAccountID), false);
                SVUtils.logit("Connector AccountID:" + connectorAccountID + " Name:" + name
                        + " Label:" + label + " IsManaged:" + isManaged.toString() + "\n");
            }
            SVUtils.logit("-----------------\n");
        }
    }

    /**
     * The stored set is copied into a new HashSet because SharedPreferences does not allow the
     * instance returned by getStringSet to be modified. The copy is made once for each update
     * pass.
     */
    private Set<String> getPendingConnectorIDSet(SharedPreferences preferences) {
        if (mPendingConnectorIDSet == null) {
            mPendingConnectorIDSet = new HashSet<>(preferences.getStringSet(
                    KEY_TYPE.CONNECTOR_ACCOUNT_ID.toString(), new HashSet<String>()));
        }
        return mPendingConnectorIDSet;
    }

    /**
     * The key is the enum name, a space, then the ID, so NAME with ID "abc" gives "NAME abc".
     */
    private String getKey(KEY_TYPE type, String connectorAccountID) {
        return type.toString() + " " + connectorAccountID;
    }
}
