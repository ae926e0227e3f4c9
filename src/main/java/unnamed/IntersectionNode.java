/*
 * Persists intersection nodes as rows of type 'intersection' in the nodes table, reusing one
 * compiled insert statement, and caches their count in a static field.
 */
package unnamed;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.selmemex.android.model.object.Node;

public class IntersectionNode extends Node
{
    private static Integer intersectionCount = null;
    private static SQLiteStatement insertStatement;
    private static final String INSERT_INTERSECTION_SQL = "INSERT INTO nodes (type, lon, lat) VALUES('intersection', ?, ?)";

    public static synchronized int countIntersections(final SQLiteDatabase db)
    {
        // The count is queried again only while unset or zero; save() and deleteAll() leave the
        // cached value unchanged.
        if (intersectionCount == null || intersectionCount == 0)
        {
            intersectionCount = countObjects(db, "intersection");
        }

        return intersectionCount;
    }

    public static void deleteAll(final SQLiteDatabase db)
    {
        db.execSQL("DELETE FROM nodes WHERE type = 'intersection'");
    }

    public static SQLiteStatement getInsertStatement(final SQLiteDatabase db)
    {
        // Compiled once against the first database passed in; later calls return that statement
        // whatever database they receive.
        if (insertStatement == null)
        {
            insertStatement = db.compileStatement(INSERT_INTERSECTION_SQL);
        }

        return insertStatement;
    }

    public void save(SQLiteDatabase db)
    {
        SQLiteStatement statement = getInsertStatement(db);

        // Bind indexes follow the (lon, lat) column order of the insert SQL.
        statement.bindDouble(1, getLon());
        statement.bindDouble(2, getLat());

        try
        {
            statement.executeInsert();
        }
        catch (final SQLiteConstraintException e)
        {
            // A constraint failure is logged and not rethrown, so the caller sees no error for a
            // row that was not inserted.
            Logger.getInstance().error("selmemex", "Error saving intersection to the database");

            e.printStackTrace();
        }
    }
}
