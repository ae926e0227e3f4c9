package unnamed;

/**
 * Listener with two onEvent overloads, one for location fixes and one for location updates. Both
 * event types are GeoPoints holding a latitude, a longitude and a time. They differ only in their
 * class, so overload resolution picks the handler at the call site.
 */
public interface LocationEventListener {

    void onEvent(LocationFix event);

    void onEvent(LocationUpdate event);

    public static class GeoPoint {
        private double latitude;
        private double longitude;
        /**
         * Stored exactly as given. The unit is whatever the caller supplies.
         */
        private long time;

        public GeoPoint(double latitude, double longitude, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getTime() {
            return time;
        }
    }

    public static class LocationUpdate extends GeoPoint {
        public LocationUpdate(double latitude, double longitude, long time) {
            super(latitude, longitude, time);
        }
    }

    public static class LocationFix extends GeoPoint {
        public LocationFix(double latitude, double longitude, long time) {
            super(latitude, longitude, time);
        }
    }

}
