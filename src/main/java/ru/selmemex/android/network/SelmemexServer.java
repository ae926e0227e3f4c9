/*
 * Declares the server's REST endpoints for Retrofit, which builds an implementation from these
 * annotations. The nested V2 interface holds the calls: GET requests that fetch map and
 * recognition data around a longitude/latitude point or for a state id, and multipart POSTs that
 * upload recognitions, negative node statistics and device records. Each method returns its result
 * directly, so a call blocks the calling thread until the response is deserialized.
 */
package ru.selmemex.android.network;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Neuron;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.model.object.Node;

/**
 * Selmemex server.
 */
public interface SelmemexServer {

    /**
     * Query parameter names shared by the V2 endpoints, so every location-based request sends the
     * same keys.
     */
    interface API {
        String STATE_ID_PARAM = "state_id";
        String LON_PARAM = "lon";
        String LAT_PARAM = "lat";
        String RADIUS_PARAM = "radius";

        /**
         * Every path here sits under /api/v2; methods with radius, lon and lat send all three as
         * query parameters.
         */
        interface V2 {
            @GET("/api/v2/nodes.json")
            Node[] getNodes(@Query(RADIUS_PARAM) long radius, @Query(LON_PARAM) double lon,
                            @Query(LAT_PARAM) double lat);

            /**
             * Uses the same radius/lon/lat query shape as getNodes but deserializes into Camera
             * objects.
             */
            @GET("/api/v2/speedcams.json")
            Camera[] getCameras(@Query(RADIUS_PARAM) long radius, @Query(LON_PARAM) double lon,
                                @Query(LAT_PARAM) double lat);

            /**
             * Needs only the state id; no location is sent, so the result depends on the state
             * alone.
             */
            @GET("/api/v2/neural_network.json")
            Neuron getNeuron(@Query(STATE_ID_PARAM) long stateId);

            @GET("/api/v2/meta_signs.json")
            MetaSign[] getMetaSigns(@Query(STATE_ID_PARAM) long stateId);

            @GET("/api/v2/cities.json")
            City[] getCities(@Query(RADIUS_PARAM) long radius, @Query(LON_PARAM) double lon,
                             @Query(LAT_PARAM) double lat);

            /**
             * The body is read as bare arrays of doubles rather than model objects, so callers
             * interpret each inner array themselves.
             */
            @GET("/api/v2/intersections.json")
            double[][] getIntersections(@Query(RADIUS_PARAM) long radius, @Query(LON_PARAM) double lon,
                                        @Query(LAT_PARAM) double lat);

            /**
             * Takes no parameters and returns a nested array of Voice entries.
             */
            @GET("/api/v2/voices.json")
            Voice[][] getVoices();

            @GET("/api/v2/special_zones.json")
            Region[] getRegions(@Query(RADIUS_PARAM) long radius, @Query(LON_PARAM) double lon,
                                @Query(LAT_PARAM) double lat);

            /**
             * Sends just the point, without a radius, and expects a single RegionRules object.
             */
            @GET("/api/v2/position.json")
            RegionRules getRegionRules(@Query(LON_PARAM) double lon, @Query(LAT_PARAM) double lat);

            /**
             * Each map entry becomes one multipart part named by its key: file entries as file
             * parts, string entries as text parts. The raw Response is returned, so callers read
             * status and body themselves.
             */
            @Multipart
            @POST("/api/v2/recognitions.json")
            Response createRecognition(@PartMap Map<String, TypedFile> typedFileParams,
                                       @PartMap Map<String, String> params);

            /**
             * The node id is substituted into the {node_id} segment of the path; the map supplies
             * the text parts.
             */
            @Multipart
            @POST("/api/v2/nodes/{node_id}/negative_stats.json")
            Response postNegativeStats(@Path("node_id") long nodeId, @PartMap Map<String, String> params);

            /**
             * Posts only string parts and hands back the unparsed Response.
             */
            @Multipart
            @POST("/api/v2/devices.json")
            Response createDevice(@PartMap Map<String, String> params);
        }
    }
}
