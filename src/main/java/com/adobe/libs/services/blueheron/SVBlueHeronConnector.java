/*
 * Holds a connector's label, name and tracked-send flag, which are set once in the constructor and
 * only read afterwards. equals treats two connectors as the same when their labels and names both
 * match through BBUtils.compareStrings.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.buildingblocks.utils.BBUtils;

/**
 * Holds a connector's label, name and whether it supports tracked send.
 * Two connectors are equal when their labels and names match.
 */
public class SVBlueHeronConnector {

    public static final String CONNECTOR_NAME = "connector_name";

    private String mLabel;
    private String mName;
    private boolean mIsTrackedSendSupported;

    public SVBlueHeronConnector(String label, String name, boolean isTrackedSendSupported) {
        mLabel = label;
        mName = name;
        mIsTrackedSendSupported = isTrackedSendSupported;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getName() {
        return mName;
    }

    public boolean isTrackedSendSupported() {
        return mIsTrackedSendSupported;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof SVBlueHeronConnector)) {
            return false;
        }
        SVBlueHeronConnector connector = (SVBlueHeronConnector) obj;
        // The tracked-send flag is left out of the comparison, so two connectors that differ only
        // in that flag are equal.
        if (BBUtils.compareStrings(this.mLabel, connector.getLabel())
                && BBUtils.compareStrings(this.mName, connector.getName())) {
            return true;
        } else {
            return false;
        }
    }
}
