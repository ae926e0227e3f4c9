/*
 * Computes great-circle distance between coordinates with the haversine formula on a sphere of
 * mean radius 6371 km, returning metres. It also converts a distance in metres into latitude and
 * longitude degree offsets at a given latitude.
 */
package unnamed;

import android.location.Location;

public class DistanceUtils
{
    private static final double EARTH_RADIUS_KM = 6371;

    public static float haversineMeters(double lat1, double lon1, double lat2, double lon2)
    {
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2)
                   * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = EARTH_RADIUS_KM * c;

        // The cast applies to distance before the multiplication, so the kilometre value is scaled
        // to metres in float precision.
        return (float) distance * 1000;
    }

    public static float distanceBetween(final Location a, final Location b)
    {
        return haversineMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    public static DegreeOffset offsetCoordinates(final double startLat, final double startLng, final double offset)
    {
        final double offsetKm = offset / 1000;
        // A degree of longitude shortens with cos(latitude). Example: 1000 m gives about 0.008993
        // degrees of latitude, and at latitude 60 twice that, about 0.017986 degrees, of
        // longitude.
        final double lonRadians = offsetKm / (Math.cos(startLat * Math.PI / 180) * EARTH_RADIUS_KM);
        final double newLat = offsetKm / EARTH_RADIUS_KM * 180 / Math.PI;
        final double newLon = lonRadians * 180 / Math.PI;

        return new DegreeOffset(newLat, newLon);
    }

    /**
     * Holds degree deltas, not an absolute position.
     */
    public static class DegreeOffset
    {
        double latDegrees;
        double lonDegrees;

        public DegreeOffset(final double latDegrees, final double lonDegrees)
        {
            this.latDegrees = latDegrees;
            this.lonDegrees = lonDegrees;
        }

        public double getLatDegrees()
        {
            return latDegrees;
        }

        public double getLonDegrees()
        {
            return lonDegrees;
        }
    }
}
