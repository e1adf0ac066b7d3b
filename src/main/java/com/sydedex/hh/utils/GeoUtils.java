package com.sydedex.hh.utils;

import android.graphics.PointF;
import android.util.Log;

/**
 * Utilities to manipulate geometric structures like points and polygons.
 */
public class GeoUtils {

    public static final String TAG = "GeoUtils";

    /**
     * Checks if two line segments intersect.
     * @param p0x First point coordinate on the line.
     * @param p1x Second point coordinate on the line.
     * @param p2x First point coordinate of the line which needs to be tested.
     * @param p3x Second point coordinate of the line which needs to be tested.
     */
    public static boolean intersects(float p0x, float p0y, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
        return linesIntersect(p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y);
    }

    /**
     * Check if a polygon is proper (aka simple), which means that no point is copied, and no edge intersect.
     * @param corners Corner points of the polygon.
     */
    public static boolean isProperPolygon(PointF[] corners) {

        // A polygon needs at least three corners.
        if (corners == null || corners.length < 3) {
            Log.wtf(TAG, "Invalid number of polygon corners!");
            return false;
        }

        // Both bounds stop before the last point, so a duplicate involving the last corner isn't
        // caught here. The edge check below still rejects it as overlapping collinear edges.
        for (int i = 0; i < corners.length - 1; i++) {
            for (int j = 0; j < corners.length - 1; j++) {
                if (i == j)
                    continue;
                if (corners[i].x == corners[j].x && corners[i].y == corners[j].y) {
                    // Only x fits the single %f, so y is dropped from the message.
                    Log.d(TAG, String.format("Point %f was given twice.", corners[i].x, corners[i].y));
                    return false;
                }
            }
        }

        Edge [] lines = new Edge[corners.length];
        for (int i = 0; i < corners.length - 1; i++) {
            lines[i] = new Edge(corners[i], corners[i + 1]);
        }

        // link up first and last point
        lines[corners.length - 1] = new Edge(corners[corners.length - 1], corners[0]);

        // now check all lines if intersect with any of them, except the neighbors
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines.length; j++) {
                if (i == j)
                    continue;

                // Adding length before the second modulo keeps the index non-negative. For j = 0
                // with 4 edges, the previous edge is 3.
                if (i == (((j - 1) % lines.length) + lines.length) % lines.length)
                    continue;

                // Neighbouring edges always share a corner and would count as intersecting, so
                // they are skipped.
                if (i == (((j + 1) % lines.length) + lines.length) % lines.length)
                    continue;

                Edge first = lines[i], second = lines[j];
                if (linesIntersect(first.startPoint, first.endPoint, second.startPoint, second.endPoint)) {
                    Log.d(TAG, String.format("Lines intersect: [(%f, %f) - (%f, %f)] , [(%f, %f) - (%f, %f)]",
                            first.startPoint.x, first.startPoint.y, first.endPoint.x, first.endPoint.y,
                            second.startPoint.x, second.startPoint.y, second.endPoint.x, second.endPoint.y));
                    return false;
                }
            }
        }

        // passed checks
        return true;
    }

    /**
     * Check if two polygon lines intersect, used internally for {@link GeoUtils#isProperPolygon(PointF[])}.
     */
    private static boolean linesIntersect(PointF p0, PointF p1, PointF p2, PointF p3) {
        return linesIntersect(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
    }

    /**
     * @param p0x First point coordinate on the line.
     * @param p1x Second point coordinate on the line.
     * @param p2x First point coordinate of the line which needs to be tested.
     * @param p3x Second point coordinate of the line which needs to be tested.
     * @return If the two lines indicated by the points intersect.
     */
    private static boolean linesIntersect(double p0x, double p0y, double p1x, double p1y, double p2x, double p2y, double p3x, double p3y) {
        // Segments intersect when each one's endpoints lie on opposite sides of, or touch, the
        // other line. A product of 0 counts touching and collinear overlap as intersecting.
        return ((relativeCCW(p0x, p0y, p1x, p1y, p2x, p2y) *
                relativeCCW(p0x, p0y, p1x, p1y, p3x, p3y) <= 0)
                && (relativeCCW(p2x, p2y, p3x, p3y, p0x, p0y) *
                relativeCCW(p2x, p2y, p3x, p3y, p1x, p1y) <= 0));
    }

    /**
     * Checks whether two points have the same coordinates.
     */
    private static boolean pointsEqual(PointF p0, PointF p1) {
        return p0.x == p1.x && p0.y == p1.y;
    }


    /**
     * Returns -1, 0 or 1 depending on which side of the line from point 0 to point 1 the point 2 lies;
     * 0 means the point lies on the segment itself.
     */
    private static int relativeCCW(double p0x, double p0y, double p1x, double p1y, double p2x, double p2y) {
        p1x -= p0x;
        p1y -= p0y;
        p2x -= p0x;
        p2y -= p0y;
        // This is the cross product of the shifted vectors; its sign gives the side.
        double ccw = p2x * p1y - p2y * p1x;
        if (ccw == 0.0) {
            // The point is collinear with the line.
            ccw = p2x * p1x + p2y * p1y;
            if (ccw > 0.0) {
                // The point may be beyond P1.
                p2x -= p1x;
                p2y -= p1y;
                // A negative value means the point lies between P0 and P1, so it is reported as 0.
                ccw = p2x * p1x + p2y * p1y;
                if (ccw < 0.0) {
                    // Collinear point
                    ccw = 0.0;
                }
            }
        }
        return (ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0);
    }

    /**
     * Internally used for the polygon line intersect check.
     */
    private static class Edge {
        PointF startPoint, endPoint;

        Edge(PointF start, PointF end) {
            this.startPoint = start;
            this.endPoint = end;
        }
    }
}
