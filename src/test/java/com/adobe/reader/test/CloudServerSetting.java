package com.adobe.reader.test;

import com.adobe.reader.services.auth.ARServicesAccount;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.cloud.CloudServer;

/**
 * Before each test's app starts: the cloud stand-in server runs (once per sandbox) with no
 * users, and the app's cloud server setting points at it.
 */
public class CloudServerSetting implements TestEnvironmentLifecyclePlugin
{
    @Override
    public void onSetupApplicationState()
    {
        CloudServer server = CloudServer.getInstance();
        server.reset();
        System.setProperty(ARServicesAccount.CLOUD_SERVER_SETTING, server.getRoot());
    }
}
