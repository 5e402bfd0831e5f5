// Stand-in for the maker's mobile analytics SDK (not served): the privacy states.
/*
 * Stand-in for the maker's mobile analytics SDK (not served): the privacy states that Config keeps.
 */
package com.adobe.mobile;

public enum MobilePrivacyStatus
{
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
