/*
 * ORMLite entity for the region table, filled from JSON with boundary mapped to polygon, holding a
 * name, a boundary polygon and traffic rules. Several values are stored in simpler column types
 * and converted in the accessors. Behaviour is kept as an int code, and the speed restriction as
 * an int where zero or less means none. Directions are kept as the bracketed text Arrays.toString
 * produces, and getDirections parses that text back, so an int array round-trips through
 * setDirections and getDirections.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

import unnamed.RegionDaoImpl;

@DatabaseTable(tableName = "region", daoClass = RegionDaoImpl.class)
public class Region {

    public Region() { }

    static final String BEHAVIOUR_COLUMN = "behaviour";
    static final String DIRECTIONS_COLUMN = "directions";
    static final String SPEED_RESTRICTION_COLUMN = "speed_restriction";
    static final String IGNORE_PEDESTRIAN_SIGN_COLUMN = "ignore_pedestrian_sign";
    static final String IGNORE_GIVE_WAY_SIGN_COLUMN = "ignore_give_way_sign";

    public String getPolygon() {
        return polygon;
    }

    /**
     * The input needs at least 11 characters, or substring throws. Gson writes the field directly,
     * so JSON boundary values are stored untrimmed.
     */
    public void setPolygon(String polygon) {
        // strips the 9-character geometry prefix and the 2 closing characters
        this.polygon = polygon.substring(9, polygon.length() - 2);
    }

    static final String POLYGON_COLUMN = "polygon";

    private static final String TAG = Region.class.getSimpleName();

    static final String NAME_REGION_COLUMN = "name";

    public static enum Behaviour {
        UNKNOWN,
        EXTENDS,
        REDUCES
    }

    /**
     * Wraps a limit value. getSpeedRestriction builds one only for stored values above zero.
     */
    public static class SpeedRestriction {
        public SpeedRestriction(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }

    @DatabaseField(generatedId = true)
    private int id;


    @DatabaseField(canBeNull = false, columnName = NAME_REGION_COLUMN)
    private String name;

    @SerializedName("boundary")
    @DatabaseField(canBeNull = false, columnName = POLYGON_COLUMN)
    private String polygon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @DatabaseField(canBeNull = false, columnName = BEHAVIOUR_COLUMN)
    private int behaviour;

    /**
     * Stored codes are 0 UNKNOWN, 1 EXTENDS and 2 REDUCES. Any other number also reads as UNKNOWN.
     */
    public Behaviour getBehaviour() {
        switch (behaviour) {
            case 1:
                return Behaviour.EXTENDS;
            case 2:
                return Behaviour.REDUCES;
            default:
                return Behaviour.UNKNOWN;
        }
    }

    /**
     * A null argument throws NullPointerException at the switch, and the stored code is left
     * unchanged.
     */
    public void setBehaviour(Behaviour behaviour) {
        switch (behaviour) {
            case UNKNOWN:
                this.behaviour = 0;
                break;
            case EXTENDS:
                this.behaviour = 1;
                break;
            case REDUCES:
                this.behaviour = 2;
                break;
        }
    }

    @DatabaseField(canBeNull = false, columnName = IGNORE_PEDESTRIAN_SIGN_COLUMN)
    private boolean ignorePedestrianSign;

    public boolean isIgnorePedestrianSign() {
        return ignorePedestrianSign;
    }

    public void setIgnorePedestrianSign(boolean ignorePedestrianSign) {
        this.ignorePedestrianSign = ignorePedestrianSign;
    }

    @DatabaseField(canBeNull = false, columnName = IGNORE_GIVE_WAY_SIGN_COLUMN)
    private boolean ignoreGiveWaySign;

    public boolean isIgnoreGiveWaySign() {
        return ignoreGiveWaySign;
    }

    public void setIgnoreGiveWaySign(boolean ignoreGiveWaySign) {
        this.ignoreGiveWaySign = ignoreGiveWaySign;
    }

    @DatabaseField(canBeNull = false, columnName = SPEED_RESTRICTION_COLUMN)
    private int speedRestriction;

    public SpeedRestriction getSpeedRestriction() {
        // A stored 0 or a negative value returns null. A stored 60 comes back as a new
        // SpeedRestriction(60) on each call.
        return speedRestriction > 0 ? new SpeedRestriction(speedRestriction) : null;
    }

    public void setSpeedRestriction(SpeedRestriction restriction) {
        // Passing null throws. Storing a SpeedRestriction(0) makes getSpeedRestriction report no
        // restriction.
        this.speedRestriction = restriction.getValue();
    }

    @DatabaseField(canBeNull = false, columnName = DIRECTIONS_COLUMN)
    private String directions;

    public void setDirections(int[] directions) {
        // new int[]{1, 3} is saved as "[1, 3]", and an empty array is saved as "[]".
        this.directions = Arrays.toString(directions);
    }

    public int[] getDirections() {
        return toIntArray(directions);
    }

    private static int[] toIntArray(String parameters) {
        // Brackets and all whitespace are removed, so "[1, 3]" becomes "1,3" and splits into 1 and
        // 3. "[]" becomes empty and takes the else branch. A null string throws
        // NullPointerException.
        String stripBrackets = parameters.replaceAll("\\[|\\]|\\s", "");

        if (! stripBrackets.equals("")) {
            String[] stringList = stripBrackets.split("\\,");

            int len = stringList.length;

            int[] results = new int[len];

            for (int i = 0; i < len; i ++) {
                // A piece that is not a whole number throws NumberFormatException.
                results[i] = Integer.parseInt(stringList[i]);
            }

            return results;
        } else {
            return new int[0];
        }
    }

}
