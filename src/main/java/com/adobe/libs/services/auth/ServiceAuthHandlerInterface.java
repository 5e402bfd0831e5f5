/*
 * Lets a caller supply an activity and learn how a login ended.
 */
package com.adobe.libs.services.auth;

import android.app.Activity;

public interface ServiceAuthHandlerInterface
{
    Activity getActivity();
    void onLoginCancel();
    void onLoginSuccess();
    void onLoginError();
}
