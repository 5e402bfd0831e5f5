/*
 * Keeps one shared, in-memory map of Blue Heron connectors keyed by name, mirrors it into a
 * private SharedPreferences file, and announces each change with a local broadcast. A fresh list
 * from the server goes through updateConnectorsList, which works out removals, additions and
 * changes, and routes each through removeConnector, addConnector or updateConnector. Those helpers
 * change the map first and then stage cache edits on one shared editor, so the cache name set,
 * rebuilt from the map, already reflects the change. The editor is applied once at the end.
 * loadConnectorsListFromCache fills the map from that file, and clearConnectorsList empties both.
 */
package com.adobe.libs.services.blueheron;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SVBlueHeronConnectorManager
{
    public static final String BROADCAST_CONNECTOR_ADDED = "com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager.connectorAdded";
    public static final String BROADCAST_CONNECTOR_REMOVED = "com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager.connectorRemoved";
    public static final String BROADCAST_CONNECTOR_UPDATED = "com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager.connectorUpdated";

    /**
     * Created lazily by getInstance; every caller shares this one map.
     */
    private static SVBlueHeronConnectorManager sBlueHeronConnectorManager = null;

    /**
     * Keyed by connector name, so two connectors with the same name cannot both be held.
     */
    private Map<String, SVBlueHeronConnector> mBlueHeronConnectors = new HashMap<String, SVBlueHeronConnector>();

    private static final String CONNECTORS_CACHE_SHARED_PREFERENCES = "com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager.connectorsCache";

    /**
     * Each constant's name is a prefix in the cache keys; NAME alone is the key of the set of all
     * cached connector names.
     */
    private enum KEY_TYPE {
        NAME,
        LABEL,
        IS_TRACKED_SEND_SUPPORTED
    }

    public static synchronized SVBlueHeronConnectorManager getInstance()
    {
        // The method is synchronized, so two threads racing here still get the same instance.
        if (sBlueHeronConnectorManager == null) {
            sBlueHeronConnectorManager = new SVBlueHeronConnectorManager();
        }
        return sBlueHeronConnectorManager;
    }

    private SVBlueHeronConnectorManager()
    {

    }

    /**
     * The map is changed before the cache call because addConnectorToCache builds the stored name
     * set from the map's keys.
     */
    private void addConnector(SVBlueHeronConnector connector, SharedPreferences.Editor editor)
    {
        mBlueHeronConnectors.put(connector.getName(), connector);
        addConnectorToCache(connector, editor);

        // Receivers registered with LocalBroadcastManager for this action get the name in the
        // "connector_name" extra.
        Intent intent = new Intent(BROADCAST_CONNECTOR_ADDED);
        intent.putExtra("connector_name", connector.getName());

        LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext()).sendBroadcast(intent);
    }

    private void removeConnector(SVBlueHeronConnector connector, SharedPreferences.Editor editor)
    {
        mBlueHeronConnectors.remove(connector.getName());
        removeConnectorFromCache(connector, editor);

        Intent intent = new Intent(BROADCAST_CONNECTOR_REMOVED);
        intent.putExtra("connector_name", connector.getName());

        LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext()).sendBroadcast(intent);
    }

    private void updateConnector(String connectorKey, SVBlueHeronConnector connector, SharedPreferences.Editor editor)
    {
        mBlueHeronConnectors.remove(connectorKey);
        removeConnectorFromCache(connector, editor);

        mBlueHeronConnectors.put(connectorKey, connector);
        addConnectorToCache(connector, editor);

        Intent intent = new Intent(BROADCAST_CONNECTOR_UPDATED);
        // The extra carries the key that was passed in, which updateConnectorsList takes from the
        // new connector's name.
        intent.putExtra("connector_name", connectorKey);

        LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext()).sendBroadcast(intent);
    }

    /**
     * Brings the map in line with connectorsList: connectors missing from the list are removed,
     * new ones are added, and changed ones are updated. Removal matches by name; the change check
     * relies on SVBlueHeronConnector.equals. An empty list removes every connector.
     */
    public void updateConnectorsList(ArrayList<SVBlueHeronConnector> connectorsList)
    {
        // Opens one editor here so that every removal, addition and update below is staged on it
        // and written together.
        Context context = SVContext.getInstance().getAppContext();
        SharedPreferences cachedConnectorsPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cachedConnectorsPrefereneces.edit();

        // Deletions are gathered first and done afterwards, because removing from the map while
        // iterating its values view would throw a ConcurrentModificationException.
        ArrayList<SVBlueHeronConnector> connectorsToBeDeleted = new ArrayList<SVBlueHeronConnector>();
        Set<String> connectorNames = new HashSet<String>();
        for (SVBlueHeronConnector connector : connectorsList) {
            connectorNames.add(connector.getName());
        }
        //First iterate through the existing connectors and see if needs to be deleted or not.
        for (SVBlueHeronConnector connector : mBlueHeronConnectors.values()) {
            if (!connectorNames.contains(connector.getName())) {
                connectorsToBeDeleted.add(connector);
            }
        }

        for (SVBlueHeronConnector connector : connectorsToBeDeleted) {
            removeConnector(connector, editor);
        }

        //Now iterate through the connectors list and see if we have pre-existing entry for that or not.
        for (SVBlueHeronConnector connector : connectorsList) {
            String connectorKey = connector.getName();
            if (mBlueHeronConnectors.containsKey(connectorKey)) {
                // If present check whether it has changed
                if (!mBlueHeronConnectors.get(connectorKey).equals(connector)) {
                    updateConnector(connectorKey, connector, editor);
                }
            } else {
                addConnector(connector, editor);
            }
        }

        // apply writes every staged change in one go without blocking for the disk write; nothing
        // reaches the file before this.
        editor.apply();
    }

    /**
     * Returns a new list, so changing it does not touch the map; the order follows HashMap
     * iteration and is not fixed.
     */
    public ArrayList<SVBlueHeronConnector> getBlueHeronConnectors()
    {
        ArrayList<SVBlueHeronConnector> list = new ArrayList<SVBlueHeronConnector>(mBlueHeronConnectors.values());
        return list;
    }

    public SVBlueHeronConnector getBlueHeronConnectorWithName(String connectorName)
    {
        return mBlueHeronConnectors.get(connectorName);
    }

    /**
     * Empties the map and the whole preferences file, but sends no removal broadcasts.
     */
    public void clearConnectorsList()
    {
        mBlueHeronConnectors.clear();

        // Clear everything in the cache as well.
        removeAllFromCache();
    }


    /**
     * Existing entries are not cleared first; a cached connector replaces any in-memory one with
     * the same name, and others stay.
     */
    public void loadConnectorsListFromCache()
    {
        ArrayList<SVBlueHeronConnector> connectorsList = getCachedConnectorsList();
        for (SVBlueHeronConnector connector : connectorsList) {
            mBlueHeronConnectors.put(connector.getName(), connector);
        }
    }

    /**
     * Rebuilds connectors from the stored name set; a missing label comes back null and a missing
     * flag comes back false.
     */
    private ArrayList<SVBlueHeronConnector> getCachedConnectorsList()
    {
        ArrayList<SVBlueHeronConnector> connectorsList = new ArrayList<SVBlueHeronConnector>();
        Context context = SVContext.getInstance().getAppContext();
        SharedPreferences cachedConnectorsPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // With nothing cached, the empty default set makes the result an empty list.
        Set<String> connectorNameSet = cachedConnectorsPrefereneces.getStringSet(KEY_TYPE.NAME.toString(), new HashSet<String>());
        for (String connectorName : connectorNameSet) {
            String label = cachedConnectorsPrefereneces.getString(getKey(KEY_TYPE.LABEL, connectorName), null);
            Boolean isTrackedSendSupported = cachedConnectorsPrefereneces.getBoolean(getKey(KEY_TYPE.IS_TRACKED_SEND_SUPPORTED, connectorName), false);
            connectorsList.add(new SVBlueHeronConnector(label, connectorName, isTrackedSendSupported));
        }

        printConnectorsCache();
        return connectorsList;
    }


    /**
     * Builds the name set from the in-memory map, which already holds every change staged in the
     * editor, and stages the whole set back.
     */
    private void addConnectorToCache(SVBlueHeronConnector connector, SharedPreferences.Editor editor)
    {
        String connectorName = connector.getName();
        Context context = SVContext.getInstance().getAppContext();
        SharedPreferences cachedConnectorsPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES,Context.MODE_PRIVATE);
        Set<String> connectorNameSet = new HashSet<String>(mBlueHeronConnectors.keySet());
        connectorNameSet.add(connectorName);

        editor.putString(getKey(KEY_TYPE.LABEL, connectorName), connector.getLabel());
        editor.putBoolean(getKey(KEY_TYPE.IS_TRACKED_SEND_SUPPORTED, connectorName), connector.isTrackedSendSupported());
        editor.putStringSet(KEY_TYPE.NAME.toString(), connectorNameSet);
        printConnectorsCache();
    }

    /**
     * Unstages the per-name keys and stores the map's key set without this name; callers remove
     * the map entry first.
     */
    private void removeConnectorFromCache(SVBlueHeronConnector connector, SharedPreferences.Editor editor)
    {
        String connectorName = connector.getName();
        Context context = SVContext.getInstance().getAppContext();
        SharedPreferences cachedConnectorsPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES,Context.MODE_PRIVATE);
        Set<String> connectorNameSet = new HashSet<String>(mBlueHeronConnectors.keySet());
        connectorNameSet.remove(connectorName);
        editor.remove(getKey(KEY_TYPE.LABEL, connectorName));
        editor.remove(getKey(KEY_TYPE.IS_TRACKED_SEND_SUPPORTED, connectorName));
        editor.putStringSet(KEY_TYPE.NAME.toString(), connectorNameSet);
        printConnectorsCache();
    }

    /**
     * Uses its own editor, so clear wipes every key in the file, not only known connectors.
     */
    private void removeAllFromCache()
    {
        Context context = SVContext.getInstance().getAppContext();
        SharedPreferences cachedFilesPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cachedFilesPrefereneces.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Logs only when SVConstants.SHOW_LOGS_CLOUD is set. It reads stored values, so edits staged
     * on an editor that has not been applied yet do not appear.
     */
    private void printConnectorsCache()
    {
        if (SVConstants.SHOW_LOGS_CLOUD) {
            SVUtils.logit("\n------ Connectors Cache ------\n");
            Context context = SVContext.getInstance().getAppContext();
            SharedPreferences cachedConnectorsPrefereneces = context.getSharedPreferences(CONNECTORS_CACHE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            Set<String> connectorNameSet = cachedConnectorsPrefereneces.getStringSet(KEY_TYPE.NAME.toString(), new HashSet<String>());
            for (String connectorName : connectorNameSet) {
                String label = cachedConnectorsPrefereneces.getString(getKey(KEY_TYPE.LABEL, connectorName), null);
                Boolean isTrackedSendSupported = cachedConnectorsPrefereneces.getBoolean(getKey(KEY_TYPE.IS_TRACKED_SEND_SUPPORTED, connectorName), false);
                SVUtils.logit("Connector Name:" + connectorName + " Label:"  + label + " isTrackedSendSupported:" + isTrackedSendSupported.toString() + "\n");
            }
            SVUtils.logit("-----------------\n");
        }
    }

    /**
     * Builds keys as the enum constant name, a space, then the connector name.
     */
    private String getKey(KEY_TYPE type, String connectorName)
    {
       return type.toString() + " " + connectorName;
    }
}
