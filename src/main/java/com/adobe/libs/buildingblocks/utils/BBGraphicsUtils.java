/*
 * Returns the Euclidean distance between two integer points, computed with Math.hypot; for
 * example, (0,0) to (3,4) gives 5.0.
 */
package com.adobe.libs.buildingblocks.utils;

import android.graphics.Point;

public final class BBGraphicsUtils
{
    private BBGraphicsUtils()
    {
    }

    public static double getDistanceBetweenPoints(Point first, Point second)
    {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }
}
