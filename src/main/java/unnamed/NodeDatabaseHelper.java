/*
 * Creates the nodes table and its lat/lon and type indexes when the database is first made. On any
 * version change it drops and rebuilds the table, so every stored node is discarded. The index
 * statements are public static methods, so code holding the database can drop the indexes and
 * recreate them apart from onCreate.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Plain SQLite helper for the "nodes" table in database "selmemex", separate from the ORM database.
 */
public class NodeDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "nodes";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SERVER_ID = "server_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_IS_CONFIRMED = "is_confirmed";

    /**
     * Quoted because INDEX is an SQL keyword; raw SQL that names this column needs the quoted form
     * too.
     */
    public static final String COLUMN_INDEX = "\"index\"";
    public static final String COLUMN_VALUE = "value";

    /**
     * Raising this makes existing installs run onUpgrade, which empties the table.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "selmemex";
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_SERVER_ID + " INTEGER, " +
                    COLUMN_IS_CONFIRMED + " BOOLEAN, " +
                    COLUMN_TYPE + " TEXT, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_LAT + " REAL, " +
                    COLUMN_LON + " REAL, " +
                    COLUMN_DIRECTION + " INTEGER, " +
                    COLUMN_INDEX + " INTEGER, " +
                    COLUMN_VALUE + " TEXT)";

    /**
     * IF EXISTS makes dropIndexes harmless when the indexes are already gone.
     */
    private static final String SQL_DROP_INDEX_LAT_LON = "DROP INDEX IF EXISTS traffic_signs_index_1";
    /**
     * Composite index led by lat, which suits range filters on lat and then lon such as the
     * bounding-box query in NodeRepository.
     */
    private static final String SQL_CREATE_INDEX_LAT_LON = "CREATE INDEX IF NOT EXISTS traffic_signs_index_1 " +
            "ON " + TABLE_NAME + "(" + COLUMN_LAT + ", " + COLUMN_LON + ")";

    private static final String SQL_DROP_INDEX_TYPE = "DROP INDEX IF EXISTS traffic_signs_index_2";
    /**
     * IF NOT EXISTS lets createIndexes run again without error when the indexes already exist.
     */
    private static final String SQL_CREATE_INDEX_TYPE = "CREATE INDEX IF NOT EXISTS traffic_signs_index_2 " +
            "ON " + TABLE_NAME + "(" + COLUMN_TYPE + ")";

    public NodeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void dropIndexes(SQLiteDatabase database) {
        database.execSQL(SQL_DROP_INDEX_LAT_LON);
        database.execSQL(SQL_DROP_INDEX_TYPE);
    }

    public static void createIndexes(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_INDEX_LAT_LON);
        database.execSQL(SQL_CREATE_INDEX_TYPE);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE);
        createIndexes(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int newVersion) {
        // The version numbers are ignored, so every upgrade drops all node rows; onCreate then
        // rebuilds the empty table with its indexes.
        sqLiteDatabase.execSQL("DROP TABLE " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
