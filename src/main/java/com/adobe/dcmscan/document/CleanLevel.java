package com.adobe.dcmscan.document;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations to denote the legal values for cleanLevel that can be associated with pages.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CleanLevel {
    /**
     * Specifies that the cleanLevel associated with a page should be ORIGINAL for no image
     * processing
     */
    int ORIGINAL = 0;

    /**
     * Specifies that the cleanLevel associated with a page should be AUTO for auto-clean image
     * processing (aka lighten / "auto-clean" mode)  Cleanup will result in white background
     * but non white objects will remain color.
     */
    int AUTO = 1;

    /**
     * Specifies that the cleanLevel associated with a page should be WHITEBOARD for whiteboard
     * image processing (aka whiteboard mode)  Cleanup improves non-white background
     * colors.
     */
    int WHITEBOARD = 3;

    /**
     * Specifies that the cleanLevel associated with a page should be GRAYSCALE for grayscale
     * image procesing.  The color image is converted to grayscale.
     */
    int GRAYSCALE = 2;
}
