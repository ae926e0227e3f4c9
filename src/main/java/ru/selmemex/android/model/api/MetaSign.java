/*
 * ORMLite entity for the meta_sign table that Gson also fills from JSON, mapping meta_sign_slug,
 * image and updated_at to slug, imageUrl and updatedAt. After construction it is read-only: the
 * five-argument constructor or reflection sets the fields, and only getters are exposed.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import unnamed.MetaSignDaoImpl;

@DatabaseTable(tableName = "meta_sign", daoClass = MetaSignDaoImpl.class)
public class MetaSign {
    /**
     * This id is not generated by the database. It comes from the data, through Gson or the
     * constructor.
     */
    @DatabaseField(canBeNull = false, columnName = "id")
    private int id;

    @SerializedName("meta_sign_slug")
    @DatabaseField(canBeNull = true, columnName = "slug")
    private String slug;

    @SerializedName("image")
    @DatabaseField(canBeNull = true, columnName = "image_url")
    private String imageUrl;

    /**
     * index has no SerializedName, so Gson reads it from a JSON key named index.
     */
    @DatabaseField(canBeNull = false, columnName = "index")
    private int index;

    @SerializedName("updated_at")
    @DatabaseField(canBeNull = false, columnName = "updatedAt")
    private Date updatedAt;

    /**
     * No-argument constructor so Gson and ORMLite can create instances by reflection.
     */
    public MetaSign() {}

    public MetaSign(int id, String slug, String imageUrl, Date updatedAt, int index) {
        this.id = id;
        this.slug = slug;
        this.imageUrl = imageUrl;
        this.updatedAt = updatedAt;
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getIndex() {
        return index;
    }
}
