package com.adobe.libs.connectors;

public interface CNConnectorAccountClientHandler {

    /**
     * Gets the specific connector account keys
     *
     * @return an instance of CNClientKeyPair
     */
    CNClientKeyPair getClientKeyPair();

    /**
     * Decides per user ID whether this connector account may be used.
     */
    boolean isConnectorAccountEnabled(String userId);

}
