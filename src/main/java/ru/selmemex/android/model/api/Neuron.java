/*
 * Gson data holder for a downloadable neuron file: an id, a download URL read from the JSON url
 * key, and the updated_at time. It carries no database annotations.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Neuron {

    public Neuron() { }

    public Neuron(int id, String url, Date updatedAt) {
        this.id = id;
        this.url = url;
        this.updatedAt = updatedAt;
    }

    private int id;

    private String url;

    @SerializedName("updated_at")
    private Date updatedAt;

    public int getId() {
        return id;
    }

    /**
     * The JSON key is still url; only the getter name differs.
     */
    public String getDownloadUrl() {
        return url;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
