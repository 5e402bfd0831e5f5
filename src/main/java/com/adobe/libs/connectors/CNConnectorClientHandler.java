package com.adobe.libs.connectors;

import com.adobe.libs.buildingblocks.utils.BBServicesUtils;

/**
 * Hooks the host app supplies once through CNContext.register(), which hands them to
 * CNConnectorManager. Connectors ask it for keys, cache location and whether they are enabled.
 */
public interface CNConnectorClientHandler {
    /**
     * Returns the Launcher Activity name
     */
    String getClientLauncherActivityName();

    /**
     * Called when a connector is disabled
     */
    void onConnectorDisabled(CNConnectorManager.ConnectorType connectorType);

    /**
     * The library only asks for these messages; the host app decides how to show them.
     */
    void showUnlinkConnectorMessage();

    void showOpenWithGenericErrorMessage();

    /**
     * Gets the keys for the given connector account
     *
     * @return an instance of CNConnectorAccountClientHandler containing the keys
     */
    CNConnectorAccountClientHandler getConnectorAccountClient(CNConnectorManager.ConnectorType connectorType);

    /**
     * Method called when a connector manager is created
     */
    void onConnectorCreated(CNConnectorManager.ConnectorType connectorType);

    /**
     * gets the ApplicationCache Type on whether to use Internal/External Cache for each Connector
     * Different Cloud Connectors can have different Cache Locations
     * @return CacheLocationValue
     */
    BBServicesUtils.CacheLocationValue getCacheLocation(CNConnectorManager.ConnectorType connectorType);

    /**
     * Method to check whether a connector is enabled or not
     * @return true or false based on whether the connector is enabled
     */
    boolean isConnectorEnabled(CNConnectorManager.ConnectorType connectorType);
}
