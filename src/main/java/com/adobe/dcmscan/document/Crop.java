package com.adobe.dcmscan.document;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * crop - The crop is defined by 4 points.  These are the 4 corners
 *    of the cropped, deskewed version of the original image.
 *    These are specified in PointF format with the x and y coordinates
 *    specified as floats between 0.0 and 1.0.
 *
 *    The order of these points from first to last is designed to match the
 *    order of PointF[] returned by EdgeDetection findEdges();
 *
 *    Before cropping occurs, the image may or may not have rotations applied.
 *    The cornerpoints in the crop are ALWAYS defined relative to an image
 *    that is unrotated.  So for example, a portrait image would have the
 *    first point in the crop as the top left corner.  The point is still
 *    considered the top left even if this is a landscape *displayed* image
 *    and the top right of the landscape image is physically "up".
 */
public class Crop {
    /**
     * Every method indexes exactly four entries, numbered 0 to 3. Each coordinate is normalized to
     * the range 0.0 to 1.0.
     */
    public PointF[] points;

    /**
     * Initialize crop with unity values
     */
    public Crop() {
        // Corners go top-left, top-right, bottom-right, bottom-left, with y pointing down. Side i
        // runs from corner i to corner i+1.
        points = new PointF[4];
        points[0] = new PointF(0.0f, 0.0f);
        points[1] = new PointF(1.0f, 0.0f);
        points[2] = new PointF(1.0f, 1.0f);
        points[3] = new PointF(0.0f, 1.0f);
    }

    /**
     * isUnity - check if crop points are unity (default)
     */
    public boolean isUnity() {
        // Uses exact float comparison, so a crop that is off by rounding does not count as unity.
        return points[0].equals(0.0f, 0.0f) &&
               points[1].equals(1.0f, 0.0f) &&
               points[2].equals(1.0f, 1.0f) &&
               points[3].equals(0.0f, 1.0f);
    }

    /**
     * Instantiate a crop with specific crop points
     * @param p0 The first corner point
     * @param p1 The second corner point
     * @param p2 The third corner point
     * @param p3 The fourth corner point
     */
    public Crop(PointF p0, PointF p1, PointF p2, PointF p3) {
        // Keeps the caller's PointF objects rather than copies, so later changes to those objects
        // show up in this crop.
        points = new PointF[4];
        points[0] = p0;
        points[1] = p1;
        points[2] = p2;
        points[3] = p3;
    }

    /**
     * Make a copy of another Crop object
     */
    public Crop(Crop orig) {
        // Deep copy, so changing this crop's points never touches orig.
        points = new PointF[4];
        for (int i = 0; i < 4; i++) {
            points[i] = new PointF(orig.points[i].x, orig.points[i].y);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Crop other = (Crop) obj;

        if (!points[0].equals(other.points[0]) ||
            !points[1].equals(other.points[1]) ||
            !points[2].equals(other.points[2]) ||
            !points[3].equals(other.points[3])) {
            return false;
        }

        return true;
    }

    /**
     * rotate - Adjust the crop points for the effect of an EXIF apply
     * @param degrees The plus or minus orientation change in degrees.
     *
     * Rotate the crop points according to the rotation, modulo 360.
     * The rotation direction is clockwise positive.
     * (Note the direction of clockwise for a landscape image with a 90 degree
     * rotation is changed from what it is for a portrait image with no rotation.)
     * Only multiples of 90 degrees move the point coordinates.
     */
    public void rotate(int degrees) {
        final int KNumCorners = 4;
        
        // Truncates toward zero to a multiple of 90, then maps the result into 0 to 359. For
        // example, -90 becomes 270, 450 becomes 90, and 100 becomes 90.
        int sdegrees = 90 * (degrees / 90) % 360;
        sdegrees = (sdegrees + 360) % 360;

        PointF[] rpoints = new PointF[KNumCorners];

        // For each point, copy the (x, y) and then adjust based on the rotation.
        // This can all be computed from the standard rotation matrix R:
        //      [cosF, -sinF;
        //       sinF,  cosF]
        // by indexing the source point and accessing x, y four different ways.
        for ( int i = 0; i < KNumCorners; i++ ) {
            // Shifts the corner order by the number of quarter turns, so that corner 0 is still
            // top-left afterwards. With degrees = 90, the unity crop comes back unchanged: (1,0)
            // moves to slot 0 and becomes (0,0).
            int ii = (i + sdegrees / 90) % KNumCorners;
            // rotatePoint changes its argument in place. Copying first keeps the current points
            // untouched until the whole set is replaced.
            rpoints[i] = new PointF(points[ii].x, points[ii].y);
            rpoints[i] = rotatePoint(rpoints[i], -(degrees % 360));
        }

        // Copy in the rotated points
        this.points = rpoints.clone();
    }

    private PointF rotatePoint(PointF pt, double degrees)
    {
        // This switch receives the negated angle reduced modulo 360, not sdegrees. Any value other than ±90, ±180
        // or ±270 returns the point unchanged.
        switch((int)degrees){
            case 90:
            case -270:
                // (x, y) becomes (1 - y, x).
                float pt_x_copy = pt.x;
                pt.x = 1 - pt.y;
                pt.y = pt_x_copy;
                break;
            case 180:
            case -180:
            pt.x = 1 - pt.x;
            pt.y = 1 - pt.y;
            break;
            case 270:
            case -90:
                // (x, y) becomes (y, 1 - x).
                pt_x_copy = pt.x;
                pt.x = pt.y;
                pt.y = 1 - pt_x_copy;
                break;
        }

        return pt;
    }
    /**
     * returns the length of the shortest side
     */
    public float shortestSide() {
        // Compares squared lengths and takes a single square root at the end.
        float shortest = Float.MAX_VALUE;

        for (int i = 0; i < 4; i++) {
            float sidelensq = sideLengthSquared(i);
            if (sidelensq < shortest) {
                shortest = sidelensq;
            }
        }

        return (float)Math.sqrt(shortest);
    }

    /**
     * The boundingBox() is a RectF (top/left, bot/right) of the post-projection dimensions
     * This is in the unrotated frame after the transform is applied.
     *
     * @return RectF of the post-projection width and height
     */
    public RectF boundingBox() {
        // First get the side lengths, and return the square root
        // only since we need the actual values.
        final int KNumCorners = 4;
        RectF bbox;

        // A unity crop gives 1 x 1 without any side computations.
        if (isUnity()) {
            bbox = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        } else {
            // Pick the side with the smallest ratio to its opposite side.
            double minRatio = Double.MAX_VALUE;
            int index_of_minRatio = 0;
            double [] sidelen = new double[KNumCorners];

            for (int i = 0; i < KNumCorners; i++) {
                sidelen[i] = Math.sqrt(sideLengthSquared(i));
            }
            for (int i = 0; i < KNumCorners; i++) {
                // Each side is compared with its opposite side. A zero-length opposite side gives
                // an infinite ratio, which is never picked.
                double ratio = sidelen[i] / sidelen[(i+2)%KNumCorners];
                if (ratio < minRatio) {
                    minRatio = ratio;
                    index_of_minRatio = i;
                }
            }
            // Example for (0.2,0), (0.8,0), (1,1), (0,1): side 0 has the smallest ratio, 0.6 /
            // 1.0. The far corners lie 1.0 from its line, so the result is (0, 0, 0.6, 1).
            float x_length = (float)sidelen[index_of_minRatio];
            float y_length = longestPointDistance(index_of_minRatio);
            // Even sides (0 to 1, 2 to 3) are the top and bottom edges, so their length is the
            // width. Odd sides are the left and right edges, so their length goes into the height.
            if(index_of_minRatio % 2 == 0) {
                bbox = new RectF(0.0f,
                        0.0f,
                        x_length,
                        y_length);
            } else {
                bbox = new RectF(0.0f,
                        0.0f,
                        y_length,
                        x_length);
            }
        }
        return bbox;
    }

    private float longestPointDistance(int index)
    {
        /* Find the larger distance of the two remaining points from the line
           through the points at index and index + 1
         */
        float x1 = this.points[index].x;
        float y1 = this.points[index].y;
        float x2 = this.points[((index + 1) % 4)].x;
        float y2 = this.points[((index + 1) % 4)].y;
        double max_distance = 0;

        int[] indexIncrs = {2, 3};
        for(int indexIncr : indexIncrs) {
            // Offsets 2 and 3 select the two corners that are not on the side.
            int pt_index = ((index + indexIncr) % 4);
            float x0 = this.points[pt_index].x;
            float y0 = this.points[pt_index].y;
            // Standard point-to-line distance. If both ends of the side coincide, the result is
            // NaN, which never wins, so the method returns 0.
            double distance = Math.abs(
                    (y2 - y1) * x0 - (x2 - x1) * y0 + x2 * y1 - y2 * x1
            ) / Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));

            if (distance > max_distance) {
                max_distance = distance;
            }
        }
        return (float) max_distance;
    }

    /**
     * Return (one side)'s length squared.
     */
    private float sideLengthSquared(int i) {
        // Side 3 wraps around, running from corner 3 back to corner 0.
        int j = (i + 1) % 4;
        float x_diff = this.points[i].x - this.points[j].x;
        float y_diff = this.points[i].y - this.points[j].y;

        return (x_diff * x_diff + y_diff * y_diff);
    }

}
