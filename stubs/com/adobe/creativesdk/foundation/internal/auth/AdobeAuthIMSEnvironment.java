package com.adobe.creativesdk.foundation.internal.auth;

/**
 * Stand-in of the sign-in SDK: which identity service environment to use.
 */
public enum AdobeAuthIMSEnvironment
{
    AdobeAuthIMSEnvironmentStageUS,
    AdobeAuthIMSEnvironmentProductionUS
}
