/*
 * Keeps the signed-in user's account state for the services library: it wraps a shared auth
 * manager for sign-in checks and tokens, and caches identity, entitlements, subscriptions,
 * connector folders and auto-upload settings in a private "cloud" SharedPreferences file. A
 * subclass constructor registers the single instance, which callers reach through getInstance.
 * Most getters go through isSignedIn, which can itself call removeAccount when a shared logout is
 * detected. Server JSON comes in through setSystemFoldersID, updateSubscriptionStatus and
 * updateUserAccountDetails, and removeAccountTokens undoes that on sign-out. A nested static
 * helper encrypts and stores access and device tokens.
 */
package com.adobe.libs.services.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.adobeinternal.auth.IAdobeSocialProviderCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.buildingblocks.utils.BBSecurityUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.buildingblocks.utils.BBSharedPreferencesUtils;
import com.adobe.libs.buildingblocks.utils.BBUtils;
import com.adobe.libs.services.blueheron.SVBlueHeronCacheManager;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorAccountManager;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorManager;
import com.adobe.libs.services.blueheron.SVBlueHeronIdentifyUserAsyncTask;
import com.adobe.libs.services.config.SVConfig;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.rfe.SVFetchUsersRFEPreferences;
import com.adobe.libs.services.rfe.SVUpdateUsersRFEPreferences;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that the application subclasses to supply client credentials, social provider IDs,
 * server URIs and the analytics JSON used at auth setup; constructing a subclass instance is what
 * makes getInstance usable.
 */
public abstract class SVServicesAccount
{
    /**
     * Assigned in the constructor, so the most recently constructed subclass instance is the one
     * every static-style caller sees.
     */
    private static SVServicesAccount sServicesAccount;
    /**
     * In-memory back-off marker: -1 means no failed shared-cloud access is recorded, otherwise it
     * holds the wall-clock millis of the failure that started the current 24-hour window. It is
     * not persisted, so a process restart returns it to -1.
     */
    private long mSharedCloudLastAccessibleTimestamp = -1;

    /**
     * Folder IDs taken from the connectors response in setSystemFoldersID; removeAccountTokens
     * clears both on sign-out.
     */
    private static final String AUTO_UPLOAD_FOLDER_ID_KEY = "auto_upload_folder_id_KEY";
    private static final String ROOT_FOLDER_ID_KEY = "root_folder_id_KEY";

    /**
     * ACCOUNT_TYPE_KEY holds an ACCOUNT_TYPE enum name, not the raw "typeN" string from the
     * profile; ENCRYPTION_KEY_STATUS_ENABLED holds a boolean derived from the
     * "encryption_key_status" field.
     */
    private static final String EXPORT_LOCALE_KEY = "exportLocale_KEY";
    private static final String ACCOUNT_TYPE_KEY = "accountTypekey";
    private static final String ENCRYPTION_KEY_STATUS_ENABLED = "encryptionKeyStatusEnabled";

    /**
     * Key for the random UUID that getDeviceID falls back to; removeAccountTokens does not remove
     * it, so the fallback ID survives sign-out.
     */
    private static final String RANDOM_UUID = "randomUUID";

    /**
     * Per-variant subscription flags; updateSubscriptionStatus writes all but the pro pack flag,
     * which updateUserAccountDetails writes from the "limits/acrobat" section.
     */
    private static final String PDF_PACK_SUBSCRIPTION_STATUS_KEY = "pdfPackSubscriptionStatusKey";
    private static final String CREATE_PDF_SUBSCRIPTION_STATUS_KEY = "createPDFSubscriptionStatusKey";
    private static final String EXPORT_PDF_SUBSCRIPTION_STATUS_KEY = " exportPDFSubscriptionStatusKey";
    private static final String ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY = "acrobatProPackSubscriptionStatusKey";
    private static final String ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY = "acrobatSendSubscriptionStatusKey";
    private static final String ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY = "acrobatStandardSubscriptionStatusKey";

    /**
     * Client credentials saved at sign-in; while useSavedAuthInfo is true, getActiveClientID and
     * getActiveClientSecret return these stored values instead of the subclass values.
     */
    private static final String CLIENT_ID_KEY = "client_id_new_KEY";
    private static final String CLIENT_SECRET_KEY = "client_secret_new_KEY";
    private static final String EXPIRES_IN_KEY = "expires_in_KEY";
    private static final String TOKEN_START_TIME_KEY = "token_start_time_KEY";
    private static final String DOWNLOAD_TOKEN_KEY = "download_token_KEY";

    private static final String BUSINESS_SOURCE = "businessSource";

    /**
     * Entitlement flags filled from the "limits/conversions" and "limits/acrobat" sections;
     * hasEntitlementInfoInKeySet requires all three keys to exist.
     */
    private static final String EXPORT_ENTITLED_KEY = "exportServiceSubscribed_KEY";
    private static final String CREATE_ENTITLED_KEY = "createServiceSubscribed_KEY";
    private static final String ACROBAT_PRO_ENTITLED_KEY = "acrobatProServiceSubscribed_KEY";

    /**
     * Compared with endsWith in isBetaUser, so the match is case-sensitive.
     */
    private static final String ADOBE_DOMAIN_EMAIL_SUFFIX = "@adobe.com";

    /**
     * Identity keys written together by updateUsersIdentity from the auth profile, and partly by
     * updateUserInfo from the identify-user response; USER_NAME_KEY is only read as a fallback and
     * is removed once a display name arrives.
     */
    private static final String USER_ID_KEY = "userID_KEY";
    private static final String USER_NAME_KEY = "userName_KEY";
    private static final String USER_ADOBEID_KEY = "userAdobeID_KEY";
    private static final String USER_DISPLAY_NAME_KEY = "userDisplayName_KEY";
    /**
     * Local broadcast action that removeAccountTokens sends before it clears tokens, preferences
     * and caches.
     */
    public static final String BROADCAST_USER_ACCOUNT_REMOVED = "com.adobe.libs.services.auth.SVServicesAccount.userAccountRemoved";

    private static final String USER_COUNTRY_CODE_KEY = "userCountryCode_KEY";

    /**
     * Auto-upload settings; the NOT_ALLOWED_TIMESTAMP entry holds the millis at which auto upload
     * was last set to false, or -1 after it was set to true, and gates both re-fetching and
     * overwriting the flag.
     */
    private static final String USER_MOBILE_LINK_ON = "mobileLinkEnabled_KEY";
    private static final String USER_MOBILE_LINK_UI_VISIBLE = "mobileLinkUIVisible_KEY";
    private static final String USER_MOBILE_LINK_AUTO_UPLOAD_ALLOWED = "mobileLinkAutoUploadAllowed_KEY";
    private static final String USER_MOBILE_LINK_AUTO_UPLOAD_NOT_ALLOWED_TIMESTAMP = "mobileLinkAutoUploadNotAllowedTimestamp_KEY";
    private static final String USER_MOBILE_LINK_CELLULAR_DATA_ENABLED_FOR_UPLOAD = "mobileLinkCellularDataEnabled_KEY";

    /**
     * The default label is returned by getAcrobatDotComLabel until setSystemFoldersID stores the
     * label of the connector named "root".
     */
    public static final String ACROBAT_DOT_COM_ACCOUNT_DEFAULT_LABEL = "Document Cloud";
    public static final String ACROBAT_DOT_COM_ACCOUNT_DEFAULT_NAME = "root";
    private static final String ACROBAT_DOT_COM_LABEL_KEY = "document_cloud_label_key";

    /**
     * setSystemFoldersID renames the "root" connector to the "native" source name; a connector
     * named "ccloud" marks the user as CC.
     */
    public static final String ACROBAT_DOT_COM_DEFAULT_SOURCE_NAME = "native";
    public static final String CREATIVE_CLOUD_DEFAULT_NAME = "ccloud";

    /**
     * Stores CC_USER or DC_USER; when both kinds of connector are present, CC takes precedence.
     */
    private static final String ADOBE_USER_TYPE = "adobeUserType";
    public static final String CC_USER = "CC";
    public static final String DC_USER = "DC";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms: after auto upload is marked not allowed, the flag is neither
     * re-fetched nor overwritten for this long.
     */
    private static final long MOBILE_LINK_AUTO_UPLOAD_CHECK_DURATION = 3600000; // 1 hour
    /**
     * Read and possibly reset by shouldPerformSharedLogout; while it stays true, an authenticated
     * session without a shared account is not logged out.
     */
    private boolean mUserIsSigningIn = false;
    /**
     * Compared case-insensitively with the user's country code to decide whether a suffix is
     * appended to the display name.
     */
    private static final String JAPANESE_COUNTRY_CODE = "JP";

    // Social Signin
    public static final String SOCIAL_SIGN_IN_FACEBOOK_STATUS = "socialSignInFacebookStatus";
    /**
     * Keys in the social sign-in preferences file; the timestamp is stored in seconds, not
     * milliseconds.
     */
    public static final String SOCIAL_SIGN_IN_GOOGLE_STATUS = "socialSignInGoogleStatus";
    public static final String SOCIAL_SIGN_IN_UPDATE_STATUS_TIMESTAMP = "socialSignInUpdateStatusTimestamp";
    /**
     * Volatile so a callback thread's reset is seen by later callers; while it is true,
     * checkIfSocialSignInEnabled returns at once, and every exit path and both callbacks clear it.
     */
    private volatile boolean mSocialSignInStatusCheckInProgress = false;

    /**
     * 60 * 60 * 24 * 7 = 604,800 seconds, compared with the second-based timestamps in
     * shouldUpdateSocialProviderList.
     */
    private static final long WEEKTIME = (60 * 60 * 24 * 7); // one week in seconds

    /**
     * Three separate private preference files: the token key and IV file, the main cloud file and
     * the social sign-in file. removeAccountTokens clears keys only in the cloud file, while the
     * key file is cleared by the cryptor's removeSecretKey.
     */
    protected static final String CLOUD_SECRET_KEY_PREFERENCES = "com.adobe.libs.services.auth.SVServicesAccount.SVBlueHeronTokensCryptor";
    protected static final String SERVICES_CLOUD_PREFERENCES = "com.adobe.libs.services.auth.SVServicesAccount.cloud";
    protected static final String SOCIAL_SIGN_IN_PREFERENCES = "com.adobe.libs.services.auth.SVServicesAccount.socialSignEnabled";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the back-off window after a failed shared-cloud access.
     */
    private static final long CCE_ENCRYPTION_ENABLED_CHECK_DURATION = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Sentinel -1 that is widened to long for the auto-upload timestamp preference, meaning no
     * "not allowed" time is recorded.
     */
    private static final int UNINITIALIZED = -1;

    /**
     * Shared auth manager, fetched once at construction; every sign-in, token, profile and
     * social-login query goes through it.
     */
    private AdobeUXAuthManagerRestricted mUXAuthManager = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted();

    /**
     * Created and registered by registerReauthObservers, and set back to null by
     * unregisterReauthObservers.
     */
    private SVServicesReauthLoginObserver mReauthLoginClient = null;
    private SVServicesReauthContinuableObserver mReauthContinuableClient = null;
    /**
     * Starts as UNKNOWN and changes only through setSignInType; trackAction sends it as analytics
     * context.
     */
    private SVConstants.SERVICE_AUTH_SIGNIN_TYPE mAuthSignInType = SVConstants.SERVICE_AUTH_SIGNIN_TYPE.UNKNOWN;

    private DCMAnalytics mAnalyticsHelper;

    /**
     * Besides registering the singleton, this caches the analytics helper that trackAction uses,
     * so SVContext must be set up before a subclass is constructed.
     */
    protected SVServicesAccount()
    {
        sServicesAccount = this;
        mAnalyticsHelper = SVContext.getAnalyticsHelper();
    }

    /**
     * Synchronized lazy-free accessor: it never creates an instance, and it throws a
     * RuntimeException when no subclass has been constructed yet.
     */
    public static synchronized SVServicesAccount getInstance()
    {
        if(sServicesAccount == null){
            throw new RuntimeException("Class not derived in the application project");
        }
        return sServicesAccount;
    }

    /**
     * Entries of the given preferences are copied into the cloud file by BBSharedPreferencesUtils.
     */
    public void copyPreferencesToCloudPreferences(final SharedPreferences prefs)
    {
        BBSharedPreferencesUtils.copySharedPreferences(prefs, getCloudPreferences());
    }

    protected abstract String getClientID();
    protected abstract String getClientSecret();
    /**
     * Once tokens or the saved-auth flag exist, the stored client ID is returned, even if that key
     * is missing and the result is null. This keeps the credentials used at sign-in fixed for the
     * session even if getClientID later returns a different value.
     */
    public String getActiveClientID(){
        SharedPreferences preferences = getCloudPreferences();
        String clientID;
        if (SVBlueHeronTokensCryptor.useSavedAuthInfo(preferences)) {
            clientID = preferences.getString(CLIENT_ID_KEY, null);
        } else {
            clientID = getClientID();
        }

        return clientID;
    }

    /**
     * Chooses between the stored and the subclass secret in the same way as getActiveClientID.
     */
    public String getActiveClientSecret(){
        SharedPreferences preferences = getCloudPreferences();
        String clientSecret;

        if (SVBlueHeronTokensCryptor.useSavedAuthInfo(preferences)) {
            clientSecret = preferences.getString(CLIENT_SECRET_KEY, null);
        } else {
            clientSecret = getClientSecret();
        }

        return clientSecret;
    }

    public abstract  String getFacebookAppId();
    public abstract String getGoogleAndroidClientId();
    public SVConstants.SERVICE_AUTH_SIGNIN_TYPE getSignInType(){
        return mAuthSignInType;
    }

    public void setSignInType(final SVConstants.SERVICE_AUTH_SIGNIN_TYPE type){
        mAuthSignInType = type;
    }

    public abstract String getMasterURI();
    public abstract String getCustomURI();
    public abstract boolean quickTokenExpirationOn();

    /**
     * Sets up auth with shared sign-on enabled, then the Facebook SDK. The application ID is set
     * before sdkInitialize so the SDK initializes with the subclass's ID.
     */
    public void initAuthEnvironment()
    {
        initCSDKAuthEnvironment(true);
        FacebookSdk.setApplicationId(getInstance().getFacebookAppId());
        FacebookSdk.sdkInitialize(SVContext.getInstance().getAppContext());
    }

    /**
     * Refreshes the stored social-provider status at most about once a week, and only while signed
     * out with a network available. Only Facebook is queried, but on success
     * setSocialSignInPreferences records both Facebook and Google status from the auth manager and
     * stamps the time. On failure nothing is stored, so the next call retries.
     */
    public void checkIfSocialSignInEnabled()
    {
        if (!mSocialSignInStatusCheckInProgress) {
            mSocialSignInStatusCheckInProgress = true;
            // isSignedIn can call removeAccount, whose removeAccountTokens calls this method
            // again; because the in-progress flag is already set, that nested call returns without
            // doing anything.
            if(!isSignedIn() && shouldUpdateSocialProviderList()){
                if (BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext())) {
                    final AdobeSocialLoginParams.SocialProvider socialProvider = AdobeSocialLoginParams.SocialProvider.FACEBOOK;
                    SVServiceIMSLoginActivity.checkIfSocialSignInEnabled(socialProvider, new IAdobeSocialProviderCallback() {
                        @Override
                        public void onSuccess(boolean enabled) // AdobeSocialLoginParams.SocialProvider is not passed socialProvider is captured
                        {
                            // The status is stored before the flag is cleared, so a call arriving
                            // right after the flag drops sees a fresh timestamp and skips the
                            // check.
                            setSocialSignInPreferences();
                            mSocialSignInStatusCheckInProgress = false;
                            if(enabled){
                                SVUtils.logit("social providers are enabled for" + socialProvider);
                            }
                            else{
                                SVUtils.logit("social providers are not enabled for " + socialProvider);
                            }
                        }

                        @Override
                        public void onFailure(AdobeAuthException e) {
                            mSocialSignInStatusCheckInProgress = false;
                            SVUtils.logit("Call for social sign in Enable Failed " + e.getErrorCode() + " for :" + socialProvider);
                        }
                    });
                } else {
                    // No network: the flag is cleared so a later call can try again; no timestamp
                    // is written.
                    mSocialSignInStatusCheckInProgress = false;
                }
            }
            else{
                // Signed in or checked within the last week: the flag is cleared without querying.
                mSocialSignInStatusCheckInProgress = false;
            }
        }
    }

    /**
     * Both times are in seconds. For example, with a stored 1,000,000 and now 1,604,800, the
     * difference 604,800 reaches WEEKTIME and the result is true; one second earlier it is false.
     * A missing entry reads as -1, which also returns true.
     */
    public boolean shouldUpdateSocialProviderList()
    {
        Long prevTimeStamp;
        Long currentTimeStamp;
        SharedPreferences sharedPref = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.SOCIAL_SIGN_IN_PREFERENCES, Context.MODE_PRIVATE);
        prevTimeStamp = sharedPref.getLong(SVServicesAccount.SOCIAL_SIGN_IN_UPDATE_STATUS_TIMESTAMP, -1);
        currentTimeStamp = (System.currentTimeMillis()/1000);
        return prevTimeStamp == -1 || (currentTimeStamp - prevTimeStamp) >= WEEKTIME;
    }

    /**
     * Records the auth manager's current enabled state for Facebook and Google plus the time in
     * seconds; apply writes to memory at once and to disk in the background.
     */
    public void setSocialSignInPreferences()
    {
        boolean facebookSocialSignInStatus;
        boolean googleSocialSignInStatus;
        Long currentTimeStamp;
        SharedPreferences sharedPref = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.SOCIAL_SIGN_IN_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        currentTimeStamp = (System.currentTimeMillis()/1000);
        facebookSocialSignInStatus = isSocialLoginEnabled(AdobeSocialLoginParams.SocialProvider.FACEBOOK);
        googleSocialSignInStatus = isSocialLoginEnabled(AdobeSocialLoginParams.SocialProvider.GOOGLE);
        editor.putBoolean(SOCIAL_SIGN_IN_FACEBOOK_STATUS, facebookSocialSignInStatus);
        editor.putBoolean(SOCIAL_SIGN_IN_GOOGLE_STATUS, googleSocialSignInStatus);
        editor.putLong(SOCIAL_SIGN_IN_UPDATE_STATUS_TIMESTAMP, currentTimeStamp);
        editor.apply();
    }

    /**
     * With no stored status the default is true, so providers count as enabled until a check
     * records otherwise.
     */
    public boolean getSocialSignInProviderStatus(AdobeSocialLoginParams.SocialProvider socialProvider)
    {
        String providerSharedPref = null;
        SharedPreferences sharedPref = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.SOCIAL_SIGN_IN_PREFERENCES, Context.MODE_PRIVATE);
        if(socialProvider == AdobeSocialLoginParams.SocialProvider.FACEBOOK){
            providerSharedPref = SVServicesAccount.SOCIAL_SIGN_IN_FACEBOOK_STATUS;
        }
        else if(socialProvider == AdobeSocialLoginParams.SocialProvider.GOOGLE){
            providerSharedPref = SVServicesAccount.SOCIAL_SIGN_IN_GOOGLE_STATUS;
        }
        return sharedPref.getBoolean(providerSharedPref, Boolean.TRUE);
    }

    /**
     * Order of setup: foundation init, scope list, extra auth parameters, environment, and then
     * the shared sign-on account group when isAddedToSSO is true. Scopes come from the application
     * context if it implements IAdobeAuthClientCredentials; otherwise the overridable default list
     * is used.
     */
    private void initCSDKAuthEnvironment(boolean isAddedToSSO)
    {
        BBLogUtils.logFlow("[CSDK][InitCSDKAuthEnvironment] -- begin");
        Context context = SVContext.getInstance().getAppContext();

        AdobeCSDKFoundation.initializeCSDKFoundation(context);

        String[] additionalScopes;
        if (context instanceof IAdobeAuthClientCredentials) {
            additionalScopes = ((IAdobeAuthClientCredentials) context).getAdditionalScopesList();
        } else {
            additionalScopes = getAdditionalScopesList();
        }

        mUXAuthManager.ignoreCCeScope();
        final JSONObject jsonObject = getAnalyticsStateCodeForSocialSigninInJSON();
        // An empty JSON object becomes null, so no "{}" is sent as extra parameters.
        final String additionalAuthenticationParameters = jsonObject.length() > 0 ? jsonObject.toString() : null;
        // The device ID passed here comes from getDeviceID, which may create and persist a random
        // UUID on first use.
        mUXAuthManager.setAdditionalAuthenticationParameters(additionalAuthenticationParameters,
                getDeviceID(), Build.MODEL, null, additionalScopes);

        // True only in pre-RC builds whose master URI is exactly "Stage"; every other case uses
        // the production environment.
        if (isStageServer()) {
            BBLogUtils.logFlow("[CSDK][InitCSDKAuthEnvironment] -- Redirecting to Stage");
            mUXAuthManager.setAuthenticationEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
        }
        else {
            BBLogUtils.logFlow("[CSDK][InitCSDKAuthEnvironment] -- Using Production");
            mUXAuthManager.setAuthenticationEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS);
        }

        if (isAddedToSSO) {
            BBLogUtils.logFlow("[CSDK][InitCSDKAuthEnvironment] -- adding to SSO");
            AdobeUXAuthManagerRestricted.setAccessGroupAccountType(getSSOAccountType());
        }

        BBLogUtils.logFlow("[CSDK][InitCSDKAuthEnvironment] -- complete");
    }

    /**
     * Default scopes when the application context does not supply its own: splitting gives the
     * three entries "AdobeID", "openid" and "skybox".
     */
    public String[] getAdditionalScopesList()
    {
        return "AdobeID,openid,skybox".split(",");
    }

    public abstract JSONObject getAnalyticsStateCodeForSocialSigninInJSON();
    /**
     * Access group account type passed to the auth manager when shared sign-on is enabled.
     */
    private String getSSOAccountType()
    {
        return "com.adobe.creativesdk.foundation.auth.adobeID.DC";
    }

    /**
     * True when this app holds no session but the account manager already has a shared account,
     * meaning a shared login can be performed.
     */
    public final boolean shouldPerformSharedLogin()
    {
        if(!mUXAuthManager.isAuthenticated() && mUXAuthManager.getAccountFromAccountManager() != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Traced over all cases, the result is logoutCondition && !mUserIsSigningIn. Condition true
     * and flag false: the flag stays false, true ^ false is true, so logout. Condition true and
     * flag true: the flag stays true, true ^ true is false, so no logout. Condition false: the
     * flag is reset to false and false ^ false is false. The signing-in flag therefore lasts only
     * while the condition holds.
     */
    private final boolean shouldPerformSharedLogout()
    {
        boolean shouldPerformLogout;

        //when user is signed out, perform shared logout
        shouldPerformLogout = mUXAuthManager.isAuthenticated() && mUXAuthManager.getAccountFromAccountManager() == null;

        setUserSigningIn(mUserIsSigningIn && shouldPerformLogout);

        //mUserIsSigningIn is true when you sign into the app, and false when you are signed out of a shared account
        shouldPerformLogout = shouldPerformLogout ^ mUserIsSigningIn;

        if (shouldPerformLogout) {
            SVUtils.logit("shouldPerformSharedLogout: " + shouldPerformLogout);
        }
        return shouldPerformLogout;
    }

    /**
     * Looked up from the application context on every call, with no caching in this class.
     */
    private SharedPreferences getCloudPreferences()
    {
        return SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.SERVICES_CLOUD_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Has side effects: when shouldPerformSharedLogout is true, it removes the account and its
     * local data before reporting false.
     */
    public boolean isSignedIn()
    {
        boolean isSignedIn = mUXAuthManager.isAuthenticated();
        
        if (shouldPerformSharedLogout()) {
            removeAccount();
            isSignedIn = false;
        }

        return isSignedIn;
    }

    public void setUserSigningIn(final boolean isSigningIn)
    {
        mUserIsSigningIn = isSigningIn;
    }

    /**
     * Reads the token from the auth manager, not from the cryptor's stored copy; it is null when
     * signed out, including right after a shared logout triggered by isSignedIn.
     */
    public String getAccessToken()
    {
        String accessToken = null;
        if(isSignedIn()) {
            accessToken = mUXAuthManager.getAccessToken();
        }
        return accessToken;
    }

    /**
     * Lookup order: stored value, then the auth profile, which also rewrites every identity key
     * through updateUsersIdentity, then a background identify-user request whose result only helps
     * later calls. Unlike the other identity getters, this one does not check isSignedIn.
     */
    public String getCountryCode()
    {
        String userCountryCode = getCloudPreferences().getString(USER_COUNTRY_CODE_KEY, null);

        //try to sync from profile data when country code is not available
        if(userCountryCode == null) {
            AdobeAuthUserProfile profile = mUXAuthManager.getUserProfile();
            if (profile != null) {
                updateUsersIdentity(profile);
                userCountryCode = profile.getCountryCode();
            }
        }

        if(userCountryCode == null) {
            updateUserInfoInBackground();
            userCountryCode = USER_COUNTRY_CODE_KEY;
        }
        return userCountryCode;
    }

    /**
     * Only when signed in: the stored value comes first, then the profile email, which also
     * refreshes all stored identity keys.
     */
    public String getUserAdobeID(){
        String userAdobeID = null;
        if(isSignedIn()) {
            userAdobeID = getCloudPreferences().getString(USER_ADOBEID_KEY, null);

            //try to sync from profile data when user Adobe ID is not available
            if (userAdobeID == null) {
                AdobeAuthUserProfile profile = mUXAuthManager.getUserProfile();
                if (profile != null) {
                    updateUsersIdentity(profile);
                    userAdobeID = profile.getEmail();
                }
            }
        }
        return userAdobeID;
    }

    /**
     * True when the stored or profile email ends with the domain suffix; a null ID, for example
     * when signed out, gives false.
     */
    public boolean isBetaUser(){
        String userAdobeID = getUserAdobeID();
        return userAdobeID != null && userAdobeID.endsWith(ADOBE_DOMAIN_EMAIL_SUFFIX);
    }

    /**
     * The profile's getAdobeID value is what is stored under USER_ID_KEY, while USER_ADOBEID_KEY
     * holds the email.
     */
    public String getUserID(){
        String userID = null;
        if(isSignedIn()) {
            userID = getCloudPreferences().getString(USER_ID_KEY, null);

            //try to sync from profile data when user ID is not available
            if (userID == null) {
                AdobeAuthUserProfile profile = mUXAuthManager.getUserProfile();
                if (profile != null) {
                    updateUsersIdentity(profile);
                    userID = profile.getAdobeID();
                }
            }
        }
        return userID;
    }

    /**
     * The display name comes from preferences or the profile. When constrainCountry is set and the
     * country is JP, a two-character suffix is appended. With no display name, a background
     * refresh is started and the legacy USER_NAME_KEY value is returned instead, which may be
     * null.
     */
    public String getUserNameWithCountryConstraint(boolean constrainCountry)
    {
        String userName = null;
        if(isSignedIn()) {
            userName = getCloudPreferences().getString(USER_DISPLAY_NAME_KEY, null);

            //try to sync from profile data when user display name is not available
            if (userName == null) {
                AdobeAuthUserProfile profile = mUXAuthManager.getUserProfile();
                if (profile != null) {
                    updateUsersIdentity(profile);
                    userName = profile.getDisplayName();
                }
            }

            if (userName != null) {
                // getCountryCode falls back to a non-null value, so this comparison needs no null
                // check.
                if (constrainCountry && getCountryCode().equalsIgnoreCase(JAPANESE_COUNTRY_CODE)) {
                    userName = getJapaneseDisplayName(userName);
                }
            } else {
                updateUserInfoInBackground();
                userName = getCloudPreferences().getString(USER_NAME_KEY, null);
            }
        }
        return userName;
    }

    public String getUserName()
    {
        return getUserNameWithCountryConstraint(false);
    }

    /**
     * Appends the suffix directly with no separator.
     */
    private String getJapaneseDisplayName(String name)
    {
        String japaneseUniCodeNameSuffix = getJapaneseNameSuffix();
        return name + japaneseUniCodeNameSuffix;
    }

    /**
     * Each hexadecimal code-point string is parsed with radix 16 and cast to a char; the two chars
     * are concatenated in order.
     */
    private String getJapaneseNameSuffix()
    {
        final String japaneseSuffixUnicode1 = "3055";
        final String japaneseSuffixUnicode2 = "3093";
        char japaneseCharUnicode1 = (char) Integer.parseInt(japaneseSuffixUnicode1, 16);
        char japaneseCharUnicode2 = (char) Integer.parseInt(japaneseSuffixUnicode2, 16);
        return Character.toString(japaneseCharUnicode1) + Character.toString(japaneseCharUnicode2);
    }

    /**
     * Checks that the keys exist, not their values; after removeAccountTokens all three are gone,
     * so this returns false until updateUserAccountDetails runs again.
     */
    public boolean hasEntitlementInfoInKeySet()
    {
        SharedPreferences preferences = getCloudPreferences();
        return  preferences.contains(SVServicesAccount.EXPORT_ENTITLED_KEY) && preferences.contains(SVServicesAccount.CREATE_ENTITLED_KEY) &&
            preferences.contains(SVServicesAccount.ACROBAT_PRO_ENTITLED_KEY);
    }

    /**
     * Returns false whenever signed out. ADC is always entitled and UNAVAILABLE never is. Export,
     * Create and Pro read their stored flags, which default to false, and any other type stays
     * false.
     */
    public boolean isEntitledForService(final SVConstants.SERVICE_TYPE serviceType){
        boolean isEntitled = false;
        if(getInstance().isSignedIn()) {
            SharedPreferences preferences = getCloudPreferences();
            switch (serviceType) {
                case EXPORTPDF_SERVICE:
                    isEntitled = preferences.getBoolean(SVServicesAccount.EXPORT_ENTITLED_KEY, false);
                    break;
                case CREATEPDF_SERVICE:
                    isEntitled = preferences.getBoolean(SVServicesAccount.CREATE_ENTITLED_KEY, false);
                    break;
                case UNAVAILABLE_SERVICE:
                    isEntitled = false;
                    break;
                case ADC_SERVICE:
                    isEntitled = true;
                    break;
                case ACROBATPRO_SERVICE:
                    isEntitled = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_ENTITLED_KEY, false);
                default:
                    break;
            }
        }
        return isEntitled;
    }

    public String getBusinessSourceValue()
    {
        return getCloudPreferences().getString(BUSINESS_SOURCE, null);
    }

    /**
     * Higher plans imply lower ones. Export or Create is true if its own flag, PDF Pack, Standard
     * or Pro pack is set; PDF Pack is true if its flag, Standard or Pro pack is set; Standard, Pro
     * and Send need their own flag. For example, with only Standard stored true, Export, Create,
     * PDF Pack and Standard return true, while Pro and Send return false.
     */
    public boolean isSubscriptionAvailableForService(final SVConstants.SERVICES_VARIANTS serviceVariant){
        boolean isSubscribed = false;
        if(getInstance().isSignedIn()) {
            SharedPreferences preferences = getCloudPreferences();
            switch (serviceVariant) {
                case EXPORT_PDF_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.EXPORT_PDF_SUBSCRIPTION_STATUS_KEY, false);
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    break;
                case ACROBAT_STANDARD_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case CREATE_PDF_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.CREATE_PDF_SUBSCRIPTION_STATUS_KEY, false);
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    break;
                case ADC_SUBSCRIPTION:
                    isSubscribed = true;
                    break;
                case PDF_PACK_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    if (!isSubscribed) {
                        isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    }
                    break;
                case ACROBAT_PRO_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case ACROBAT_SEND_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY, false);
                    break;

            }
        }
        return isSubscribed;
    }

    /**
     * Reads only the variant's own flag, with no plan implication; in the example where only
     * Standard is stored, only Standard returns true here.
     */
    public boolean isSubscriptionExplicitlyAvailableForService(final SVConstants.SERVICES_VARIANTS serviceVariant) {
        boolean isSubscribed = false;
        if (getInstance().isSignedIn())
        {
            final SharedPreferences preferences = getCloudPreferences();
            switch (serviceVariant) {
                case EXPORT_PDF_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.EXPORT_PDF_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case ACROBAT_STANDARD_SUBSCRIPTION:
                    isSubscribed = preferences
                            .getBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case CREATE_PDF_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.CREATE_PDF_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case ADC_SUBSCRIPTION:
                    isSubscribed = true;
                    break;
                case PDF_PACK_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case ACROBAT_PRO_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);
                    break;
                case ACROBAT_SEND_SUBSCRIPTION:
                    isSubscribed = preferences.getBoolean(SVServicesAccount.ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY, false);
                    break;
            }
        }

        return isSubscribed;

    }

    /**
     * Returns the first explicit subscription in a fixed order that buying this service would make
     * redundant: for CreatePDF it is Create, Export, Send; for AcrobatPro it is Standard, PDF
     * Pack, Create, Export, Send. For example, a user with explicit Export and Send who is buying
     * Pro gets EXPORT_PDF_SUBSCRIPTION. Signed out, other service types, or nothing found all give
     * null.
     */
    private SVConstants.SERVICES_VARIANTS getSubscriptionNeedingCancellation(final SVConstants.SERVICE_TYPE serviceType) {
        SVConstants.SERVICES_VARIANTS subscriptionNeedingCancellation = null;

        if (isSignedIn())
        {
            switch (serviceType)
            {
                case CREATEPDF_SERVICE:
                    if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION))
                    {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION))
                    {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.ACROBAT_SEND_SUBSCRIPTION))
                    {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.ACROBAT_SEND_SUBSCRIPTION;
                    }
                    break;
                case ACROBATPRO_SERVICE: {
                    if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.ACROBAT_STANDARD_SUBSCRIPTION)) {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.ACROBAT_STANDARD_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION)) {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION)) {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)) {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION;
                    }
                    else if (isSubscriptionExplicitlyAvailableForService(SVConstants.SERVICES_VARIANTS.ACROBAT_SEND_SUBSCRIPTION))
                    {
                        subscriptionNeedingCancellation = SVConstants.SERVICES_VARIANTS.ACROBAT_SEND_SUBSCRIPTION;
                    }
                break;
                }
            }
        }

        return subscriptionNeedingCancellation;
    }

    /**
     * Maps the variant to its service type, so variants that share a service type get the same
     * answer.
     */
    public SVConstants.SERVICES_VARIANTS getSubscriptionNeedingCancellation(final SVConstants.SERVICES_VARIANTS servicesVariant) {
        final SVConstants.SERVICE_TYPE serviceType = servicesVariant.mServiceType;
        return getSubscriptionNeedingCancellation(serviceType);
    }


    /**
     * Set by setDownloadToken and removed both by initiateAccount and by removeAccountTokens; null
     * when absent.
     */
    public String getDownloadToken(){
        return getCloudPreferences().getString(SVServicesAccount.DOWNLOAD_TOKEN_KEY, null);
    }

    /**
     * Reads the device token from the identity management service directly, not the encrypted copy
     * kept by the cryptor.
     */
    public String getDeviceToken(){
        AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
        return ims.getDeviceToken();
    }

    /**
     * Prefers a hash of the Android ID. When that is null, a random UUID is generated once,
     * persisted and reused, so the ID stays stable across calls and sign-outs. Each call logs the
     * value.
     */
    public String getDeviceID()
    {
        String deviceID = BBUtils.getHashOfAndroidID(SVContext.getInstance().getAppContext());
        SVUtils.logit("Hash of AndroidID = " + deviceID);

        if (deviceID == null) {
            deviceID = getCloudPreferences().getString(RANDOM_UUID, null);
            if (deviceID == null) {
                deviceID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = getCloudPreferences().edit();
                editor.putString(RANDOM_UUID, deviceID);
                editor.apply();
            }
        }
        SVUtils.logit("deviceID = " + deviceID);
        return deviceID;
    }

    /**
     * Null until setSystemFoldersID has seen a "root" connector; cleared on sign-out.
     */
    public String getAcrobatDotComRootFolderID(){
        return getCloudPreferences().getString(ROOT_FOLDER_ID_KEY, null);
    }

    public String getAcrobatDotComName(){
        return ACROBAT_DOT_COM_DEFAULT_SOURCE_NAME;
    }

    public String getAcrobatDotComLabel(){
        return getCloudPreferences().getString(ACROBAT_DOT_COM_LABEL_KEY, ACROBAT_DOT_COM_ACCOUNT_DEFAULT_LABEL);
    }

    /**
     * Empty string, not null, when no user type has been stored.
     */
    public String getAdobeUserType() { return getCloudPreferences().getString(ADOBE_USER_TYPE,""); }

    public void setDownloadToken(String download_token){
        SharedPreferences.Editor editor = getCloudPreferences().edit();
        editor.putString(DOWNLOAD_TOKEN_KEY, download_token);
        editor.apply();
    }

    /**
     * Parses the identify-user style response and writes everything through one editor that is
     * applied at the end, even after a parse error. Any missing field throws JSONException and
     * stops parsing at that point. Edits already queued are then applied, but the user type, the
     * connector list update and the auto-upload folder are skipped.
     */
    public void setSystemFoldersID(JSONObject jsonUserInfo)
    {
        SharedPreferences.Editor editor = getCloudPreferences().edit();
        boolean ccUserDetected = false;
        boolean dcUserDetected = false;
        try {
            //Set account for acrobat.com folders and files
            JSONArray connectors = jsonUserInfo.getJSONArray("connectors");
            ArrayList<SVBlueHeronConnectorAccount> connectorAccountList = new ArrayList<SVBlueHeronConnectorAccount>();
            for (int i = 0; i < connectors.length(); i++) {
                JSONObject connector = connectors.getJSONObject(i);
                String name = connector.getString("name");
                String id = connector.getString("id");
                Boolean isManaged = connector.getBoolean("managed");
                String label = connector.getString("label");
                // For example, connectors [root, ccloud, other] store the root ID and label,
                // update the Acrobat.com account under the "native" name, collect ccloud and
                // other, and set the user type to CC.
                if (name.equals(ACROBAT_DOT_COM_ACCOUNT_DEFAULT_NAME)) {
                    name = getAcrobatDotComName();
                    editor.putString(ROOT_FOLDER_ID_KEY, id);
                    editor.putString(ACROBAT_DOT_COM_LABEL_KEY, label);
                    SVBlueHeronConnectorAccountManager.getInstance().updateAcrobatDotComAccount(new SVBlueHeronConnectorAccount(name, id, label, isManaged));
                    dcUserDetected = true;
                } else {
                    if (TextUtils.equals(name, CREATIVE_CLOUD_DEFAULT_NAME)) {
                        ccUserDetected = true;
                    }
                    SVBlueHeronConnectorAccount acct = new SVBlueHeronConnectorAccount(name, id, label, isManaged);
                    connectorAccountList.add(acct);
                }
            }

            // CC is checked first, so a user with both a "ccloud" and a "root" connector is stored
            // as CC; with neither, the previous value stays.
            if(ccUserDetected){
                editor.putString(ADOBE_USER_TYPE, CC_USER);
            }
            else if(dcUserDetected){
                editor.putString(ADOBE_USER_TYPE, DC_USER);
            }

            // Receives only the non-root connectors; the root account was already updated inside
            // the loop.
            SVBlueHeronConnectorAccountManager.getInstance().updateConnectorAccountsWithList(connectorAccountList);

            //Set account for system folders
            JSONObject autoUpload =  jsonUserInfo.getJSONObject("system_folders").getJSONObject("auto_upload");
            String auto_upload_folder_id = autoUpload.getString("id");
            editor.putString(AUTO_UPLOAD_FOLDER_ID_KEY, auto_upload_folder_id);
        } catch (JSONException e) {
            BBLogUtils.logException("SVServicesAccount setSystemFoldersID", e);
        }

        editor.apply();
    }

    public String getAutoUploadFolderID(){
        return getCloudPreferences().getString(AUTO_UPLOAD_FOLDER_ID_KEY, null);
    }

    /**
     * Defaults to "en-us" when no locale is stored; sign-out does not remove this key.
     */
    public String getExportLocale(){
        return getCloudPreferences().getString(SVServicesAccount.EXPORT_LOCALE_KEY, "en-us");
    }

    public void setExportLocale(String exportLocale){
        SharedPreferences.Editor editor = getCloudPreferences().edit();
        editor.putString(SVServicesAccount.EXPORT_LOCALE_KEY, exportLocale);
        editor.apply();
    }

    /**
     * Returns the stored enum name or, failing that, maps the profile's raw type: type1 to
     * ADOBEID, type2 to ENTERPRISE, type3 to FEDERATED, and anything else or null to UNKNOWN. It
     * returns null when neither a stored value nor a profile is available.
     */
    private String getUserAccountTypeInfo(){
        String adobeAccountType = getCloudPreferences().getString(ACCOUNT_TYPE_KEY, null);

        //try to sync from profile data when account type is not available
        if(adobeAccountType == null) {
            AdobeAuthUserProfile profile = mUXAuthManager.getUserProfile();
            if (profile != null) {
                updateUsersIdentity(profile);
                String accountType = profile.getAccountType();
                // A null account type is mapped to "" first, because switching on a null String
                // would throw.
                switch(accountType == null ? "" : accountType) {
                    case "type1":
                        adobeAccountType = SVConstants.ACCOUNT_TYPE.ADOBEID.name();
                        break;
                    case "type2":
                        adobeAccountType = SVConstants.ACCOUNT_TYPE.ENTERPRISE.name();
                        break;
                    case "type3":
                        adobeAccountType = SVConstants.ACCOUNT_TYPE.FEDERATED.name();
                        break;
                    default:
                        adobeAccountType = SVConstants.ACCOUNT_TYPE.UNKNOWN.name();
                }
            }

        }
        return adobeAccountType;
    }

    /**
     * Uses the same type1/2/3 mapping as getUserAccountTypeInfo but persists it; a null type
     * writes nothing and leaves any previous value in place.
     */
    private void updateUserAccountTypeInfo(String accountType)
    {
        if(accountType != null) {
            SharedPreferences.Editor editor = getCloudPreferences().edit();
            if (accountType.equals("type1")) {
                editor.putString(ACCOUNT_TYPE_KEY, SVConstants.ACCOUNT_TYPE.ADOBEID.name());
            } else if (accountType.equals("type2")) {
                editor.putString(ACCOUNT_TYPE_KEY, SVConstants.ACCOUNT_TYPE.ENTERPRISE.name());
            } else if (accountType.equals("type3")) {
                editor.putString(ACCOUNT_TYPE_KEY, SVConstants.ACCOUNT_TYPE.FEDERATED.name());
            } else {
                editor.putString(ACCOUNT_TYPE_KEY, SVConstants.ACCOUNT_TYPE.UNKNOWN.name());
            }
            editor.apply();
        }
    }

    //Depending on user account type info, decide wether the user can purchase service or not
    public boolean canPurchaseService(SVConstants.SERVICES_VARIANTS servicesVariant)
    {
        // The variant argument is not consulted; only ADOBEID accounts are allowed to purchase.
        String accountType = getUserAccountTypeInfo();
        return accountType.equals(SVConstants.ACCOUNT_TYPE.ADOBEID.name());
    }

    /**
     * Defaults to true when no status has been recorded, including right after sign-out.
     */
    public boolean isEncryptionKeyStatusEnabled()
    {
        return getCloudPreferences().getBoolean(ENCRYPTION_KEY_STATUS_ENABLED, true);
    }

    /**
     * Only while signed in and given non-null JSON: exactly "enabled" stores true, and any other
     * value stores false. If the field is missing, the stored value is left unchanged and the
     * error is logged.
     */
    public void updateEncryptionKeyStatus(final JSONObject jsonObject)
    {
        if (isSignedIn() && jsonObject != null) {
            try {
                final SharedPreferences prefs = getCloudPreferences();
                final SharedPreferences.Editor editor = prefs.edit();
                final String keyStatus = jsonObject.getString("encryption_key_status");
                editor.putBoolean(ENCRYPTION_KEY_STATUS_ENABLED, TextUtils.equals(keyStatus, "enabled"));
                editor.apply();
            }
            catch (JSONException je) {
                SVUtils.logit("updateEncryptionKeyStatus: error getting encryption key status");
            }
        }
    }

    /**
     * First resets five subscription flags and the business source, then sets each listed
     * subscription. Any level other than "Free" counts as subscribed, and names are matched
     * against each variant's mName. Because everything is applied together at the end, a
     * JSONException discards the resets too. The pro pack flag is not touched here.
     */
    public void updateSubscriptionStatus(final JSONObject subscriptionStatusJSON)
    {
        if (subscriptionStatusJSON != null) {
            try {
                final SharedPreferences prefs = getCloudPreferences();
                final SharedPreferences.Editor editor = prefs.edit();
                final JSONArray subscriptionArray = subscriptionStatusJSON.getJSONArray("subscriptions");
                final int count = subscriptionArray.length();

                editor.putBoolean(SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY, false);
                editor.putBoolean(SVServicesAccount.CREATE_PDF_SUBSCRIPTION_STATUS_KEY, false);
                editor.putBoolean(SVServicesAccount.EXPORT_PDF_SUBSCRIPTION_STATUS_KEY, false);
                editor.putBoolean(SVServicesAccount.ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY, false);
                editor.putBoolean(SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY, false);
                // Writing null through the editor removes the stored business source.
                editor.putString(BUSINESS_SOURCE, null);

                boolean isBizSrcPrefSaved = false;
                for (int i = 0; i < count; ++i)
                {
                    final JSONObject subscription = subscriptionArray.getJSONObject(i);
                    final String subscriptionName = subscription.getString("subscription_name");
                    final String subscriptionLevel = subscription.getString("subscription_level");
                    final String bizSource = subscription.getString("biz_source");
                    final boolean isSubscribed;
                    String key = null;

                    // For example, a pdf-pack entry at level "Free" stores false, while a
                    // create-pdf entry at any other level stores true; a duplicate name later in
                    // the array overwrites the earlier one in the same editor.
                    if (!subscriptionLevel.equals("Free"))
                    {
                        isSubscribed = true;
                    }
                    else
                    {
                        isSubscribed = false;
                    }

                    if (subscriptionName.equals(SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION.mName))
                    {
                        key = SVServicesAccount.PDF_PACK_SUBSCRIPTION_STATUS_KEY;
                    }
                    else if (subscriptionName.equals(SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION.mName))
                    {
                        key = SVServicesAccount.CREATE_PDF_SUBSCRIPTION_STATUS_KEY;
                    }
                    else if (subscriptionName.equals(SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION.mName))
                    {
                        key = SVServicesAccount.EXPORT_PDF_SUBSCRIPTION_STATUS_KEY;
                    }
                    else if (subscriptionName.equals(SVConstants.SERVICES_VARIANTS.ACROBAT_SEND_SUBSCRIPTION.mName))
                    {
                        key = SVServicesAccount.ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY;
                    }
                    else if (subscriptionName
                            .equals(SVConstants.SERVICES_VARIANTS.ACROBAT_STANDARD_SUBSCRIPTION.mName))
                    {
                        key = SVServicesAccount.ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY;
                    }

                    // Subscription names that match no known variant are ignored.
                    if (key != null) {
                        editor.putBoolean(key, isSubscribed);
                    }

                    // store the first business source found
                    if (!isBizSrcPrefSaved && bizSource != null) {
                        editor.putString(BUSINESS_SOURCE, bizSource);
                        isBizSrcPrefSaved = true;
                    }
                }

                editor.apply();
            }
            catch (JSONException je) {
                SVUtils.logit("loadMyAccountsView: error getting subscription status");
            }
        }
    }

    /**
     * Starts an asynchronous identify-user task and returns at once; on success the response is
     * stored through updateUserInfo. Failures are ignored, so the next getter that finds data
     * missing starts another request.
     */
    private void updateUserInfoInBackground()
    {
        SVBlueHeronIdentifyUserAsyncTask identifyUserTask = new SVBlueHeronIdentifyUserAsyncTask(new SVBlueHeronIdentifyUserAsyncTask.IdentifyUserAsyncTaskCompletionHandler() {
            @Override
            public void onSuccess(JSONObject userInfo) {
                updateUserInfo(userInfo);
            }

            @Override
            public void onFailure() {
                //Do nothing
            }
        });
        identifyUserTask.taskExecute();
    }

    /**
     * Synchronized so responses from overlapping background tasks are written one at a time. If
     * display_name is missing, getString throws before anything is applied, so the country code is
     * skipped as well.
     */
    private synchronized void updateUserInfo(JSONObject userInfo)
    {
        try {
            final SharedPreferences.Editor editor = getCloudPreferences().edit();
            final String userDisplayName, countryCode;
            userDisplayName = userInfo.getString("display_name");
            if (userDisplayName != null ) {
                editor.putString(SVServicesAccount.USER_DISPLAY_NAME_KEY, userDisplayName);
                editor.remove(SVServicesAccount.USER_NAME_KEY); //cleanup old identity prefs
            }
            countryCode = userInfo.getString("country_code");
            if (countryCode != null) {
                editor.putString(SVServicesAccount.USER_COUNTRY_CODE_KEY, countryCode);
            }
            editor.apply();
        } catch (Exception e) {
            BBLogUtils.logException("error while extracting USER_DISPLAY_NAME_KEY from JSON", e);
        }
    }

    /**
     * Clears and rewrites all identity keys in one editor. A profile field that is null removes
     * its key, since putString with null acts as remove. The account type is stored afterwards by
     * a separate apply.
     */
    private void updateUsersIdentity(AdobeAuthUserProfile userProfile)
    {
        if (userProfile != null) {
            final SharedPreferences.Editor editor = getCloudPreferences().edit();
            //clean up old identity prefs
            editor.remove(USER_ADOBEID_KEY);
            editor.remove(USER_DISPLAY_NAME_KEY);
            editor.remove(USER_COUNTRY_CODE_KEY);
            editor.remove(USER_ID_KEY);
            editor.remove(ACCOUNT_TYPE_KEY);

            //update the new identity prefs
            editor.putString(USER_ADOBEID_KEY, userProfile.getEmail());
            editor.putString(USER_DISPLAY_NAME_KEY, userProfile.getDisplayName());
            editor.putString(USER_COUNTRY_CODE_KEY, userProfile.getCountryCode());
            editor.putString(USER_ID_KEY, userProfile.getAdobeID());
            editor.apply();
            updateUserAccountTypeInfo(userProfile.getAccountType());
        }
    }

    /**
     * Defaults to false; written only by setMobileLinkOn while signed in.
     */
    public boolean isMobileLinkOn()
    {
        return getCloudPreferences().getBoolean(USER_MOBILE_LINK_ON, false);
    }

    /**
     * Returns the stored flag without waiting. When the flag is false and the last "not allowed"
     * time is unknown or more than an hour old, it also starts a background RFE preferences fetch
     * while signed in. For example, marked false at T: a call at T+30 min fetches nothing, and a
     * call at T+61 min fetches.
     */
    public boolean isAutoUploadAllowed()
    {
        //During cloud signin, if shared cloud is unaccessible, return false
        if(!getInstance().isSharedCloudAccessible())
        {
            return false;
        }

        SharedPreferences prefs = getCloudPreferences();
        boolean isAllowed = prefs.getBoolean(USER_MOBILE_LINK_AUTO_UPLOAD_ALLOWED, false);

        //allowed can be expensive operation(network call) - may have to hit the network based on timestamp
        if (!isAllowed) {
            long lastTimeStampNotAllowed = prefs.getLong(USER_MOBILE_LINK_AUTO_UPLOAD_NOT_ALLOWED_TIMESTAMP, UNINITIALIZED);
            long currentTimeStamp = new Date().getTime();
            long duration = currentTimeStamp - lastTimeStampNotAllowed;

            if ((lastTimeStampNotAllowed == UNINITIALIZED || duration > MOBILE_LINK_AUTO_UPLOAD_CHECK_DURATION)
                    && getInstance().isSignedIn()) {
                final SVFetchUsersRFEPreferences task = new SVFetchUsersRFEPreferences(null);
                task.taskExecute();
            }
        }

        return isAllowed;
    }

    /**
     * True when no failure is recorded or more than 24 hours have passed. For example, after a
     * failure at T, it returns false at T+23 h and true at T+24 h plus 1 ms.
     */
    public boolean isSharedCloudAccessible()
    {
        boolean fIsSharedCloudAccessible;
        long currentTimeStamp = new Date().getTime();
        long duration = currentTimeStamp - mSharedCloudLastAccessibleTimestamp;
        if(mSharedCloudLastAccessibleTimestamp == -1 || duration > CCE_ENCRYPTION_ENABLED_CHECK_DURATION){
            fIsSharedCloudAccessible = true;
        }
        else{
            fIsSharedCloudAccessible = false;
        }
        return fIsSharedCloudAccessible;
    }

    /*
    If the call is succesfull, we mark the shared cloud as accessible, otherwise we try again 24 hours later
    mSharedCloudLastAccessibleTimestamp is set to current time(if the call fails) and
    isSharedCloudAccessible() returns false for the next 24 hours
    */
    public void setSharedCloudAccessible(final boolean fIsSharedCloudAccessible)
    {
        long currentTimeStamp = new Date().getTime();
        long duration = currentTimeStamp - mSharedCloudLastAccessibleTimestamp;

        // A failure starts a window only when none is active, so repeated failures do not extend
        // it: a failure at T stores T, and another at T+1 h leaves T. Any success resets the
        // marker to -1.
        if((mSharedCloudLastAccessibleTimestamp == -1 || duration > CCE_ENCRYPTION_ENABLED_CHECK_DURATION) && !fIsSharedCloudAccessible)
        {
            SVUtils.logit("mSharedCloudLastAccessibleTimestamp set to " + currentTimeStamp);
            mSharedCloudLastAccessibleTimestamp = currentTimeStamp;
        }
        else if(fIsSharedCloudAccessible)
        {
            SVUtils.logit("mSharedCloudLastAccessibleTimestamp set to -1");
            mSharedCloudLastAccessibleTimestamp = -1;
        }
    }

    /**
     * Writes only while signed in and when no "not allowed" time is recorded or that time is more
     * than an hour old. Setting true stores -1 as the time and setting false stores now; the
     * return value tells whether a write happened. For example, false at T, then true at T+10 min
     * is rejected, while at T+61 min it is accepted.
     */
    public boolean setAutoUploadAllowed(boolean allowed)
    {
        if (!getInstance().isSignedIn())
        {
            return false;
        }

        SVUtils.logit("setAutoUploadAllowed called with allowed as " + allowed);
        long lastTimeStampNotAllowed = getCloudPreferences().getLong(USER_MOBILE_LINK_AUTO_UPLOAD_NOT_ALLOWED_TIMESTAMP, UNINITIALIZED);
        long currentTimeStamp = new Date().getTime();
        long duration = currentTimeStamp - lastTimeStampNotAllowed;

        if(lastTimeStampNotAllowed == UNINITIALIZED || duration > MOBILE_LINK_AUTO_UPLOAD_CHECK_DURATION)
        {
            SVUtils.logit("setAutoUploadAllowed setting auto_upload preference to "+allowed);
            SharedPreferences.Editor editor = getCloudPreferences().edit();
            editor.putBoolean(USER_MOBILE_LINK_AUTO_UPLOAD_ALLOWED,allowed);
            editor.putLong(USER_MOBILE_LINK_AUTO_UPLOAD_NOT_ALLOWED_TIMESTAMP, allowed ? UNINITIALIZED : currentTimeStamp);
            editor.apply();
            return true;
        }

        return false;
    }

    /**
     * Clears the allowed flag without recording a time, so unlike setAutoUploadAllowed(false),
     * isAutoUploadAllowed may fetch again immediately if the stored time is -1 or stale.
     */
    public void setAutoUploadAllowedToFalseFor503Error()
    {
        if (getInstance().isSignedIn()) {
            SVUtils.logit("setAutoUploadAllowedToFalseFor503Error set to false");
            final SharedPreferences.Editor editor = getCloudPreferences().edit();
            editor.putBoolean(USER_MOBILE_LINK_AUTO_UPLOAD_ALLOWED,false);
            editor.apply();
        }
    }

    /**
     * Writes only while signed in; reading does not check sign-in.
     */
    public void setMobileLinkOn(boolean isOn)
    {
        if(getInstance().isSignedIn()) {
            SharedPreferences.Editor editor = getCloudPreferences().edit();
            editor.putBoolean(USER_MOBILE_LINK_ON, isOn);
            editor.apply();
        }
    }

    public boolean isMobileLinkUIVisible()
    {
        return getCloudPreferences().getBoolean(USER_MOBILE_LINK_UI_VISIBLE, false);
    }

    /**
     * Writes only while signed in; isMobileLinkUIVisible defaults to false.
     */
    public void setMobileLinkUIVisible(boolean visible)
    {
        if(getInstance().isSignedIn()) {
            SharedPreferences.Editor editor = getCloudPreferences().edit();
            editor.putBoolean(USER_MOBILE_LINK_UI_VISIBLE, visible);
            editor.apply();
        }
    }

    public boolean isCellularDataForAutoUploadEnabled()
    {
        return getCloudPreferences().getBoolean(USER_MOBILE_LINK_CELLULAR_DATA_ENABLED_FOR_UPLOAD, false);
    }

    /**
     * Unlike the other mobile-link setters, this writes even when signed out; sign-out removes the
     * key.
     */
    public void setCellularDataEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = getCloudPreferences().edit();
        editor.putBoolean(USER_MOBILE_LINK_CELLULAR_DATA_ENABLED_FOR_UPLOAD, enabled);
        editor.apply();
    }

    /**
     * Short-circuits from left to right: isAutoUploadAllowed may start a background fetch as a
     * side effect, and mobile link is read only when auto upload is not allowed.
     */
    public boolean shouldShowRFEUI()
    {
       return getInstance().isSignedIn() && (getInstance().isAutoUploadAllowed() || getInstance().isMobileLinkOn());
    }

    /**
     * PRE_RC_ONLY is tested first, so getMasterURI is not even called in other builds.
     */
    public boolean isStageServer()
    {
        return (SVConfig.PRE_RC_ONLY && getMasterURI().equals("Stage"));
    }

    /**
     * Sets the signing-in flag before isSignedIn, so a fresh session with no shared account is not
     * treated as a shared logout. Then it saves auth info, refreshes subscriptions and pushes the
     * RFE UI-visible preference. The returned status becomes true only when the subscription
     * refresh throws, and it stays false when signed out.
     */
    public boolean initiateServiceAccount(boolean bUpdateCBWithResult){
        boolean status = false;
        setUserSigningIn(bUpdateCBWithResult);
        if (isSignedIn())
        {
            initiateAccount();

            try {
                SVUtils.updateSubscriptionStatus();
            } catch (Exception ex) {
                status = true;
                SVUtils.logit("SVServicesAccount: failed to get subscription status for the user account");
            }

            //now is a good time for a first RFE preferences update, use null for callback
            SVUpdateUsersRFEPreferences.updateUIVisiblePrefs(true, null);
        }

        return status;
    }

    public void initiateAccount()
    {
        // Clears stored tokens and the key, then saves the current client credentials and the
        // saved-auth flag, so getActiveClientID returns stored values from here on.
        SVBlueHeronTokensCryptor.saveAuthInfo();

        if (SVConfig.PRE_RC_ONLY && quickTokenExpirationOn()) {
        }

        // The download token and expiry belong to the previous session, so they are dropped before
        // identity is refreshed.
        final SharedPreferences prefs = getCloudPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SVServicesAccount.DOWNLOAD_TOKEN_KEY);
        editor.remove(SVServicesAccount.EXPIRES_IN_KEY);
        editor.apply();

        // A null profile leaves the identity keys untouched.
        updateUsersIdentity(mUXAuthManager.getUserProfile());
    }

    /**
     * Only re-authenticates while signed in. Observers are registered first so that a login error
     * or continuable event raised during reAuthenticate triggers cleanup; the auth manager's
     * result is returned.
     */
    public final boolean refreshAccount()
    {
        BBLogUtils.logFlow("[CSDK][refreshAccount] -- begin");
        boolean isReauthSuccessful = false;
        if(isSignedIn())
        {
            BBLogUtils.logFlow("[CSDK][refreshAccount] -- signed-in user detected");
            registerReauthObservers();
            isReauthSuccessful = mUXAuthManager.reAuthenticate();
        }

        BBLogUtils.logFlow("[CSDK][refreshAccount] -- " + (isReauthSuccessful ? "passed" : "failed" ));
        return isReauthSuccessful;
    }

    /**
     * unregisterReauthObservers sets both fields to null, so the null checks below always create
     * fresh observers, and no duplicate registrations remain from earlier calls.
     */
    private void registerReauthObservers()
    {
        unregisterReauthObservers();
        if(mReauthLoginClient == null)
        {
            mReauthLoginClient = new SVServicesReauthLoginObserver();
        }
        if(mReauthContinuableClient == null)
        {
            mReauthContinuableClient = new SVServicesReauthContinuableObserver();
        }
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().addObserver(AdobeInternalNotificationID.AdobeAuthLoginNotification, mReauthLoginClient);
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().addObserver(AdobeInternalNotificationID.AdobeAuthContiuableEventNotification, mReauthContinuableClient);
    }

    private void unregisterReauthObservers() {
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(AdobeInternalNotificationID.AdobeAuthLoginNotification, mReauthLoginClient);
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(AdobeInternalNotificationID.AdobeAuthContiuableEventNotification, mReauthContinuableClient);
        mReauthLoginClient = null;
        mReauthContinuableClient = null;
    }

    /**
     * Reacts only to USER_INTERACTION_REQUIRED errors, clearing local account data through
     * removeAccountTokens without calling the auth manager's logout; other login notifications are
     * ignored.
     */
    private class SVServicesReauthLoginObserver implements Observer
    {
         public void update(Observable o, Object arg)
         {
             AdobeNotification notification = (AdobeNotification) arg;
             if(notification.getInfo() != null && notification.getInfo().get("Error") != null)
             {
                AdobeAuthException errorObj = (AdobeAuthException) notification.getInfo().get("Error");
                if(errorObj != null && errorObj.getErrorCode() == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_INTERACTION_REQUIRED)
                {
                    BBLogUtils.logError("Access Token permanently dead, CSDK performing emergency logout");
                    removeAccountTokens();
                }
             }
         }
    }

    /**
     * Any error in a continuable event leads to a full removeAccount, which logs out of the auth
     * manager and social providers before clearing local data.
     */
    private class SVServicesReauthContinuableObserver implements Observer
    {
        public void update(Observable o, Object arg)
        {
            AdobeNotification notification = (AdobeNotification) arg;
            if(notification.getInfo() != null && notification.getInfo().get("Error") != null)
            {
                AdobeAuthException errorObj = (AdobeAuthException) notification.getInfo().get("Error");
                BBLogUtils.logError("Received continuable event from CSDK " + errorObj.getDescription());
                removeAccount();
            }
        }
    }

    /**
     * Applies subscriptions first, then queues entitlement and encryption values in one editor.
     * JSONObject.get throws when a section is missing, which skips the remaining sections, but the
     * outer catch falls through to the final apply, so earlier values are still saved. With null
     * input nothing changes.
     */
    public void updateUserAccountDetails(JSONObject additionalInfo)
    {
        updateSubscriptionStatus(additionalInfo);

        final SharedPreferences.Editor editor = getCloudPreferences().edit();
        try {
            if(additionalInfo != null && additionalInfo.get("limits/conversions") != null) {
                final JSONObject httpResponse = (JSONObject) additionalInfo.get("limits/conversions");
                // Only the export and create service types map to a key and section; for other
                // types key stays null and nothing is written. A parse error for one service skips
                // only that service.
                for (SVConstants.SERVICE_TYPE serviceType : SVConstants.SERVICE_TYPE.values()) {
                    try {
                        String key = null;
                        JSONObject conversionServiceInfo = null;
                        switch (serviceType) {
                            case EXPORTPDF_SERVICE:
                                key = SVServicesAccount.EXPORT_ENTITLED_KEY;
                                conversionServiceInfo = httpResponse.getJSONObject("export_pdf_conversions");
                                break;
                            case CREATEPDF_SERVICE:
                                key = SVServicesAccount.CREATE_ENTITLED_KEY;
                                conversionServiceInfo = httpResponse.getJSONObject("create_pdf_conversions");
                                break;

                        }

                        if (key != null && conversionServiceInfo != null) {
                            int remaining = conversionServiceInfo.getInt("remaining");
                            // Entitled means remaining is non-zero: 0 stores false, while 5, or
                            // even a negative count, stores true.
                            editor.putBoolean(key, remaining == 0 ? false : true);
                        }
                    } catch (JSONException je) {
                        SVUtils.logit("Exception while getting entitlement for service " + serviceType + " exception: " + je.getMessage());
                    }
                }
            }

            if (additionalInfo != null &&  additionalInfo.get("limits/acrobat") != null) {
                final JSONObject httpResponse = (JSONObject)additionalInfo.get("limits/acrobat");
                String key = SVServicesAccount.ACROBAT_PRO_ENTITLED_KEY;
                // Both Pro flags are reset to false first, so a missing or malformed "acrobat_pro"
                // field leaves the user unentitled rather than keeping an old true.
                editor.putBoolean(key, false);
                editor.putBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, false);

                try {
                    final boolean acrobatProServiceEntitled = httpResponse.getBoolean("acrobat_pro");
                    editor.putBoolean(key, acrobatProServiceEntitled);
                    editor.putBoolean(SVServicesAccount.ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY, acrobatProServiceEntitled);
                } catch (JSONException je) {
                    SVUtils.logit("Exception while getting entitlement for PDF Pro service exception: " + je.getMessage());
                }
            }

            // Reads the same "encryption_key_status" field that updateEncryptionKeyStatus handles,
            // but without a sign-in check and inside this method's single editor.
            if (additionalInfo != null && additionalInfo.getString("storage/document_cloud") != null) {
                final JSONObject documentCloudObject = (JSONObject) additionalInfo.get("storage/document_cloud");
                try {
                    final String encryptionKeyStatus = documentCloudObject.getString("encryption_key_status");
                    editor.putBoolean(ENCRYPTION_KEY_STATUS_ENABLED, TextUtils.equals(encryptionKeyStatus, "enabled"));
                }
                catch (JSONException je) {
                    SVUtils.logit("updateEncryptionKeyStatus: error getting encryption key status");
                }
            }

        } catch (JSONException e) {
            SVUtils.logit("Exception in processing JSON response " + e.getMessage());
        }
        editor.apply();
    }

    /**
     * Acts only while authenticated or while saved auth info remains in preferences. It logs out
     * of the auth manager, Facebook and Google before clearing local data; otherwise it does
     * nothing.
     */
    public final void removeAccount()
    {
        BBLogUtils.logFlow("SVServicesAccount: removeAccount");
        if(mUXAuthManager.isAuthenticated() || SVBlueHeronTokensCryptor.useSavedAuthInfo(getCloudPreferences())) {
            mUXAuthManager.logout();
            LoginManager.getInstance().logOut();
            SVGoogleLoginController.getSharedInstance().signOutGoogleAccount();
            removeAccountTokens();
        }
    }

    /**
     * Local sign-out cleanup: broadcast, stored tokens, observers, cloud preference keys, cache
     * folders, then connector managers, the subclass hook and finally a social sign-in check. The
     * export locale, business source, random device UUID and the token key file are not removed
     * here.
     */
    private void removeAccountTokens()
    {
        BBLogUtils.logFlow("SVServicesAccount: removeAccountTokens");
        Context context = SVContext.getInstance().getAppContext();

        Intent broadcastIntent = new Intent(SVServicesAccount.BROADCAST_USER_ACCOUNT_REMOVED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

        // Also clears the cryptor's in-memory token caches, so later reads go back to preferences.
        SVBlueHeronTokensCryptor.removeTokens();


        final SharedPreferences preferences = SVServicesAccount.getInstance().getCloudPreferences();
        final SharedPreferences.Editor cloudPreferenceEditor = preferences.edit();

        unregisterReauthObservers();

        cloudPreferenceEditor.remove(CLIENT_ID_KEY);
        cloudPreferenceEditor.remove(CLIENT_SECRET_KEY);
        cloudPreferenceEditor.remove(EXPIRES_IN_KEY);
        cloudPreferenceEditor.remove(TOKEN_START_TIME_KEY);
        cloudPreferenceEditor.remove(DOWNLOAD_TOKEN_KEY);
        cloudPreferenceEditor.remove(ROOT_FOLDER_ID_KEY);
        cloudPreferenceEditor.remove(EXPORT_ENTITLED_KEY);
        cloudPreferenceEditor.remove(CREATE_ENTITLED_KEY);
        cloudPreferenceEditor.remove(ACROBAT_PRO_ENTITLED_KEY);
        cloudPreferenceEditor.remove(USER_ADOBEID_KEY);
        cloudPreferenceEditor.remove(USER_NAME_KEY);
        cloudPreferenceEditor.remove(USER_ID_KEY);
        cloudPreferenceEditor.remove(USER_DISPLAY_NAME_KEY);
        cloudPreferenceEditor.remove(USER_COUNTRY_CODE_KEY);
        cloudPreferenceEditor.remove(AUTO_UPLOAD_FOLDER_ID_KEY);
        cloudPreferenceEditor.remove(USER_MOBILE_LINK_ON);
        cloudPreferenceEditor.remove(USER_MOBILE_LINK_UI_VISIBLE);
        cloudPreferenceEditor.remove(USER_MOBILE_LINK_AUTO_UPLOAD_ALLOWED);
        cloudPreferenceEditor.remove(USER_MOBILE_LINK_AUTO_UPLOAD_NOT_ALLOWED_TIMESTAMP);
        cloudPreferenceEditor.remove(USER_MOBILE_LINK_CELLULAR_DATA_ENABLED_FOR_UPLOAD);
        cloudPreferenceEditor.remove(PDF_PACK_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(ACROBAT_PRO_PACK_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(ACROBAT_SEND_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(ACROBAT_STANDARD_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(CREATE_PDF_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(EXPORT_PDF_SUBSCRIPTION_STATUS_KEY);
        cloudPreferenceEditor.remove(ENCRYPTION_KEY_STATUS_ENABLED);
        cloudPreferenceEditor.remove(ACCOUNT_TYPE_KEY);
        cloudPreferenceEditor.remove(ACROBAT_DOT_COM_LABEL_KEY);
        cloudPreferenceEditor.remove(ADOBE_USER_TYPE);

        cloudPreferenceEditor.apply();

        // The ".Skybox.Cache" folder is deleted under the internal private dir, the external
        // private dir (each skipped when null) and the app's named directory.
        File folderName = BBServicesUtils.getAppPrivateInternalDir(context);
        if (folderName != null) {
            folderName = new File(folderName, ".Skybox.Cache");
            BBFileUtils.deleteFile(folderName);
        }

        folderName = BBServicesUtils.getAppPrivateExternalDir(context);
        if (folderName != null) {
            folderName = new File(folderName, ".Skybox.Cache");
            BBFileUtils.deleteFile(folderName);
        }

        // getDir creates the directory when it is absent, so this always yields a folder to
        // delete.
        folderName = context.getDir(".Skybox.Cache", Context.MODE_PRIVATE);
        BBFileUtils.deleteFile(folderName);

        SVBlueHeronCacheManager.getInstance().removeAll();

        SVBlueHeronConnectorAccountManager.getInstance().resetAcrobatDotComAccountOnSignOut();
        SVBlueHeronConnectorManager.getInstance().clearConnectorsList();
        SVBlueHeronConnectorAccountManager.getInstance().clearConnectorAccountsList();
        // The subclass hook runs after all shared state is cleared, before the social sign-in
        // status check.
        onAccountRemoved();
        checkIfSocialSignInEnabled();
    }

    /**
     * Default no-op; subclasses override it to clear their own per-account state.
     */
    protected void onAccountRemoved()
    {
        // Do nothing
    }

    /**
     * Sends a local broadcast under a fixed action string that receivers register for.
     */
    public void sendUpdateUserAccountHasAdded()
    {
        Intent broadcastIntent = new Intent("com.adobe.libs.services.auth.SVInitiateServicesAccountAsyncTask.userAccountAdded");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SVContext.getInstance().getAppContext());
        lbm.sendBroadcast(broadcastIntent);
    }

    public boolean isSocialLoginEnabled(AdobeSocialLoginParams.SocialProvider socialProvider){
        return mUXAuthManager.isSocialLoginEnabled(socialProvider);
    }

    /**
     * The page name joins the present parts with ":" in the order name, value, suffix: ("suffix",
     * "name", "value") gives "name:value:suffix", and (null, "name", null) gives "name:". A
     * caller-supplied map is changed in place by adding the sign-in type entry.
     */
    public void trackAction(String appSuffix, String extraName, String extraValue, HashMap<String, Object> contextData){

        if (contextData == null) {
            contextData = new HashMap<>();
        }

        contextData.put("adb.user.attribute.susisource", getInstance().getSignInType());

        String pageName = "";
        pageName += extraName != null ? extraName + ":" : "";
        pageName += extraValue != null ? extraValue + ":" : "";
        pageName += appSuffix == null ? "" : appSuffix;

        mAnalyticsHelper.trackEvent( pageName, contextData);
    }

    /**
     * Stores access and device tokens in the cloud preferences, encrypted with an AES key that is
     * kept in its own preferences file and, on API 19 and later, wrapped by a keystore key.
     * Decrypted tokens are cached in static fields. All members are static, and the class
     * initializer migrates stored tokens on first use.
     */
    private static class SVBlueHeronTokensCryptor
    {
        /**
         * Keystore alias for the wrapping key pair; getCryptorKey and isCloudSecretKeyPresent use
         * the same alias as a literal.
         */
        private static final String SECRET_KEY_ALIAS = "acrobatDotComSecretKeyAlias";
        private static final String CLOUD_SECRET_KEY = "cloudSecretKey";
        private static final String CLOUD_SECRET_IV_KEY = "cloudSecretIVKey";
        /**
         * The "_new_" keys hold the current token format, and the old keys are only removed.
         * USER_AUTH_INFO_SAVED_KEY marks that saveAuthInfo has stored client credentials.
         */
        private static final String ACCESS_TOKEN_KEY = "access_token_new_KEY";
        private static final String REFRESH_TOKEN_KEY = "refresh_token_new_KEY";
        private static final String ACCESS_TOKEN_OLD_KEY = "access_token_KEY";
        private static final String REFRESH_TOKEN_OLD_KEY = "refresh_token_KEY";
        private static final String DEVICE_TOKEN_KEY = "device_token_KEY";
        private static final String USER_AUTH_INFO_SAVED_KEY = "user_auth_info_saved_KEY";

        /**
         * Token keys are 128-bit AES keys.
         */
        private static final String ENCRYPTION_ALGORITHM_NAME = "AES";
        private static final int ENCRYPTION_KEY_SIZE_128 = 128;

        /**
         * Cached unwrapped key; removeSecretKey sets it to null so the next getCryptorKey builds a
         * new one.
         */
        private static SecretKey sCloudSecretKey;

        /**
         * Creates a new AES key together with a fresh 16-byte IV, and saves only the IV (Base64)
         * right away, replacing any earlier one. The caller is responsible for storing the key.
         */
        private static SecretKey generateRandomKey()
                throws NoSuchAlgorithmException
        {
            final SecretKey secretKey = BBSecurityUtils.generateKey(ENCRYPTION_ALGORITHM_NAME, ENCRYPTION_KEY_SIZE_128);
            final byte []ivbytes = BBSecurityUtils.generateIVBytes(16);
            final String iv = Base64.encodeToString(ivbytes, Base64.DEFAULT);
            final SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.CLOUD_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CLOUD_SECRET_IV_KEY, iv);
            editor.apply();
            return secretKey;
        }

        /**
         * gets the secret key, creating and storing a new one when none is saved
         */
        private static SecretKey getCryptorKey()
            throws Exception
        {

            // Tries the stored key first: it is Base64-decoded and, when a keystore entry exists
            // under the alias, unwrapped with the private key; otherwise the decoded bytes are
            // used as the raw key. Only when nothing usable was loaded is a new key generated and
            // stored.
            if (sCloudSecretKey == null) {
                final SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.CLOUD_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
                if (isCloudSecretKeyPresentInPreferences()) {
                    String cloudSecretKeyString = prefs.getString(CLOUD_SECRET_KEY, null);
                    SVUtils.logit("SVServicesAccount:getCryptorKey - cloudSecretKey read from preferences");
                    if (cloudSecretKeyString != null) {
                        byte[] decodedBytesArr = Base64.decode(cloudSecretKeyString, Base64.DEFAULT);
                        SVUtils.logit("SVServicesAccount:getCryptorKey - cloudSecretKey decoded");
                        // Present-but-unusable keystore entries (a null entry) fall through, and
                        // the decoded bytes are then used unwrapped.
                        if (BBSecurityUtils.isSecretKeyPresentInKeyStore("acrobatDotComSecretKeyAlias")) {
                            KeyStore.PrivateKeyEntry privateKeyEntry = BBSecurityUtils.getSecretKeyEntryFromKeyStore("acrobatDotComSecretKeyAlias");
                            if (privateKeyEntry != null) {
                                SVUtils.logit("SVServicesAccount:getCryptorKey - cloudSecretKey after decoding as read from preferences is encrypted");
                                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                                decodedBytesArr = BBSecurityUtils.decrypt(privateKey, getCryptorIv(), decodedBytesArr);
                                SVUtils.logit("SVServicesAccount:getCryptorKey - cloud secret key decrypted");
                            }
                        }
                        final SecretKey secretKey = new SecretKeySpec(decodedBytesArr, ENCRYPTION_ALGORITHM_NAME);
                        // for apiLevel >= 19, decode from prefs and then from keystore
                        sCloudSecretKey = secretKey;
                    }
                }
                // Also reached when the preference entry exists but holds null, in which case a
                // new key replaces it.
                if (sCloudSecretKey == null) {
                    final SecretKey secretKey = SVBlueHeronTokensCryptor.generateRandomKey();
                    if (secretKey != null) {
                        byte[] cloudSecretKeyArr = secretKey.getEncoded();
                        // On API 19 and later, a keystore key pair is created and the raw key is
                        // stored encrypted with its public key. If no public key comes back, or on
                        // older releases, the raw key bytes are stored. The cached key is always
                        // the unwrapped one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            PublicKey publicKey = BBSecurityUtils.generateKeyForApi19AndAbove(SVContext.getInstance().getAppContext(), "acrobatDotComSecretKeyAlias");
                            if (publicKey != null) {
                                byte[] encodedBytesArr = secretKey.getEncoded();
                                cloudSecretKeyArr = BBSecurityUtils.encrypt(publicKey, getCryptorIv(), encodedBytesArr);
                                SVUtils.logit("SVServicesAccount:getCryptorKey - cloud secret key encrypted");
                            }
                        }
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(CLOUD_SECRET_KEY, Base64.encodeToString(cloudSecretKeyArr, Base64.DEFAULT));
                        editor.apply();
                        sCloudSecretKey = secretKey;
                    }
                }
            }
            return sCloudSecretKey;
        }

        /**
         * get iv, all zeros when none is saved
         */
        private static byte[] getCryptorIv()
        {
            byte [] bytesArr = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

            final SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.CLOUD_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
            final String cloudSecretIv = prefs.getString(CLOUD_SECRET_IV_KEY, null);
            // The same stored IV serves for key wrapping and for token encryption, and it changes
            // each time generateRandomKey runs.
            if (cloudSecretIv != null) {
                bytesArr = Base64.decode(cloudSecretIv, Base64.DEFAULT);
            }

            return bytesArr;
        }

        /**
         * check if cloud secret key's present in preferences / keystore
         */
        private static boolean isCloudSecretKeyPresent()
        {
            // True if either a key is stored in preferences or the keystore holds the alias; token
            // readers decrypt only in that case.
            return isCloudSecretKeyPresentInPreferences() || BBSecurityUtils.isSecretKeyPresentInKeyStore("acrobatDotComSecretKeyAlias");
        }

        /**
         * check if cloud secret key present in preferences
         */
        private static boolean isCloudSecretKeyPresentInPreferences()
        {
            final SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.CLOUD_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
            return prefs.contains(CLOUD_SECRET_KEY);
        }

        /**
         * stores tokens
         */
        private static void storeTokens(String accessToken, String deviceToken)
        {
            // Writes nothing unless both values are non-null. Besides the token values (ciphertext
            // or plain), it stores the current active client credentials and drops the old-format
            // access token key.
            if (accessToken != null && deviceToken != null) {
                final SharedPreferences preferences = SVServicesAccount.getInstance().getCloudPreferences();
                final SharedPreferences.Editor editor = preferences.edit();

                editor.remove(ACCESS_TOKEN_OLD_KEY);
                editor.remove(DEVICE_TOKEN_KEY);
                editor.putString(DEVICE_TOKEN_KEY, deviceToken);
                editor.putString(ACCESS_TOKEN_KEY, accessToken);
                editor.putString(CLIENT_ID_KEY, SVServicesAccount.getInstance().getActiveClientID());
                editor.putString(CLIENT_SECRET_KEY, SVServicesAccount.getInstance().getActiveClientSecret());
                editor.apply();
            }
        }

        /**
         * encrypt tokens and store them; plain tokens are stored if encryption fails
         */
        private static void encryptAndStoreTokens(String accessToken, String deviceToken)
        {
            // Encrypts each token with the current key and IV, then Base64-encodes it. On any
            // failure both tokens fall back to plain text, and the key is removed from preferences
            // and the keystore. Since no key is present afterwards, later reads use the stored
            // values as they are, and the finally block stores whichever form was produced.
            if (accessToken != null && deviceToken != null) {
                SVUtils.logit("SVServicesAccount:encryptAndStoreTokens - encrypt and store tokens");
                String accessTokenPrefsVal = accessToken;
                String deviceTokenPrefsVal = deviceToken;
                try {
                    Key key = getCryptorKey();
                    byte[] byteArr = accessToken.getBytes();
                    byte[] cipherText = BBSecurityUtils.encrypt(key, getCryptorIv(), byteArr);
                    accessTokenPrefsVal = Base64.encodeToString(cipherText, Base64.DEFAULT);
                    SVUtils.logit("Access token encrypted");
                    byteArr = deviceToken.getBytes();
                    cipherText = BBSecurityUtils.encrypt(key, getCryptorIv(), byteArr);
                    deviceTokenPrefsVal = Base64.encodeToString(cipherText, Base64.DEFAULT);
                    SVUtils.logit("Device token encrypted");
                } catch (Exception ex) {
                    accessTokenPrefsVal = accessToken;
                    deviceTokenPrefsVal = deviceToken;
                    removeSecretKey();
                    SVUtils.logit("SVServicesAccount:encryptAndStoreTokens " + ex.getMessage());
                } finally {
                    storeTokens(accessTokenPrefsVal, deviceTokenPrefsVal);
                }

                // The plain tokens are cached so callers do not decrypt what was just stored.
                sAccessToken = accessToken;
                sDeviceToken = deviceToken;
            }
        }

        /**
         * Plain-text token caches; removeTokens resets both to null.
         */
        private static String sAccessToken, sDeviceToken;

        /**
         * Returns the cache or loads from preferences, decrypting only when a key is present,
         * since plain tokens were stored after a failed encryption. A decrypt failure runs the
         * full local account cleanup and yields null; a null result is not cached, so the next
         * call reads preferences again.
         */
        private static String getAccessToken() {
            if (sAccessToken == null) {
                SharedPreferences prefs = SVServicesAccount.getInstance().getCloudPreferences();
                String token = prefs.getString(ACCESS_TOKEN_KEY, null);
                String tempToken = token;
                if (token != null && isCloudSecretKeyPresent()) {
                    try {
                        final byte[] cipherTextArr = Base64.decode(token.getBytes(), Base64.DEFAULT);
                        final Key cryptorKey = getCryptorKey();
                        final byte[] iv = getCryptorIv();
                        final byte[] byteArr = BBSecurityUtils.decrypt(cryptorKey, iv, cipherTextArr);
                        tempToken = new String(byteArr);
                    } catch (Exception ex) {
                        BBLogUtils.logException("SVServicesAccount:getAccessToken ", ex);
                        SVServicesAccount.getInstance().removeAccountTokens();
                        tempToken = null;
                    }
                }
                sAccessToken = tempToken;
            }
            return sAccessToken;
        }

       /**
        * Same load, decrypt and cleanup steps as getAccessToken, applied to the device token key.
        */
       private static String getDeviceToken() {
            if(sDeviceToken == null) {
                SharedPreferences prefs = SVServicesAccount.getInstance().getCloudPreferences();
                String token = prefs.getString(DEVICE_TOKEN_KEY, null);
                String tempToken = token;
                if (token != null && isCloudSecretKeyPresent()) {
                    try {
                        final byte[] cipherTextArr = Base64.decode(token.getBytes(), Base64.DEFAULT);
                        final Key cryptorKey = getCryptorKey();
                        final byte[] iv = getCryptorIv();
                        final byte[] byteArr = BBSecurityUtils.decrypt(cryptorKey, iv, cipherTextArr);
                        tempToken = new String(byteArr);
                    } catch (Exception ex) {
                        BBLogUtils.logException("SVServicesAccount:getDeviceToken ", ex);
                        SVServicesAccount.getInstance().removeAccountTokens();
                        tempToken = null;
                    }
                }
                sDeviceToken = tempToken;
            }
           return sDeviceToken;
        }

        /**
         * store encrypted access and device tokens when they are not yet stored encrypted
         */
        private static void checkUpdateScenario()
        {
            // Reading the tokens here may itself decrypt with the stored key, so the plain values
            // are in hand before any key is removed below.
            String accessToken = getAccessToken();
            String deviceToken = getDeviceToken();
            if (accessToken != null) {
                boolean shouldEncrypt = false;
                // On API 19 and later, tokens are re-encrypted when no key is stored, or when a
                // key is stored but the keystore alias is missing. In that second case the old
                // tokens and key are dropped first. For example, a key saved only in preferences
                // decrypts the tokens, then a new keystore-wrapped key encrypts them again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (SVBlueHeronTokensCryptor.isCloudSecretKeyPresentInPreferences()) {
                        // secret key present in preferences
                        if (!BBSecurityUtils.isSecretKeyPresentInKeyStore(SECRET_KEY_ALIAS)) {
                            // secret key present in preferences but not in keystore, so delete saved tokens
                            SVUtils.logit("SVServicesAccount:checkUpdateScenario - secret key present in prefs but not encrypted");
                            removeTokens();
                            removeSecretKey();
                            shouldEncrypt = true;
                        }
                    } else {
                        shouldEncrypt = true;
                    }
                }
                else {
                    // Below API 19 no keystore wrapping is used, so a key in preferences means the
                    // tokens are already encrypted.
                    if (!isCloudSecretKeyPresentInPreferences()) {
                        shouldEncrypt = true;
                    }
                }

                if (shouldEncrypt) {
                    if ((accessToken != null) && (deviceToken != null)) {
                        encryptAndStoreTokens(accessToken, deviceToken);
                    }
                }
            }
        }

        /**
         * save auth info
         */
        private static void saveAuthInfo()
        {
            // Order matters: removeTokens clears the access token and the saved flag in memory at
            // once, so the getActiveClientID and getActiveClientSecret calls below return the
            // subclass values, which are then stored.
            SVUtils.logit("SVServicesAccount:saveAuthInfo - clear old prefs + store client info");
            removeTokens();
            removeSecretKey();
            SharedPreferences preferences = SVServicesAccount.getInstance().getCloudPreferences();
            SharedPreferences.Editor cloudPreferenceEditor = preferences.edit();
            String clientID = SVServicesAccount.getInstance().getActiveClientID();
            String clientSecret = SVServicesAccount.getInstance().getActiveClientSecret();
            cloudPreferenceEditor.putString(CLIENT_ID_KEY, clientID);
            cloudPreferenceEditor.putString(CLIENT_SECRET_KEY, clientSecret);
            cloudPreferenceEditor.putBoolean(USER_AUTH_INFO_SAVED_KEY, true);
            cloudPreferenceEditor.apply();
        }

        /**
         * whether saved auth info should be used
         */
        private static boolean useSavedAuthInfo(SharedPreferences preferences)
        {
            // True when an access token or the saved-auth flag is stored, which switches the
            // client ID and secret getters to the stored values.
            return preferences.contains(ACCESS_TOKEN_KEY) || preferences.contains(USER_AUTH_INFO_SAVED_KEY);
        }

        /**
         * Remove access, refresh and device tokens
         */
        private static void removeTokens()
        {
            // Clears new and old token keys and the saved-auth flag, plus the in-memory caches;
            // client credentials and the key file are left alone.
            SharedPreferences preferences = SVServicesAccount.getInstance().getCloudPreferences();
            SharedPreferences.Editor cloudPreferenceEditor = preferences.edit();
            cloudPreferenceEditor.remove(ACCESS_TOKEN_KEY);
            cloudPreferenceEditor.remove(ACCESS_TOKEN_OLD_KEY);
            cloudPreferenceEditor.remove(REFRESH_TOKEN_KEY);
            cloudPreferenceEditor.remove(REFRESH_TOKEN_OLD_KEY);
            cloudPreferenceEditor.remove(DEVICE_TOKEN_KEY);
            cloudPreferenceEditor.remove(USER_AUTH_INFO_SAVED_KEY);
            cloudPreferenceEditor.apply();
            sAccessToken = null;
            sDeviceToken = null;

        }

        private static void removeSecretKey()
        {

            // Removes the stored key and IV, then the keystore alias, ignoring keystore errors,
            // then the cached key, so the next getCryptorKey generates a fresh key and IV.
            final SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(SVServicesAccount.CLOUD_SECRET_KEY_PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(CLOUD_SECRET_KEY);
            editor.remove(CLOUD_SECRET_IV_KEY);
            editor.apply();

            // remove key from key store
            try {
                BBSecurityUtils.removeKeyFromKeyStore(SECRET_KEY_ALIAS);
            } catch (Exception ex) {

            }

            sCloudSecretKey = null;
        }

        /**
         * Runs once, when the nested class is first used, for example through useSavedAuthInfo
         * from getActiveClientID. Since the migration reads preferences through getInstance and
         * SVContext, both must already be set up by then.
         */
        static
        {
            checkUpdateScenario();
        }
    }
}
