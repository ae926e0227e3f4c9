/*
 * ORMLite entity for the city table, also filled from JSON by Gson, where the boundary key maps to
 * the polygon field. Only the name and the polygon string are exposed, and the database generates
 * the id.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.CityDaoImpl;

@DatabaseTable(tableName = "city", daoClass = CityDaoImpl.class)
public class City {

    static final String NAME_CITY_COLUMN = "name_city_column";

    public String getPolygon() {
        return polygon;
    }

    /**
     * The input needs at least 11 characters, or substring throws. Gson writes fields directly, so
     * JSON boundary values bypass this trimming.
     */
    public void setPolygon(String polygon) {
        // strips the 9-character geometry prefix and the 2 closing characters
        this.polygon = polygon.substring(9, polygon.length() - 2);
    }

    static final String POLYGON_COLUMN = "polygon_column";

    private static final String TAG = City.class.getSimpleName();

    public City() { }


    @DatabaseField(generatedId = true)
    private int id;


    @DatabaseField(canBeNull = false, columnName = NAME_CITY_COLUMN)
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
}
