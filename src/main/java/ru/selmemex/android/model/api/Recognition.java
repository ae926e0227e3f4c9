/*
 * ORMLite entity for the recognitions table, one row per recognition with location, name, time,
 * direction, extra info, a chance value and optional node ids. The fields marked @Expose are the
 * ones Gson handles when it is configured to honour that annotation, so the generated id is left
 * out. Each recognition owns a photo directory named after its id under the storage helper's
 * recognized-photos directory. delete removes the row first and then that directory.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import unnamed.DirectoryHelper;
import unnamed.RecognitionDaoImpl;
import unnamed.StorageHelper;

@DatabaseTable(tableName = "recognitions", daoClass = RecognitionDaoImpl.class)
public class Recognition {

    /**
     * Matches the local_node_id field name, which ORMLite uses as the column name because none is
     * given.
     */
    public final static String FIELD_LOCAL_NODE_ID = "local_node_id";

    @DatabaseField(generatedId = true)
    private int id;

    @Expose
    @DatabaseField(canBeNull = false)
    private String lonlat;

    @Expose
    @DatabaseField(canBeNull = false)
    private String name;

    @Expose
    @DatabaseField(canBeNull = false)
    private Date recognized_at;

    @Expose
    @DatabaseField(canBeNull = true)
    private Long node_id;

    @Expose
    @DatabaseField(canBeNull = true)
    private Long local_node_id;

    @Expose
    @DatabaseField(canBeNull = false)
    private int direction;

    @Expose
    @DatabaseField(canBeNull = false)
    private String extra_info;

    @Expose
    @DatabaseField(canBeNull = false)
    private Float chance;

    public Recognition () {

    }

    public int getId() {
        return id;
    }

    public void setLonLat(String lonlat) {
        this.lonlat = lonlat;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecognizedAt(Date recognizedAt) {
        this.recognized_at = recognizedAt;
    }

    @Override
    public String toString() {
        // node_id, local_node_id and chance are boxed and may be null. Formatter prints such nulls
        // as null under %d and %f instead of throwing.
        return String.format("Recognition#%d (name: %s, lonlat: %s, recognized_at: %s, node_id: %d, local_node_id: %d, chance: %f)",
                this.id,
                this.name,
                this.lonlat,
                this.recognized_at,
                this.node_id,
                this.local_node_id,
                this.chance);
    }

    /**
     * @return path to directory which stores photos for the recognition
     */
    public String getPhotosDirectory(StorageHelper storageHelper) {
        // With a recognized-photos directory of /data/rec and id 17, this gives /data/rec/17.
        // Before the row is inserted the id is still 0, so the path would end in /0.
        return String.format("%s/%d", storageHelper.getRecognizedPhotosDir(), this.getId());
    }

    public String getLonLat() {
        return lonlat;
    }

    public String getName() {
        return name;
    }

    public Date getRecognizedAt() {
        return recognized_at;
    }

    public Long getNodeId() {
        return node_id;
    }

    public void setNodeId(Long nodeId) {
        this.node_id = nodeId;
    }

    public Long getLocalNodeId() {
        return local_node_id;
    }

    public void setLocalNodeId(Long localNodeId) {
        this.local_node_id = localNodeId;
    }

    public void delete(Dao<Recognition, Integer> recognitions, StorageHelper storageHelper) {
        try {
            // The row is deleted before the directory. If the delete fails, the SQLException is
            // rethrown unchecked and the photos stay on disk.
            recognitions.delete(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        DirectoryHelper.deleteDirectory(getPhotosDirectory(storageHelper));
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    public String getExtraInfo() {
        return extra_info;
    }

    public void setExtraInfo(String extraInfo) {
        this.extra_info = extraInfo;
    }

    /**
     * Boxed into the Float field.
     */
    public void setChance(float chance) {
        this.chance = chance;
    }

    /**
     * The Float goes through String.valueOf(Object): 0.87f gives "0.87", and an unset chance gives
     * "null".
     */
    public String getChance() {
        return String.valueOf(this.chance);
    }
}
