/*
 * Models a map point such as a traffic sign or an intersection, kept as a row of the SQLite nodes
 * table and exchanged with a server through its Gson-annotated fields. Static helpers load, count
 * and delete rows, and buildFromCursor turns a row into a Node or an IntersectionNode. Instances
 * insert themselves through cached compiled statements, record their server id, and delete
 * themselves together with any linked recognition. A static listener list is told when the node
 * count changes. buildFromCursor's cursor indexes depend on the column order returned by
 * selectFields, so the two must change together.
 */
package ru.selmemex.android.model.object;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.model.api.Recognition;

import unnamed.IntersectionNode;
import unnamed.Logger;
import unnamed.NodeCountListener;
import unnamed.RecognitionDaoImpl;
import unnamed.StorageHelper;

public class Node
{
	protected long id;
	@Expose
	@SerializedName("node_type")
	protected String nodeType;
	@Expose
	@SerializedName("meta_sign_slug")
	protected String metaSignSlug;
	@Expose
	protected double lat;
	@Expose
	protected double lon;
	@Expose
	protected int direction;
	protected boolean isConfirmed;
	@Expose
	@SerializedName("server_id")
	protected long serverId;
	protected float accuracy;
	@Expose
	@SerializedName("device_id")
	protected String deviceId;
	/**
	 * Shared by all nodes; it is accessed through the synchronized static methods below, which
	 * lock on the Node class.
	 */
	private static List<NodeCountListener> nodeCountListeners = new ArrayList<NodeCountListener>();
	@Expose
	protected int index;
	@Expose
	protected String value;

	/**
	 * Collects traffic-sign rows that have no server id yet and loads each one by id through
	 * loadWithId; an empty table yields an empty list.
	 */
	public static List<Node> getUnsaved(SQLiteDatabase db)
	{
		List<Node> nodes = new ArrayList<Node>();
		Cursor cursor = db.rawQuery(String.format("SELECT id FROM %s WHERE type = 'traffic_sign' AND server_id IS NULL", "nodes"), null);

		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					Node node = Node.loadWithId(db, (int) cursor.getLong(0));
					nodes.add(node);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return nodes;
	}

	/**
	 * Expects a cursor positioned on a row read with selectFields: 0 id, 1 type, 2 name (held as
	 * the meta sign slug), 3 lat, 4 lon, 5 direction, 6 server_id, 7 is_confirmed, 8 index, 9
	 * value. Only the type "intersection" yields an IntersectionNode; every other type becomes a
	 * plain Node.
	 */
	public static Node buildFromCursor(Cursor cursor)
	{
		Node node;
		if ("traffic_sign".equals(cursor.getString(1)))
		{
			node = new Node();
		}
		else if ("intersection".equals(cursor.getString(1)))
		{
			node = new IntersectionNode();
		}
		else
		{
			// all other types
			node = new Node();
		}
		node.id = cursor.getLong(0);
		node.setNodeType(cursor.getString(1));
		node.setMetaSignSlug(cursor.getString(2));
		node.setLat(cursor.getDouble(3));
		node.setLon(cursor.getDouble(4));
		node.setDirection(cursor.getInt(5));
		node.setServerId(cursor.getLong(6));
		node.setIsConfirmed(cursor.getInt(7) != 0);
		// The table has no device id column, so every loaded node gets an empty string.
		node.setDeviceId("");
		node.setIndex(cursor.getInt(8));
		node.setValue(cursor.getString(9));
		return node;
	}

	@Nullable
	public static Node loadWithId(SQLiteDatabase db, int nodeId)
	{
		String sql = "SELECT " + selectFields() + " FROM nodes WHERE id = " + nodeId;
		Cursor nodeCursor = db.rawQuery(sql, null);
		try
		{
			if (nodeCursor.moveToFirst())
			{
				return buildFromCursor(nodeCursor);
			}
		}
		finally
		{
			nodeCursor.close();
		}
		return null;
	}

	public static synchronized void registerNodeCountListener(NodeCountListener listener)
	{
		nodeCountListeners.add(listener);
	}

	public static synchronized void unregisterNodeCountListener(NodeCountListener listener)
	{
		nodeCountListeners.remove(listener);
	}

	/**
	 * Runs each listener on the caller's thread while holding the class lock, so registration from
	 * other threads waits until every listener has run.
	 */
	public static synchronized void triggerNodeCountListeners()
	{
		for (NodeCountListener listener : nodeCountListeners)
		{
			listener.onNodeCountChanged();
		}
	}

	public static int countObjects(SQLiteDatabase db, String type)
	{
		Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM nodes WHERE type = ?", new String[]{String.valueOf(type)});
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

	/**
	 * Intersection rows are kept; every other type, including signs not yet sent, is removed.
	 */
	public static void deleteAllNodes(SQLiteDatabase db)
	{
		db.execSQL("DELETE FROM nodes WHERE type != 'intersection'");
	}

	private static final String PREPARED_NODE_INSERT_STATEMENT_WITH_SERVER_ID = "INSERT INTO nodes (server_id, type, name, direction, lat, lon, is_confirmed, \"index\", value) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";
	private static final String PREPARED_NODE_INSERT_STATEMENT_WITHOUT_SERVER_ID = "INSERT INTO nodes (type, name, direction, lat, lon, is_confirmed, \"index\", value) VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
	private static SQLiteStatement _preparedNodeInsertStatementWithServerId;
	private static SQLiteStatement _preparedNodeInsertStatementWithoutServerId;

	/**
	 * Both statements are compiled together on the first call, using the database passed at that
	 * time, and are reused by all later calls; hasServerId only picks which one is returned.
	 */
	public static SQLiteStatement getPreparedNodeInsertStatement(SQLiteDatabase db, boolean hasServerId)
	{
		if (_preparedNodeInsertStatementWithoutServerId == null)
		{
			_preparedNodeInsertStatementWithServerId = db.compileStatement(PREPARED_NODE_INSERT_STATEMENT_WITH_SERVER_ID);
			_preparedNodeInsertStatementWithoutServerId = db.compileStatement(PREPARED_NODE_INSERT_STATEMENT_WITHOUT_SERVER_ID);
		}
		return hasServerId ? _preparedNodeInsertStatementWithServerId : _preparedNodeInsertStatementWithoutServerId;
	}

	public void insertIntoDatabase(SQLiteDatabase db, boolean triggerListeners)
	{
		boolean hasServerId = serverId != 0;
		SQLiteStatement nodeInsertStatement = Node.getPreparedNodeInsertStatement(db, hasServerId);
		// Parameter positions shift by one when server_id leads the column list. With a server id,
		// type binds at 2 and value at 9; without one, type binds at 1 and value at 8. A serverId
		// of 0 counts as no server id.
		int offset = hasServerId ? 2 : 1;
		if (hasServerId)
		{
			nodeInsertStatement.bindLong(1, serverId);
		}
		nodeInsertStatement.bindString(offset++, nodeType);
		nodeInsertStatement.bindString(offset++, metaSignSlug);
		nodeInsertStatement.bindLong(offset++, direction);
		nodeInsertStatement.bindDouble(offset++, lat);
		nodeInsertStatement.bindDouble(offset++, lon);
		nodeInsertStatement.bindLong(offset++, isConfirmed ? 1 : 0);
		nodeInsertStatement.bindLong(offset++, index);
		nodeInsertStatement.bindString(offset++, value);
		try
		{
			// The new row id replaces id, and listeners fire only after a successful insert; a
			// constraint failure is logged and leaves id unchanged.
			id = nodeInsertStatement.executeInsert();
			if (triggerListeners)
			{
				triggerNodeCountListeners();
			}
		}
		catch (SQLiteConstraintException e)
		{
			Logger.getInstance().error("selmemex", "Error saving node to the database");
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format("Node#%d (type: %s, slug: %s, index: %d, server_id: %d)", id, nodeType, metaSignSlug, index, serverId);
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public void setNodeType(String nodeType)
	{
		this.nodeType = nodeType;
	}

	public void setServerId(long serverId)
	{
		this.serverId = serverId;
	}

	public double getLon()
	{
		return this.lon;
	}

	public double getLat()
	{
		return this.lat;
	}

	public int getDirection()
	{
		return this.direction;
	}

	public void setMetaSignSlug(String metaSignSlug)
	{
		this.metaSignSlug = metaSignSlug;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * Two nodes match when both type and slug are equal; direction and position are not compared.
	 */
	public boolean sameType(@NotNull Node node)
	{
		return this.nodeType.equals(node.getNodeType()) && this.metaSignSlug.equals(node.getMetaSignSlug());
	}

	public String getNodeType()
	{
		return this.nodeType;
	}

	public String getMetaSignSlug()
	{
		return metaSignSlug;
	}

	public long getServerId()
	{
		return serverId;
	}

	/**
	 * Sets the field first, then updates the row matching this node's local id.
	 */
	public void updateServerId(SQLiteDatabase db, long serverId)
	{
		this.serverId = serverId;
		db.execSQL("UPDATE nodes SET server_id = " + serverId + " WHERE id = " + this.id);
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Counts only traffic-sign rows.
	 */
	public static int getCount(SQLiteDatabase db)
	{
		return countObjects(db, "traffic_sign");
	}

	public void setIsConfirmed(boolean isConfirmed)
	{
		this.isConfirmed = isConfirmed;
	}

	public boolean isConfirmed()
	{
		return isConfirmed;
	}

	/**
	 * The recognition linked to this node's local id is deleted first, then the node row itself.
	 */
	public void delete(SQLiteDatabase db, RecognitionDaoImpl recognitionDao, StorageHelper storageHelper)
	{
		Recognition recognition = recognitionDao.findByLocalNodeId(id);
		if (recognition != null)
		{
			recognition.delete(recognitionDao, storageHelper);
		}
		db.delete("nodes", "id = " + id, null);
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public static String selectFields()
	{
		return "id, type, name, lat, lon, direction, server_id, is_confirmed, \"index\", value";
	}
}
