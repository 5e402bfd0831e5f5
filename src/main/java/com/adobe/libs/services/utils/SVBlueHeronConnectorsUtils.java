package com.adobe.libs.services.utils;

import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronConnector;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager;

/**
 * Utility class to manage Blue Heron Connectors
 */
public class SVBlueHeronConnectorsUtils
{
    public static void loadConnectorsInfoFromCache()
    {
        SVBlueHeronConnectorManager.getInstance().loadConnectorsListFromCache();

        SVBlueHeronConnectorAccountManager.getInstance().loadConnectorAccountsListFromCache();
    }

    //Get an appropriate string (that's usually displayed to a user) for a given connector.
    public static String getStringForConnector(String stringWithPlaceholder,
                                               String connectorName)
    {
        // Returns null when stringWithPlaceholder is null. Every "$CONNECTOR_NAME$" is replaced,
        // and a null or unknown connectorName falls back to the getAcrobatDotComLabel() value. For
        // example, "Saved to $CONNECTOR_NAME$" with no match becomes "Saved to " followed by that
        // label.
        String localizedString = null;

        //default to acrobat.com if a string can't be obtained for the given connector name.
        String connectorNameToUse = SVServicesAccount.getInstance().getAcrobatDotComLabel();

        //use connector's label in string if provided
        if (stringWithPlaceholder != null)
        {
            //if connector name is specified, try finding the label which can be used for connector.
            if (connectorName != null)
            {
                SVBlueHeronConnector connector = SVBlueHeronConnectorManager.getInstance().getBlueHeronConnectorWithName(connectorName);
                if (connector != null)
                {
                    // This label goes into String.replace, which throws NullPointerException if
                    // given a null replacement.
                    connectorNameToUse = connector.getLabel();
                }
            }

            //replace placeholder with connector
            localizedString = stringWithPlaceholder.replace("$CONNECTOR_NAME$", connectorNameToUse);
        }

        return localizedString;
    }
}
