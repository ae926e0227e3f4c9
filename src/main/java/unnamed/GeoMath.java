/*
 * Geodesic helpers over Point values whose X is latitude and Y is longitude, both in degrees;
 * distances are returned in metres. simplify runs a recursive line-simplification pass through
 * markSimplifiedPoints. That pass measures each interior point with crossTrackDistance against the
 * segment's chord and uses distance to decide whether a segment's end point is kept. The marks
 * live in one boolean array shared down the recursion. Both distance functions add the same 5000 m
 * offset to the radii they use.
 */
package unnamed;

public class GeoMath {

    /**
     * Mean Radius.
     */
    private static final double MEAN_RADIUS = 6.371030e6;

    /**
     * Equatorial Radius, a
     */
    private static final double EQUATORIAL_RADIUS = 6.378137e6;

    private static final double EQUATOR_RADIUS_SQUARED = EQUATORIAL_RADIUS * EQUATORIAL_RADIUS;

    /**
     * Polar Radius, b
     */
    private static final double POLAR_RADIUS = 6.3567523142e6;

    private static final double POLAR_RADIUS_SQUARED = 4.0408299984087055e13;

    /**
     * This offset is added in metres to every radius used for scaling, so results come out
     * slightly larger than they would with the bare radii.
     */
    private static final double DENOMINATOR_OFFSET = 5000;

    /**
     * Ramer-Douglas-Peucker simplification of the points between first and last (inclusive).
     */
    public static Point[] simplify(Point[] pointList, int first, int last, double tolerance) {
        // The array is sized to the whole input, so the recursion can mark points by their
        // original index. Indices outside first..last stay false and are never copied.
        boolean[] pointIndexsToKeep = new boolean[pointList.length];
        try {
            // An exception from marking is swallowed, and the points marked before it are still
            // returned.
            markSimplifiedPoints(pointList, first, last, tolerance, pointIndexsToKeep);
        } catch (Exception e) {
            ;
        }

        int count = 0;
        int pointIndex = 0;
        // Counting first and then copying keeps the kept points in their original order. If last <
        // first, both loops are empty and an empty array is returned.
        for (int j = first; j <= last; j++)
            if (pointIndexsToKeep[j])
                count++;

        Point[] returnList = new Point[count];

        for (int k = first; k <= last; k++)
            if (pointIndexsToKeep[k])
                returnList[pointIndex++] = pointList[k];

        return returnList;
    }

    /**
     * Approximate distance between two points on the ellipsoid.
     */
    public static double distance(Point point1, Point point2) {
        double latitude1Rad = Math.toRadians(point1.getX());
        double latitude2Rad = Math.toRadians(point2.getX());
        double longitude1Rad = Math.toRadians(point1.getY());
        double longitude2Rad = Math.toRadians(point2.getY());

        // Both radii of curvature are taken at point1's latitude only, so the result is a local
        // flat-earth approximation around point1.
        double cosLatitudeFunction = Math.cos(latitude1Rad);
        double sinLatitudeFunction = Math.sin(latitude1Rad);
        double denominator = EQUATOR_RADIUS_SQUARED * cosLatitudeFunction * cosLatitudeFunction + POLAR_RADIUS_SQUARED * sinLatitudeFunction * sinLatitudeFunction;
        double denominatorSqrt = Math.sqrt(denominator);
        // At the equator the denominator is a², so the meridian factor is b²/a, about 6,335,439 m,
        // plus 5000. A one-degree latitude difference then gives about 110.66 km.
        double latitudinalDistance = (latitude1Rad - latitude2Rad) * (POLAR_RADIUS_SQUARED * EQUATOR_RADIUS_SQUARED / (denominator * denominatorSqrt) + DENOMINATOR_OFFSET);
        // The east-west term uses a²/√denominator (which is a at the equator) plus 5000, scaled by
        // cos(latitude), so the same longitude difference gives a shorter distance toward the
        // poles.
        double longitudinalDistance = (longitude1Rad - longitude2Rad) * (EQUATOR_RADIUS_SQUARED / denominatorSqrt + DENOMINATOR_OFFSET) * cosLatitudeFunction;
        return Math.sqrt(latitudinalDistance * latitudinalDistance + longitudinalDistance * longitudinalDistance);
    }

    /**
     * Cross Track Distance of p from the great circle through start and end.
     */
    public static double crossTrackDistance(Point p, Point start, Point end) {

        double startXDecimal = Math.toRadians(start.getX());
        double startYDecimal = Math.toRadians(start.getY());

        double endXDecimal = Math.toRadians(end.getX());
        double endYDecimal = Math.toRadians(end.getY());

        double pointXDecimal = Math.toRadians(p.getX());
        double pointYDecimal = Math.toRadians(p.getY());

        double sinStartX = Math.sin(startXDecimal);
        double cosStartX = Math.cos(startXDecimal);

        double sinStartY = Math.sin(startYDecimal);
        double cosStartY = Math.cos(startYDecimal);

        double sinEndX = Math.sin(endXDecimal);
        double cosEndX = Math.cos(endXDecimal);

        double sinEndY = Math.sin(endYDecimal);
        double cosEndY = Math.cos(endYDecimal);


        double sinPointX = Math.sin(pointXDecimal);
        double cosPointX = Math.cos(pointXDecimal);

        double sinPointY = Math.sin(pointYDecimal);
        double cosPointY = Math.cos(pointYDecimal);
        // d is the cosine of the central angle from start to end; the bracketed sum expands
        // cos(startLon − endLon).
        double d = sinStartX * sinEndX + cosStartX * cosEndX * (cosStartY * cosEndY + sinStartY * sinEndY);
        double dP2 = d * d;

        // When d² is within 1e-8 of 1, start and end are the same or opposite points and fix no
        // single great circle, so the method returns p's distance from start along the sphere
        // instead.
        if ((1 - dP2) < 1E-8) {
            double std = sinStartX * sinPointX + cosStartX * cosPointX * (cosStartY * cosPointY + sinStartY * sinPointY);
            return Math.acos(std) * (MEAN_RADIUS + DENOMINATOR_OFFSET);
        } else {
            double cosEndX_cosPointX = cosEndX * cosPointX;
            double cosEndX_sinPointX = cosEndX * sinPointX;
            double sinEndX_cosPointX = sinEndX * cosPointX;
            // The absolute triple product of p with the start and end unit vectors, divided by the
            // sine of their central angle, is the sine of p's angular distance from the
            // great-circle plane. asin turns that into an angle, and the radius turns the angle
            // into metres.
            double a = Math.abs(sinStartX * (cosEndX_cosPointX * cosEndY * sinPointY
                    - cosEndX_cosPointX * sinEndY * cosPointY)
                    + cosStartY * cosStartX * (sinEndY * cosEndX_sinPointX - sinPointY * sinEndX_cosPointX)
                    + cosStartX * sinStartY * (sinEndX_cosPointX * cosPointY - cosEndX_sinPointX * cosEndY));
            double denominator = Math.sqrt(1 - dP2);
            a /= denominator;
            a = Math.asin(a);
            return a * (MEAN_RADIUS + DENOMINATOR_OFFSET);

        }
    }

    private static void markSimplifiedPoints(Point[] pointVector, int startXLocation, int endXLocation,
                                             double errorLimit, boolean[] pointsToKeep) {
        int maxDistanceIndex = startXLocation;
        double maxDistance = 0;

        if (endXLocation < startXLocation)
            return;

        if (endXLocation == startXLocation) {
            pointsToKeep[startXLocation] = true;
        } else {
            // Every non-empty range marks its own start; its end is marked by the checks below or
            // by the caller.
            pointsToKeep[startXLocation] = true;

            // Find the point with the maximum cross track distance
            Point startPoint = pointVector[startXLocation];
            Point endPoint = pointVector[endXLocation];
            // Only interior points are measured. If there are none, maxDistance stays 0 and the
            // else branch runs.
            for (int i = startXLocation + 1; i < endXLocation; i++) {
                Point currentPoint = pointVector[i];

                double crossTrackDistance = crossTrackDistance(currentPoint, startPoint, endPoint);

                if (crossTrackDistance > maxDistance) {
                    maxDistanceIndex = i;
                    maxDistance = crossTrackDistance;
                }
            }

            // The tolerance is in metres. Both halves share the split point, which is why each
            // call marks only its own start. For example, with points A, B and C, where B is 30 m
            // off the line AC, and a tolerance of 10, B is kept and the recursion continues on
            // A..B and on B..C.
            if (maxDistance > errorLimit) {
                pointsToKeep[maxDistanceIndex] = true;
                markSimplifiedPoints(pointVector, startXLocation, maxDistanceIndex, errorLimit,
                        pointsToKeep);
                markSimplifiedPoints(pointVector, maxDistanceIndex, endXLocation, errorLimit,
                        pointsToKeep);
            } else {
                // When no interior point is off by more than the limit, the end is kept only if it
                // lies farther than the limit from the start, so an end within tolerance of the
                // segment start is dropped.
                if (distance(startPoint, endPoint) > errorLimit)
                    pointsToKeep[endXLocation] = true;
            }
        }
    }
}
