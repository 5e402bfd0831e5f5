package com.adobe.libs.connectors;

import com.adobe.libs.connectors.dropbox.CNDropboxConnector;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the host app's client handler and one connector per enabled type. CNContext.register()
 * registers the handler once per process.
 */
public class CNConnectorManager
{
    public enum ConnectorType
    {
        DROPBOX
    }

    private static CNConnectorManager sInstance;

    private CNConnectorClientHandler mConnectorClientHandler;
    private final Map<ConnectorType, CNConnector> mConnectors = new EnumMap<>(ConnectorType.class);

    private CNConnectorManager()
    {
    }

    public static synchronized CNConnectorManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CNConnectorManager();
        }
        return sInstance;
    }

    /**
     * Creates the connector of each type that the handler enables and tells the handler which were
     * created and which are disabled.
     */
    public void register(CNConnectorClientHandler connectorClientHandler)
    {
        mConnectorClientHandler = connectorClientHandler;
        for (ConnectorType type : ConnectorType.values())
        {
            if (connectorClientHandler.isConnectorEnabled(type))
            {
                mConnectors.put(type, createConnector(type));
                connectorClientHandler.onConnectorCreated(type);
            }
            else
            {
                connectorClientHandler.onConnectorDisabled(type);
            }
        }
    }

    private CNConnector createConnector(ConnectorType type)
    {
        // Dropbox is the only type.
        return new CNDropboxConnector(mConnectorClientHandler.getConnectorAccountClient(type));
    }

    /**
     * Null when the type is disabled or nothing is registered yet.
     */
    public CNConnector getConnector(ConnectorType type)
    {
        return mConnectors.get(type);
    }

    public CNConnectorClientHandler getConnectorClientHandler()
    {
        return mConnectorClientHandler;
    }
}
