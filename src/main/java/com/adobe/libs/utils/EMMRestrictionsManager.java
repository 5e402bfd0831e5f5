package com.adobe.libs.utils;

/**
 * Names the EMM flavour in use and the kinds of restriction notifications that a restrictions
 * manager registers for.
 */
public final class EMMRestrictionsManager
{
    public enum EMM
    {
        SANS_EMM
    }

    public enum EMM_NOTIFICATION_TYPE
    {
        RESTRICTIONS_CHANGED
    }

    private EMMRestrictionsManager()
    {
    }
}
