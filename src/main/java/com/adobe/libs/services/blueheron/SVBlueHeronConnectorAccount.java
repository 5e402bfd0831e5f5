package com.adobe.libs.services.blueheron;

import com.adobe.libs.buildingblocks.utils.BBUtils;

/**
 * Holds a connector account's name, account ID, label and whether it is managed.
 */
public class SVBlueHeronConnectorAccount {

    public static final String CONNECTOR_ACCOUNT_ID = "connector_account_id";

    private final String mName;
    private String mConnectorAccountID;
    private final boolean mIsManaged;
    private final String mLabel;

    /**
     * Creates a connectorAccount. The same ID also serves as the root folder ID.
     *
     * @param name               name of the connector
     * @param connectorAccountID ID of the account
     * @param label              label of the connector account
     * @param isManaged          true if this account is managed
     */
    public SVBlueHeronConnectorAccount(String name, String connectorAccountID, String label, boolean isManaged) {
        mName = name;
        mConnectorAccountID = connectorAccountID;
        mIsManaged = isManaged;
        mLabel = label;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setConnectorAccountID(String connectorAccountID) {
        this.mConnectorAccountID = connectorAccountID;
    }

    /**
     * Writes the same field as setConnectorAccountID, so the account ID and root folder ID are
     * always the same value and setting either changes both getters.
     */
    public void setRootFolderID(String rootFolderID) {
        this.mConnectorAccountID = rootFolderID;
    }

    public String getRootFolderID() {
        return mConnectorAccountID;
    }

    public String getConnectorAccountID() {
        return mConnectorAccountID;
    }

    public boolean isManaged() {
        return mIsManaged;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof SVBlueHeronConnectorAccount)) {
            return false;
        }
        SVBlueHeronConnectorAccount connectorAccount = (SVBlueHeronConnectorAccount) obj;
        // All four fields must match. The XOR is true when the managed flags differ, so the
        // negation requires them to be equal. The manager's list contains and remove calls rely on
        // this.
        if (BBUtils.compareStrings(this.mLabel, connectorAccount.getLabel())
                && BBUtils.compareStrings(this.mName, connectorAccount.getName())
                && BBUtils.compareStrings(this.mConnectorAccountID, connectorAccount.mConnectorAccountID)
                && !(this.mIsManaged ^ connectorAccount.isManaged())) {
            return true;
        }
        return false;
    }
}
