/*
 * Empty abstract class that only makes SansEMMFileProvider the superclass.
 */
package com.adobe.libs.raw.android;

import com.adobe.libs.sans.emm.SansEMMFileProvider;

abstract public class RAWFileProvider
        extends SansEMMFileProvider
{

}
