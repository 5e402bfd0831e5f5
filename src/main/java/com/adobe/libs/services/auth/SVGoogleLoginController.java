/*
 * Holds one lazily created, process-wide instance that owns at most one GoogleApiClient at a time.
 * createGoogleApiClient must run before connect, disconnect or sign-out do anything, because all
 * of them are no-ops while the client is null. connect and disconnect wrap the caller's
 * SVGoogleConnectionCallBack in a one-shot ConnectionCallbacks that unregisters itself on its
 * first event. signOutGoogleAccount signs out right away when the client is connected, and
 * otherwise connects first and signs out from the onConnected callback.
 */
package com.adobe.libs.services.auth;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.services.utils.SVUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Process-wide holder of a single GoogleApiClient. The client is built from the activity passed
 * in, and enableAutoManage ties it to that activity. A call from another activity builds a new
 * client for it; the last one built serves the sign-out.
 */
public class SVGoogleLoginController
{
    private static final String TAG = "SVGoogleLoginController";
    /**
     * Volatile so that the double-checked locking in getSharedInstance never publishes a partly
     * built instance to another thread.
     */
    private static volatile SVGoogleLoginController sSharedInstatnce = null;
    private GoogleApiClient mGoogleApiClient = null;
    private AppCompatActivity mClientActivity = null;
    /**
     * Only the most recently registered listener is kept here; listeners from earlier calls stay
     * registered on the client until they fire.
     */
    private GoogleApiClient.ConnectionCallbacks mLastConnectionCallbacks = null;

    private SVGoogleLoginController()
    {
        // do nothing
    }

    public static SVGoogleLoginController getSharedInstance()
    {
        if(sSharedInstatnce == null)
        {
            synchronized(SVGoogleLoginController.class)
            {
                if(sSharedInstatnce == null)
                {
                    sSharedInstatnce = new SVGoogleLoginController();
                }
            }
        }
        return sSharedInstatnce;
    }

    public GoogleApiClient createGoogleApiClient(AppCompatActivity activity)
    {
        // The options are rebuilt on every call, but they are used only when a client is created.
        GoogleSignInOptions googleSignInOptions = getGoogleSignInOptions();
        // The activity is compared by reference, so passing the same activity again reuses the
        // client, while any other activity replaces both the client and the stored activity.
        if(mGoogleApiClient == null || mClientActivity != activity)
        {
            mClientActivity = activity;
            mGoogleApiClient = new GoogleApiClient.Builder(activity).enableAutoManage(activity /* FragmentActivity */,
                                                                                    new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
                {
                    // Connection failures are only logged; the caller is not notified through this
                    // listener.
                    BBLogUtils.logFlow(TAG + "Connection Failed " + connectionResult.getErrorMessage());
                }
            })
            .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
            .build();
        }
        return mGoogleApiClient;
    }

    /**
     * Does nothing until createGoogleApiClient has run. Each call registers another listener, which
     * is unregistered once it has been notified.
     */
    public void connect(final SVGoogleConnectionCallBack googleConnectionCallback)
    {
        if(mGoogleApiClient != null)
        {
            listenGoogleConnection(googleConnectionCallback);
            mGoogleApiClient.connect();
        }
    }

    /**
     * Registers a listener for the caller, calls disconnect, and then unregisters
     * mLastConnectionCallbacks, which is the listener registered by this same call.
     */
    public void disconnect(SVGoogleConnectionCallBack googleConnectionCallback)
    {
        if(mGoogleApiClient != null)
        {
            listenGoogleConnection(googleConnectionCallback);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.unregisterConnectionCallbacks(mLastConnectionCallbacks);
        }
    }

    public void signOutGoogleAccount()
    {
        if(mGoogleApiClient != null)
        {
            // When the client is not yet connected, the sign-out is deferred to the onConnected
            // callback of a new connection; a suspension is only logged and no sign-out happens.
            if(!mGoogleApiClient.isConnected())
            {
                connect(new SVGoogleConnectionCallBack() {
                    @Override
                    public void onConnected() {
                        SVUtils.logit("SVGoogleLoginController onConnected ");
                        signOutGoogle();
                    }

                    @Override
                    public void onSuspended()
                    {
                        SVUtils.logit("SVGoogleLoginController onSuspended ");
                    }
                });
            }
            else
            {
                signOutGoogle();
            }
        }
    }

    /**
     * Each call creates a new wrapper and overwrites mLastConnectionCallbacks, so only the newest
     * one can later be unregistered by disconnect.
     */
    private void listenGoogleConnection(final SVGoogleConnectionCallBack googleConnectionCallback)
    {
        if(mGoogleApiClient != null)
        {
            mLastConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    // Unregistering before forwarding makes each wrapper fire at most once,
                    // whichever of its two events comes first.
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                    googleConnectionCallback.onConnected();
                }

                @Override
                public void onConnectionSuspended(int i) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                    googleConnectionCallback.onSuspended();
                }
            };
            mGoogleApiClient.registerConnectionCallbacks(mLastConnectionCallbacks);
        }
    }

    /**
     * Requesting the ID token with the client id from SVServicesAccount is what lets
     * SVServiceGoogleLoginActivity read a non-null token from the sign-in account.
     */
    private GoogleSignInOptions getGoogleSignInOptions()
    {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(SVServicesAccount.getInstance().getGoogleAndroidClientId())
        .requestEmail()
        .build();
    }

    private void signOutGoogle()
    {
        // Checked again because this method is also reached from the deferred onConnected path;
        // the sign-out result is only logged.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status)
                {
                    SVUtils.logit(TAG + "Successfully logged out from Google account " + status.getStatus().toString());
                }
            });
        }
    }
}
