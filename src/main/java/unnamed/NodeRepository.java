/*
 * Loads traffic-sign and intersection nodes that fall inside a latitude/longitude box around a
 * point. The radius is turned into degree offsets, and the box bounds are built into a raw query
 * on the nodes table. Each cursor row becomes a Node, and the times for the query and loading
 * steps are logged.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TimingLogger;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ru.selmemex.android.model.object.Node;

public class NodeRepository {
    private static final String TAG = "NodeDao";
    private SQLiteDatabase database;

    @Inject
    public NodeRepository(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The argument order is longitude, then latitude, the reverse of the offsetCoordinates call
     * below.
     */
    public List<Node> findNodesNear(double longitude, double latitude, long radiusMeters) {
        TimingLogger timing = new TimingLogger(TAG, "NodeDao.getNodes");
        DistanceUtils.DegreeOffset offset = DistanceUtils.offsetCoordinates(latitude, longitude, radiusMeters);

        // The box reaches the returned offset on each side of the point for each axis. For
        // example, offsets of 0.01 and 0.02 around lat 55.0, lon 37.0 give lat 54.99 to 55.01 and
        // lon 36.98 to 37.02.
        double nodeLatFrom = latitude - offset.getLatDegrees(),
                nodeLatTo = latitude + offset.getLatDegrees(),
                nodeLonFrom = longitude - offset.getLonDegrees(),
                nodeLonTo = longitude + offset.getLonDegrees();

        String query = "SELECT " + Node.selectFields() + " FROM " + NodeDatabaseHelper.TABLE_NAME + " WHERE " +
                "type IN ('traffic_sign', 'intersection') AND " +
                "lat BETWEEN " + nodeLatFrom + " AND " + nodeLatTo + " AND " + "lon BETWEEN " + nodeLonFrom + " AND " + nodeLonTo;
        List<Node> nodes = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        timing.addSplit("query DB");
        try {
            // moveToFirst is false for an empty result, which gives an empty list. The finally
            // block closes the cursor even if building a Node throws.
            if (cursor.moveToFirst()) {
                do {
                    nodes.add(Node.buildFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        timing.addSplit("load nodes");
        // TimingLogger writes only when verbose logging is enabled for the tag.
        timing.dumpToLog();

        return nodes;
    }
}
