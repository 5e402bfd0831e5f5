// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the identity service environments.
package com.adobe.creativesdk.foundation.internal.auth;

/**
 * Stand-in of the sign-in SDK: which identity service environment to use.
 */
public enum AdobeAuthIMSEnvironment
{
    AdobeAuthIMSEnvironmentStageUS,
    AdobeAuthIMSEnvironmentProductionUS
}
