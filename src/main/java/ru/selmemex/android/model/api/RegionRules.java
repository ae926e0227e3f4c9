/*
 * ORMLite entity for the region_rule table holding per-region traffic settings keyed by regionId.
 * It stores the measurement system, city and highway speed limits, a pair of warning thresholds,
 * intersection cancellation and the side of traffic. The minimum warning threshold has no setter
 * of its own: setMaxWarningThreshold derives it as the maximum minus THRESHOLD_DELTA, floored at
 * zero, so the two always change together.
 */
package ru.selmemex.android.model.api;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.RegionRulesDaoImpl;

@DatabaseTable(tableName = "region_rule", daoClass = RegionRulesDaoImpl.class)
public class RegionRules {
    public static final String DEFAULT_MEASUREMENT_SYSTEM = "kmh";
    /**
     * Gap between the maximum warning threshold and the minimum derived from it.
     */
    private static final int THRESHOLD_DELTA = 5;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, columnName = "region_id")
    private int regionId;

    @DatabaseField(canBeNull = false, columnName = "measure_system")
    private String measureSystem;

    @DatabaseField(canBeNull = false, columnName = "city_speed_limit")
    private double citySpeedLimit;

    @DatabaseField(canBeNull = false, columnName = "highway_speed_limit")
    private double highwaySpeedLimit;

    @DatabaseField(canBeNull = false, columnName = "max_warning_threshold")
    private double maxWarningThreshold;

    @DatabaseField(canBeNull = false, columnName = "min_warning_threshold")
    private double minWarningThreshold;

    /**
     * The true default applies to objects built in code. Rows loaded by ORMLite take the stored
     * value instead.
     */
    @DatabaseField(canBeNull = false, columnName = "cancel_by_intersection")
    private boolean cancelByIntersection = true;

    @DatabaseField(canBeNull = false, columnName = "right_side_traffic")
    private boolean rightSideTraffic = true;

    public void setMeasureSystem(String measureSystem) {
        this.measureSystem = measureSystem;
    }

    public String getMeasureSystem() {
        // A null value falls back to DEFAULT_MEASUREMENT_SYSTEM, which is kept in the field.
        if (measureSystem == null) {
            measureSystem = DEFAULT_MEASUREMENT_SYSTEM;
        }

        return measureSystem;
    }

    public void setCitySpeedLimit(double citySpeedLimit) {
        this.citySpeedLimit = citySpeedLimit;
    }

    public double getCitySpeedLimit() {
        return citySpeedLimit;
    }

    public void setHighwaySpeedLimit(double highwaySpeedLimit) {
        this.highwaySpeedLimit = highwaySpeedLimit;
    }

    public double getHighwaySpeedLimit() {
        return highwaySpeedLimit;
    }

    /**
     * A threshold of 20 gives a minimum of 15. A threshold of 3 gives 0, because 3 - 5 is
     * negative. A threshold of 5 also gives 0, through the else branch.
     */
    public void setMaxWarningThreshold(double threshold) {
        maxWarningThreshold = threshold;
        minWarningThreshold = maxWarningThreshold;
        if (minWarningThreshold - THRESHOLD_DELTA < 0) {
            minWarningThreshold = 0;
        } else {
            minWarningThreshold -= THRESHOLD_DELTA;
        }
    }

    public double getMaxWarningThreshold() {
        return maxWarningThreshold;
    }

    /**
     * Only setMaxWarningThreshold or a loaded row sets this value.
     */
    public double getMinWarningThreshold() {
        return minWarningThreshold;
    }

    public void setCancelByIntersection(boolean cancel) {
        cancelByIntersection = cancel;
    }

    public boolean isCancelByIntersection() {
        return cancelByIntersection;
    }

    public void setRightSideTraffic(boolean sideOfTraffic) {
        rightSideTraffic = sideOfTraffic;
    }

    public boolean isRightSideTraffic() {
        return rightSideTraffic;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }
}
