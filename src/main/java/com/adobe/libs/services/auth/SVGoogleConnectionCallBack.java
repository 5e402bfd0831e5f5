package com.adobe.libs.services.auth;

/**
 * Callback for GoogleApiClient connection events
 */
public interface SVGoogleConnectionCallBack
{
    /**
     * Callback for successful connect GoogleApiClient
     */
    public void onConnected();

    /**
     * Callback for suspended connect GoogleApiClient
     */
    public void onSuspended();
}
