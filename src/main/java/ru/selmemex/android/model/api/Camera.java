/*
 * Maps one camera record both ways: Gson fills it from the server's JSON and ORMLite stores it as
 * a row of the "camera" table, with CameraDaoImpl as the table's DAO.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.CameraDaoImpl;

/**
 * A speed camera from the server's speedcams list. The engine reads its fields: a plain camera
 * warns by distance, an average-speed camera ("avg_speed_camera") by the average speed.
 */
@DatabaseTable(tableName = "camera", daoClass = CameraDaoImpl.class)
public class Camera {
    /**
     * The server's id is the primary key, so each camera keeps one row per server id.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private String type;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private int direction;

    /**
     * Gson reads the JSON key speed_limit and ORMLite writes the column speed_limit; the other
     * fields use their own names for both.
     */
    @SerializedName("speed_limit")
    @DatabaseField(columnName = "speed_limit")
    private int speedLimit;

    /**
     * Gson and ORMLite need a no-argument constructor to build an instance before they set its
     * fields.
     */
    public Camera() { }
}
