package com.adobe.libs.raw.android;

import com.adobe.libs.sans.emm.SansEMMService;

/**
 * Empty abstract class that only makes SansEMMService the superclass.
 */
abstract public class RAWService
        extends SansEMMService
{

}
