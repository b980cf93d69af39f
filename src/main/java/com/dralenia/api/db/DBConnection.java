/*
 * Wraps one JDBC connection and turns mapped DBObject instances into insert, update, replace,
 * delete and upsert SQL. The SQL runs either at once, statement by statement, or from a queue that
 * commit() sends in a single transaction. Table and column names come from TableMappingUtil's
 * mapping of each object's class, and BeanUtil reads and writes the field values. Each public
 * write method first sets the object's mode. It then either queues the object through addBatch
 * when batch mode is on, or passes it to commitToDB. commitToDB groups objects by table and mode
 * so that each group reuses one prepared statement. Queries made through createQuery are tracked
 * so that clear(), which close() calls, can close their statements.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.mapping.CompositeKey;
import com.dralenia.api.db.mapping.TableField;
import com.dralenia.api.db.mapping.TableMapping;
import com.dralenia.api.db.util.BeanUtil;
import com.dralenia.api.db.util.DBUtil;
import com.dralenia.api.db.util.TableMappingUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Holds the state for one connection: the schema name that prefixes every table, the flags passed
 * to DBUtil on close, the batch queue with its duplicate-key index, and the queries whose
 * statements must be closed later.
 */
public class DBConnection {
	/**
	 * Read only by the constructor to pick the schema; setOrgId afterwards does not change dbName.
	 */
	private String orgId;
	/**
	 * Like orgId, this only affects the schema choice in the five-argument constructor; setBranch
	 * does not recompute dbName.
	 */
	private boolean branch;
	/**
	 * Picks the root schema in the constructor and is passed to DBUtil.closeConnection together
	 * with readOnly.
	 */
	private boolean root;
	/**
	 * When true, commitToDB throws before touching the connection, so every mode-based write path
	 * fails.
	 */
	private boolean readOnly;
	
	// Holder of connection object
	private Connection connection;

	// for batch operation
	private ArrayList<DBObject> batchList = null;
	/**
	 * Maps a primary key string to its index in batchList, so a later object with the same key
	 * overwrites the earlier entry instead of being appended.
	 */
	private HashMap<Object, Integer> batchKeys = null;
	
	/**
	 * Schema prefix placed before every table name in generated SQL, giving the form schema.table.
	 */
	private String dbName = "";
	
	/**
	 * Every query handed out by createQuery, kept so that clear() can close its statement.
	 */
	private ArrayList<DBQuery> queryList = new ArrayList<DBQuery>();
	
	/**
	 * Text of each bound statement from the most recent commitToDB call; the helpers append to it,
	 * and commitToDB empties it at the start of each call.
	 */
	private ArrayList<String> executedStmtList = new ArrayList<String>();
	
	/**
	 * When true, the public write methods queue objects instead of executing them; it is reset by
	 * clear() and by a commit() that had something to send.
	 */
	private boolean batchMode = false;

	/**
	 * commit() logs every queued object when the queue is larger than this; a value of zero or
	 * less turns the check off.
	 */
	private int alertBatchSize = 0;
	
	/**
	 * Key passed to DBUtil.getInstance on close and to each DBQuery created here.
	 */
	private String propertyName = null;
	
	/**
	 * Uses the given schema name directly; root and readOnly stay false, so close() passes false
	 * for both.
	 */
	public DBConnection(String propertyName, String dbName) {
		this.branch = true;
		this.propertyName = propertyName;
		this.dbName = dbName;
	}
	
	/**
	 * Schema choice: root wins outright; otherwise a non-branch connection whose orgId is not
	 * blank gets the per-organization schema with orgId appended as given; anything else gets the
	 * branch schema. Example: root false, branch false, orgId "42" gives a name ending in "_42",
	 * while orgId "  " falls through to the branch schema.
	 */
	public DBConnection(String propertyName, boolean root, boolean branch, String orgId, boolean readOnly) {
		this.propertyName = propertyName;
		this.branch = branch;
		this.readOnly = readOnly;
		this.orgId = orgId;
		this.root = root;
		
		if(root) {
			dbName = "littlecloud_root_production";
		} else {
			if(!branch && orgId != null && !orgId.trim().equals("")) {
				dbName = "dralenia_organization_" + orgId;
			} else {
				dbName = "littlecloud_branch_production";
			}
		}
	}
	
	public DBConnection(String propertyName, boolean branch, String orgId, boolean readOnly) {
		// Delegates with root set to false, so only the branch and orgId rules apply.
		this(propertyName, false, branch, orgId, readOnly);
	}
	
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Must be called before createQuery or any write, because the field starts as null and every
	 * statement is prepared from it.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Hands the connection back through DBUtil using the root and readOnly flags, then releases
	 * the statements and batch state through clear().
	 */
	public void close() throws SQLException {
		DBUtil.logForDebug("[DBConnection] Call Close Connection");
		DBUtil.getInstance(propertyName).closeConnection(connection, root, readOnly);
		
		clear();
	}
	
	/**
	 * Closes each tracked query's statement and drops all batch state; createQuery and addBatch
	 * rebuild the lists lazily, so the object stays usable after this call.
	 */
	public void clear() throws SQLException {
		DBUtil.logForDebug("Clear Connection Data");
		// The null check lets clear() run twice, since the first run sets queryList to null.
		if(queryList != null) {
			for(DBQuery query : queryList) {
				query.closeStatement();
				query = null;
			}
			queryList.clear();
		}
		queryList = null;
		
		if(batchList != null) batchList.clear();
		batchList = null;
		
		if(batchKeys != null) batchKeys.clear();
		batchKeys = null;
		
		// After clearing, writes execute immediately until setBatchMode is called again.
		batchMode = false;
	}
	
	public boolean isRoot() {
		return root;
	}
	
	public boolean isBranch() {
		return branch;
	}

	public void setBranch(boolean branch) {
		this.branch = branch;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	/**
	 * Batch mode has no explicit off switch here; it ends only through clear() or a commit() with
	 * a non-empty queue.
	 */
	public void setBatchMode() {
		batchMode = true;
	}

	public int getAlertBatchSize() {
		return alertBatchSize;
	}

	public void setAlertBatchSize(int alertBatchSize) {
		this.alertBatchSize = alertBatchSize;
	}

	/**
	 * Each query shares this connection and schema and is registered so that clear() closes it;
	 * isExisted, saveOrUpdate and commitToDB all create queries this way.
	 */
	public DBQuery createQuery() {
		DBUtil.logForDebug("[DBConnection] Create Query");
		DBQuery query = new DBQuery(propertyName, getDBName(), connection);
		if (queryList == null)
			queryList = new ArrayList<DBQuery>();
		queryList.add(query);
		return query;
	}

	public void addBatch(DBObject ...object) {
		// Queues without the duplicate-key check; every public write method in this class uses
		// this path through addBatch(false, ...).
		addBatch(false, object);
	}

	/**
	 * Appends objects to the queue; only when idFieldAutoGen is true is each object's primary key
	 * string checked against batchKeys. Example with checking on: queue A(key 1), then B(key 2),
	 * then A2(key 1) and the list becomes [A2, B], because A2 takes A's slot and is not appended.
	 */
	public void addBatch(boolean idFieldAutoGen, DBObject ...object) {
		if (batchList == null)
			batchList = new ArrayList<DBObject>();
		if (batchKeys == null)
			batchKeys = new HashMap<Object, Integer>();

		String batchKey = null;
		boolean action = idFieldAutoGen;
		for (int i = 0; i < object.length; i++) {
			if (object[i] != null) {
				// Reset for each object, because the previous object may have set action to false.
				action = idFieldAutoGen;
				// no mode set yet
				if(object[i].getMode() == DBObject.NONE) {
					object[i].saveOrUpdate();
				}
				
				if(object[i].isCreate() || object[i].isCreateReplace()) {
					// If there is an auto increment field in the table, skip the duplicate key check
					try {
						TableMapping mapping = TableMappingUtil.getInstance()
								.buildTableMapping(object[i].getClass());
						// A table with an auto-increment id has no key yet for new rows, so the
						// duplicate check is skipped for them.
						if(mapping.isAutoGenIDField()) action = false;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				if(action) {
					try {
						// A null key string means the object cannot be indexed; it is appended
						// without an entry in batchKeys.
						batchKey = TableMappingUtil.getInstance().buildPrimaryKeyString(object[i]);
						if (batchKey != null) {
							if (batchKeys.get(batchKey) != null) {
								// Replace
								DBUtil.info("Duplicate entry found, replace old record with new entry: " + object[i].getClass() + "=" + batchKey);
								batchList.set(batchKeys.get(batchKey), object[i]);
								continue;
							} else {
								// The index is recorded before the append, so it equals the
								// position the object is about to take.
								batchKeys.put(batchKey, batchList.size());
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				batchList.add(object[i]);
				
			} else {
				// Null elements are skipped; the warning logs at most the first ten frames of the
				// current stack to show the caller.
				DBUtil.warning("=== Attemp to presist NULL object, ignored ===");
				StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
				int count = 0;
				for (StackTraceElement d : steArray) {
					if(count > steArray.length || count >= 10) break;
					DBUtil.warning(d.toString());
					count++;
				}
				DBUtil.warning("=== End Warning ===");
			}
			
		}
	}

	public int getBatchSize() {
		if (batchList != null)
			return batchList.size();
		else
			return 0;
	}

	/**
	 * Returns the live list, which is null before the first addBatch and after clear() or a
	 * successful commit.
	 */
	public ArrayList<DBObject> getBatchList() {
		return batchList;
	}

	/**
	 * Copies the queue into an array and runs it through commitToDB in one transaction, returning
	 * the summed executeBatch counts. An empty or null queue returns 0 and leaves batchMode
	 * unchanged. If commitToDB throws, the queue and batchMode stay as they were, because they are
	 * cleared only after success.
	 */
	public int commit() throws SQLException {
		DBObject[] objList = null;

		int ret = 0;

		if (batchList != null && batchList.size() != 0) {
			// Example: with alertBatchSize 100 and 101 queued objects, 101 class and mode lines
			// are logged between the start and end markers.
			if (alertBatchSize > 0 && batchList.size() > alertBatchSize) {
				DBUtil.warning("=== Large batch warning, batch records: "
						+ batchList.size() + " ===");
				for (DBObject obj : batchList) {
					DBUtil.warning(obj.getClass().getCanonicalName() + ":"
							+ obj.getModeName());
				}
				DBUtil.warning("=== End Large batch warning===");
			}

			objList = new DBObject[batchList.size()];
			for (int i = 0; i < batchList.size(); i++) {
				objList[i] = batchList.get(i);
			}

			DBUtil.logSQL("Batch Mode, call commit");
			ret = commitToDB(true, objList);
			batchMode = false;

		} else
			DBUtil.logSQL("Batch Mode, nothing to commit!");
		return ret;
	}

	public void cancel() {

	}

	/**
	 * A null object or a null primary key is reported as not existing; otherwise a findById on a
	 * new query decides. Each call adds a query to queryList until clear().
	 */
	public boolean isExisted(DBObject obj) throws SQLException {
		if(obj == null) return false;
		Object checkKey = TableMappingUtil.getInstance().buildPrimaryKey(obj);
		if(checkKey != null) {
			DBQuery qry = createQuery();
			if(qry.findById(obj.getClass(), checkKey) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			// If check key is null, suppose it is new
			return false;
		}
	}
	
	/**
	 * Marks every object as create, then queues it in batch mode (returning 0) or writes it at
	 * once through commitToDB.
	 */
	public int save(DBObject ...object) throws SQLException {
		for(int i=0; i<object.length; i++) object[i].create();
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	/**
	 * Same flow as save, with update mode, so the statement's WHERE clause uses the id fields.
	 */
	public int update(DBObject ...object) throws SQLException {
		for(int i=0; i<object.length; i++) object[i].update();
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}
	
	/**
	 * Same flow as save, with replace mode, which replaceObject turns into a replace-set
	 * statement.
	 */
	public int replace(DBObject ...object) throws SQLException {
		for(int i=0; i<object.length; i++) object[i].replace();
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	/**
	 * Decides create or update now, using one query for every object: a found key gives update,
	 * and a missing row or null key gives create. Because the mode is fixed here, commitToDB's
	 * save-or-update branch does not run again for these objects.
	 */
	public int saveOrUpdate(DBObject ...object) throws SQLException {
		Object checkKey = null;
		DBQuery qry = createQuery();
		
		for(int i=0; i<object.length; i++) {
			checkKey = TableMappingUtil.getInstance().buildPrimaryKey(object[i]);
			if(checkKey != null) {
				if(qry.findById(object[i].getClass(), checkKey) == null) {
					object[i].create();
				} else {
					object[i].update();
				}
			} else {
				object[i].create();
			}
		}
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	/**
	 * An object is created only when its key is non-null and no row is found; otherwise it is set
	 * to noAction, which matches no write branch in commitToDB, so no SQL is produced for it.
	 */
	public int saveIfNotExist(DBObject ...object) throws SQLException {
		Object checkKey = null;
		DBQuery qry = createQuery();
		
		for(int i=0; i<object.length; i++) {
			checkKey = TableMappingUtil.getInstance().buildPrimaryKey(object[i]);
			if(checkKey != null) {
				if(qry.findById(object[i].getClass(), checkKey) == null) {
					object[i].create();
				} else {
					object[i].noAction();
				}
			} else {
				object[i].noAction();
			}
		}
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	/**
	 * Same flow as save, with delete mode, which deleteObject turns into a delete by primary key.
	 */
	public int delete(DBObject ...object) throws SQLException {
		for(int i=0; i<object.length; i++) object[i].delete();
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	/**
	 * Same flow as save, with create-replace mode, which becomes an insert with an
	 * on-duplicate-key update.
	 */
	public int createReplace(DBObject ...object) throws SQLException {
		for(int i=0; i<object.length; i++) object[i].createReplace();
		
		if (batchMode) {
			addBatch(false, object);
			return 0;
		} else {
			return commitToDB(false, object);
		}
	}

	// user can call full control database in one main method
	public int commitToDB(DBObject ...object) throws SQLException {
		// Writes the objects at once with the modes they already carry, whatever batchMode is set
		// to.
		return commitToDB(false, object);
	}
	
	/**
	 * Runs each object's statement through the helper for its mode. With executeNow, auto-commit
	 * is turned off, the helpers only add batch entries, and each grouped statement runs with
	 * executeBatch before one commit. Without it, each helper executes right away under the
	 * connection's current auto-commit setting.
	 */
	private int commitToDB(boolean executeNow, DBObject ...object) throws SQLException {
		int ret = 0;

		if(readOnly) throw new SQLException("Database is read only");
		
		if(executeNow) {
			// Auto-commit is turned off so that all groups commit or roll back together.
			connection.setAutoCommit(false);
			DBUtil.logSQL("Start Batch Commit");
		}

		executedStmtList.clear();
		// statements run in the order of the batch's first object of each table and action
		HashMap<String, Object> statement = new LinkedHashMap<String,Object>();
		try {

			PreparedStatement pstmt = null;
			Statement stmt = null;
			for(int i=0; i<object.length; i++) {
				// Resolves save-or-update objects queued by addBatch; each lookup creates a new
				// tracked query.
				if(object[i].isSaveOrUpdate()) {
					Object pk = TableMappingUtil.getInstance().buildPrimaryKey(object[i]);
					if(pk != null) {
						Object obj = createQuery().findById(object[i].getClass(), pk);
						if(obj == null) {
							object[i].create();
						} else {
							object[i].update();
						}
					} else {
						object[i].create();
					}
				} else if(object[i].isSaveIfNotExist()) {
					Object pk = TableMappingUtil.getInstance().buildPrimaryKey(object[i]);
					if(pk != null) {
						Object obj = createQuery().findById(object[i].getClass(), pk);
						if(obj == null) {
							object[i].create();
						} else {
							object[i].noAction();
						}
					}
				}
				
				// Group key of table name and mode code; two creates on one table share a
				// statement, while an update on the same table gets its own. Because the key
				// includes the mode, each map entry only ever holds one kind of statement, which
				// keeps the casts below valid.
				String key = TableMappingUtil.getInstance().getTableName(object[i].getClass()) + "_" + object[i].getMode();
				pstmt = null;
				stmt = null;
				Object val = statement.get(key);
				if(object[i].isCreate()) {
					pstmt = createObject((PreparedStatement)val, getDBName(), object[i], false, executeNow);
				} else if (object[i].isUpdate()) {
					pstmt = updateObject((PreparedStatement)val, getDBName(), object[i], executeNow);
				} else if (object[i].isReplace()) {
					pstmt = replaceObject((PreparedStatement)val, getDBName(), object[i], executeNow);
				} else if (object[i].isDelete()) {
					stmt = deleteObject((Statement)val, getDBName(), object[i], executeNow);
				} else if (object[i].isCreateReplace()){
					pstmt = createWithOnDuplicateObject((PreparedStatement)val, getDBName(), object[i], executeNow);
				} else if (object[i].isCreateIgnore()) {
					pstmt = createObject((PreparedStatement)val, getDBName(), object[i], true, executeNow);
				} 
				
				// The returned statement is stored so the next object with the same key rebinds
				// it; replaceObject can return null for a table without non-id fields, and then
				// nothing is stored.
				if(pstmt != null) {
					statement.put(key, pstmt);
				}
				
				if(stmt != null) {
					statement.put(key, stmt);
				}
			}

			int[] commitResult = null;
			// Groups run in the order their keys were first seen, not in object order. Example:
			// create A, delete B, create C on one table run both creates first, then the delete.
			for(Object obj : statement.values()) {
				if(obj instanceof PreparedStatement) {
					pstmt = (PreparedStatement)obj;
					// Update counts are summed only on the batch path; on the immediate path the
					// helpers have already run each statement.
					if(executeNow) {
						commitResult = pstmt.executeBatch();
						for(int i=0; i<commitResult.length; i++) ret += commitResult[i];
					}
					pstmt.close();
				} else if(obj instanceof Statement) {
					stmt = (Statement)obj;
					if(executeNow) {
						commitResult = stmt.executeBatch();
						for(int i=0; i<commitResult.length; i++) ret += commitResult[i];
					}
					stmt.close();
				}
				obj = null;
			}
			
			if(executeNow) {
				// Batch Commit Cleanup and End
				if(!connection.getAutoCommit()) {
					connection.commit();
				}
				batchList.clear();
				batchList = null;
				// batchKeys is dropped with the queue, so the next addBatch starts a fresh
				// duplicate index.
				batchKeys = null;
			}
			
			statement.clear();
			statement = null;
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure in batch mode, the whole transaction is rolled back and auto-commit is
			// restored before the statements are closed and the exception is rethrown.
			if(executeNow) {
				if(!connection.getAutoCommit()) {
					connection.rollback();
					connection.setAutoCommit(true);
				}
			}
			// Every stored value is a PreparedStatement or Statement, so the cast to Statement
			// always holds.
			for(Object obj : statement.values()) ((Statement)obj).close();
			throw e;
		}
		
		// This also runs on the immediate path, so a caller that had turned auto-commit off gets
		// it back on; under JDBC that commits the open transaction.
		if(!connection.getAutoCommit()) {
			connection.setAutoCommit(true);
		}
		
		return ret;
	}

	public String getDBName() {
		return dbName;
	}
	
	/**
	 * Inserting DBObject with same Table Mapping
	 * 
	 * @param object
	 * @return
	 * @throws SQLException
	 */
	public int insertBatch(DBObject ...object) throws SQLException {
		if(object == null || object.length == 0 || object[0] == null) return 0;
		Class c = object[0].getClass();
		for(int i=0; i<object.length; i++) {
			// All objects must share a class so that one column list fits every row.
			if(!c.equals(object[i].getClass())) throw new SQLException("insert batch must be same class type!");
		}
		
		int ret = 0;
		
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(c);
		Collection<TableField> collection = mapping.getFields().values();
		StringBuffer buffer = new StringBuffer();
		buffer.append("insert ignore ");
		buffer.append("into " + dbName + "." + mapping.getTableName() +" (");
		Iterator<TableField> itor = collection.iterator();
		while(itor.hasNext()) {
			TableField field = itor.next();
			buffer.append(field.getFieldName());
			if(itor.hasNext()) buffer.append(",");
		}
		
		buffer.append(") values ");
		DBUtil.logSQL(buffer.toString());
		
		ArrayList<Object> params = new ArrayList<Object>();
		int idx = 1;
		TableField idField = null;
		CompositeKey cIdField = null;
		String uuidStr = null;
		Object obj = null;
		
		for(int i=0; i<object.length; i++) {
			obj = object[i];
			
			idx = 1;
			buffer.append("(");
			itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				if(mapping.getIdFields().containsKey(field.getProperty())) {
					if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
						idField = (TableField)mapping.getIdField();
						if(idField != null && idField.isAutoUUID()) {
							uuidStr = TableMappingUtil.getInstance().genUUID(idField.getLength());
							buffer.append("?");
							params.add(uuidStr);
							BeanUtil.setObjectValue(obj, idField.getProperty(), uuidStr);
						} else if(idField != null && idField.isAutoGenId()) {
							// Literal null adds no placeholder, so the params list alone must stay
							// in step with the question marks.
							buffer.append("null");
						} else {
							buffer.append("?");
							params.add(BeanUtil.getObjectValue(obj, field.getProperty()));
						}
					} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
						cIdField = (CompositeKey)mapping.getIdField();
						Object compIdObj = BeanUtil.getObjectValue(obj, cIdField.getProperty());
						for(TableField cField : cIdField.getKeyGroup()) {
							if(cField.getProperty().equals(field.getProperty())) {
								if(cField.isAutoUUID()) {
									buffer.append("?");
									params.add(TableMappingUtil.getInstance().genUUID(cField.getLength()));
								} else {
									buffer.append("?");
									params.add(BeanUtil.getObjectValue(compIdObj, field.getProperty()));
								}
							}
						}
					}
				} else {
					Object objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
					// A null value for a non-nullable column is replaced by a fresh instance of
					// the temporal type if one is set, otherwise of the field type.
					if(objValue == null && !field.isNullable()) {
						if(field.getTemporalType() != null) {
							objValue = BeanUtil.createObject(field.getTemporalType());
						} else {
							objValue = BeanUtil.createObject(field.getFieldType());
						}
					} 
					
					buffer.append("?");
					params.add(objValue);
				}
				
				if(itor.hasNext()) buffer.append(",");
			}
			buffer.append(")");
			// Tuples are separated by commas, with no separator after the last one.
			if(i < object.length -1) {
				buffer.append(", ");
			}
		}
		
		DBUtil.logSQL(buffer.toString());
		
		PreparedStatement pstmt = connection.prepareStatement(buffer.toString());
		idx = 1;
		// Parameters are bound in the order they were appended, which matches the order of the
		// question marks in the text.
		for(Object param : params) {
			pstmt.setObject(idx++, param);
		}
		try {
			ret = pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
		pstmt = null;
		
		return ret;
	}

	/**
	 * Insert Batch with Prepared Statement
	 * 
	 * @param object
	 * @return
	 * @throws SQLException
	 */
	public int insertBatchPreparedStatement(DBObject ...object) throws SQLException {
		if(object == null || object.length == 0 || object[0] == null) return 0;
		Class c = object[0].getClass();
		// Requiring auto-commit at entry keeps this method's commit from also committing work the
		// caller left open.
		if(!connection.getAutoCommit()) throw new SQLException("insert batch can only execute on auto commit mode!");
		
		for(int i=0; i<object.length; i++) {
			if(!c.equals(object[i].getClass())) throw new SQLException("insert batch must be same class type!");
		}
		
		int ret = 0;
		int[] tmpRet;
		
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(c);
		Collection<TableField> collection = mapping.getFields().values();
		StringBuffer buffer = new StringBuffer();
		buffer.append("insert ignore ");
		buffer.append("into " + dbName + "." + mapping.getTableName() +" (");
		Iterator<TableField> itor = collection.iterator();
		while(itor.hasNext()) {
			TableField field = itor.next();
			buffer.append(field.getFieldName());
			if(itor.hasNext()) buffer.append(",");
		}
		
		buffer.append(") values (");
		itor = collection.iterator();
		while(itor.hasNext()) {
			TableField field = itor.next();
			buffer.append("?");
			if(itor.hasNext()) buffer.append(",");
		}
		buffer.append(")");
			
		DBUtil.logSQL(buffer.toString());
		
		PreparedStatement pstmt = null;
		try {
			connection.setAutoCommit(false);
			
			pstmt = connection.prepareStatement(buffer.toString(), Statement.RETURN_GENERATED_KEYS);
			
			int idx = 1;
			TableField idField = null;
			CompositeKey cIdField = null;
			String uuidStr = null;
			Object obj = null;
			
			for(int i=0; i<object.length; i++) {
				obj = object[i];
		
				idx = 1;
				for(TableField field : collection) {
					if(mapping.getIdFields().containsKey(field.getProperty())) {
						if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
							idField = (TableField)mapping.getIdField();
							if(idField != null && idField.isAutoUUID()) {
								uuidStr = TableMappingUtil.getInstance().genUUID(idField.getLength());
								pstmt.setObject(idx++, uuidStr);
								// The generated UUID is written back so the caller can read the id
								// after the insert.
								BeanUtil.setObjectValue(obj, idField.getProperty(), uuidStr);
							} else if(idField != null && idField.isAutoGenId()) {
								pstmt.setObject(idx++, null);
							} else {
								Object objValue = BeanUtil.getObjectValue(obj, field.getProperty());
								pstmt.setObject(idx++, objValue);
							}
						} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
							cIdField = (CompositeKey)mapping.getIdField();
							Object compIdObj = BeanUtil.getObjectValue(obj, cIdField.getProperty());
							for(TableField cField : cIdField.getKeyGroup()) {
								if(cField.getProperty().equals(field.getProperty())) {
									if(cField.isAutoUUID()) {
										pstmt.setObject(idx++, TableMappingUtil.getInstance().genUUID(cField.getLength()));
									} else {
										Object objValue = BeanUtil.getObjectValue(compIdObj, field.getProperty());
										pstmt.setObject(idx++, objValue);
									}
								}
							}
						}
					} else {
						Object objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
						if(objValue == null && !field.isNullable()) {
							if(field.getTemporalType() != null) {
								objValue = BeanUtil.createObject(field.getTemporalType());
							} else {
								objValue = BeanUtil.createObject(field.getFieldType());
							}
						} 
						pstmt.setObject(idx++, objValue);
					}
				}
				
				pstmt.addBatch();
			}
	
			// The commit comes only after executeBatch succeeds; any SQLException goes to the
			// rollback below.
			tmpRet = pstmt.executeBatch();
			
			// only success commit
			connection.commit();
			connection.setAutoCommit(true);
			
			pstmt.close();
			pstmt = null;
			
			// Under JDBC, an entry reported as Statement.SUCCESS_NO_INFO adds -2 to this sum.
			for(int tmpCount : tmpRet) ret += tmpCount;
			
		} catch (SQLException e) {
			connection.rollback();
			connection.setAutoCommit(true);
			if(pstmt != null) pstmt.close();
			throw e;
		}
		
		return ret;
	}

	/**
	 * Prepares the insert, or insert ignore, only when no statement was passed in, meaning the
	 * first object of its group; later objects rebind the same statement. Columns and parameters
	 * both iterate getFields().values(), so their order matches.
	 */
	private PreparedStatement createObject(PreparedStatement pstmt, String dbName, DBObject obj, boolean ignore, boolean executeNow) throws SQLException {
		
		StringBuffer buffer = new StringBuffer();
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(obj.getClass());
		Collection<TableField> collection = mapping.getFields().values();
		if(pstmt == null) {
			buffer.append("insert ");
			if(ignore) buffer.append("ignore ");
			buffer.append("into " + dbName + "." + mapping.getTableName() +" (");
			Iterator<TableField> itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				buffer.append(field.getFieldName());
				if(itor.hasNext()) {
					buffer.append(",");
				}
			}
			
			buffer.append(") values (");
			itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				buffer.append("?");
				if(itor.hasNext()) {
					buffer.append(",");
				}
			}
			
			buffer.append(")");
			
			DBUtil.logSQL(buffer.toString());
			
			pstmt = connection.prepareStatement(buffer.toString(), Statement.RETURN_GENERATED_KEYS);
		}
		
		int idx = 1;
		TableField idField = null;
		CompositeKey cIdField = null;
		boolean autoGenIDs = false;
		Object objValue = null;
		
		for(TableField field : collection) {
			if(mapping.getIdFields().containsKey(field.getProperty())) {
				if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
					idField = (TableField)mapping.getIdField();
					// A UUID of the id field's length is bound and also written to the object, so
					// the caller sees the new id.
					if(idField != null && idField.isAutoUUID()) {
						String createNewUUID = TableMappingUtil.getInstance().genUUID(idField.getLength());
						DBUtil.logSQL("Parameter " + idx + ") " + createNewUUID);
						pstmt.setObject(idx++, createNewUUID);
						BeanUtil.setObjectValue(obj, idField.getProperty(), createNewUUID);
					} else if(idField != null && idField.isAutoGenId()){
						// AUTO GEN ID
						autoGenIDs = true;
						// just insert null
						DBUtil.logSQL("Parameter " + idx + ") " + "Auto Gen ID!");
						// Binding null lets the database assign the value, which the immediate
						// path reads back afterwards.
						pstmt.setObject(idx++, null);
					} else {
						objValue = BeanUtil.getObjectValue(obj, field.getProperty());
						pstmt.setObject(idx++, objValue);
					}
				} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
					cIdField = (CompositeKey)mapping.getIdField();
					// The composite key property holds an embedded object; each key-group member
					// whose property matches this column supplies its value from it.
					Object compIdObj = BeanUtil.getObjectValue(obj, cIdField.getProperty());
					for(TableField cField : cIdField.getKeyGroup()) {
						if(cField.getProperty().equals(field.getProperty())) {
							if(cField.isAutoUUID()) {
								pstmt.setObject(idx++, TableMappingUtil.getInstance().genUUID(cField.getLength()));
							} else {
								objValue = BeanUtil.getObjectValue(compIdObj, field.getProperty());
								pstmt.setObject(idx++, objValue);
							}
						}
					}
				}
			} else {
				objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
				
				// Same default rule as the other helpers: a non-nullable null becomes a new
				// instance of the temporal or field type.
				if(objValue == null && !field.isNullable()) {
					if(field.getTemporalType() != null) {
						objValue = BeanUtil.createObject(field.getTemporalType());
					} else {
						objValue = BeanUtil.createObject(field.getFieldType());
					}
				} 
				
				pstmt.setObject(idx++, objValue);
			}
		}
		
		// Records the driver's text form of the bound statement for getStatementList.
		executedStmtList.add(pstmt.toString());
		
		// Batch Commit Check
		if(executeNow) {
			pstmt.addBatch();
		} else {
			// Normal Commit
			pstmt.executeUpdate();
			
			// AUTO GEN ID
			if(autoGenIDs) {
				ResultSet rs = pstmt.getGeneratedKeys();
				if(rs.next()) {
					// The first generated key is read as an int and stored in the id property.
					int key = rs.getInt(1);
					if(idField != null) BeanUtil.setObjectValue(obj, idField.getProperty(), key);
				}
			}
		}
		
		return pstmt;
	}
	
	/**
	 * Builds SET over the non-id fields and WHERE over the id fields joined with "and", then binds
	 * the non-id values followed by the id values. Example: fields name and age with id id give
	 * "set name = ?,age = ? where id = ?", bound as name, age, id.
	 */
	private PreparedStatement updateObject(PreparedStatement pstmt, String dbName, DBObject obj, boolean executeNow) throws SQLException {
		StringBuffer buffer = new StringBuffer();
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(obj.getClass());
		Collection<TableField> collection = mapping.getNoIdFields().values();
		if(pstmt == null) {
			buffer.append("update " + dbName + "." + mapping.getTableName() + " set ");
			Iterator<TableField> itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				if(field != null && mapping.getIdField() != null) {
					buffer.append(field.getFieldName());
					buffer.append(" = ?");
					if(itor.hasNext()) {
						buffer.append(",");
					}
				}
			}
			if(mapping.getIdField() != null) {
				buffer.append(" where ");
				Iterator<TableField> itor2 = mapping.getIdFields().values().iterator();
				while(itor2.hasNext()) {
					TableField field = itor2.next();
					buffer.append(field.getFieldName() + " = ?");
					if(itor2.hasNext()) {
						buffer.append(" and ");
					}
				}
			}
			
			DBUtil.logSQL(buffer.toString());
			
			pstmt = connection.prepareStatement(buffer.toString());
		}
		
		int idx = 1;
		Object objValue = null;
		for(TableField field : collection) {
			objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
			
			if(objValue == null && !field.isNullable()) {
				if(field.getTemporalType() != null) {
					objValue = BeanUtil.createObject(field.getTemporalType());
				} else {
					objValue = BeanUtil.createObject(field.getFieldType());
				}
			} 
			DBUtil.logSQL("Parameter " + idx + ") " + objValue);
			pstmt.setObject(idx++, objValue);
		}
		
		if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
			objValue = BeanUtil.getObjectValue(obj, ((TableField)mapping.getIdField()).getProperty());
			DBUtil.logSQL("PK Parameter " + idx + ") " + objValue);
			pstmt.setObject(idx++, objValue);
		} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
			objValue = BeanUtil.getObjectValue(obj, ((CompositeKey)mapping.getIdField()).getProperty());
			// The composite values are bound in getIdFields order, the same order the WHERE clause
			// was built in, so each placeholder gets its own column.
			for(TableField field : mapping.getIdFields().values()) {
				Object dbFieldValue = BeanUtil.getObjectValue(objValue, field.getProperty());
				DBUtil.logSQL("PK Parameter " + idx + ") " + dbFieldValue);
				pstmt.setObject(idx++, dbFieldValue);
			}
		}
		
		executedStmtList.add(pstmt.toString());
		
		// Batch Commit Check
		if(executeNow) {
			pstmt.addBatch();
		} else {
			// Normal Commit
			pstmt.executeUpdate();
		}
		
		return pstmt;
	}
	
	/**
	 * Uses the replace-set form, listing the non-id columns first and then the id columns, and
	 * binds values in that order. A table without non-id fields returns the given statement
	 * without executing anything.
	 */
	private PreparedStatement replaceObject(PreparedStatement pstmt, String dbName, DBObject obj, boolean executeNow) throws SQLException {
		StringBuffer buffer = new StringBuffer();
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(obj.getClass());
		Collection<TableField> collection = mapping.getNoIdFields().values();
		if(collection == null || collection.size() == 0) return pstmt;
		if(pstmt == null) {
			buffer.append("replace " + dbName + "." + mapping.getTableName() + " set ");
			Iterator<TableField> itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				if(field != null && mapping.getIdField() != null) {
					buffer.append(field.getFieldName());
					buffer.append(" = ?");
					if(itor.hasNext()) {
						buffer.append(", ");
					}
				}
			}
			if(mapping.getIdField() != null) {
				buffer.append(", ");
				Iterator<TableField> itor2 = mapping.getIdFields().values().iterator();
				while(itor2.hasNext()) {
					TableField field = itor2.next();
					
					buffer.append(field.getFieldName() + " = ?");
					
					if(itor2.hasNext()) {
						buffer.append(", ");
					}
				}
			}
			
			DBUtil.logSQL(buffer.toString());
			
			pstmt = connection.prepareStatement(buffer.toString());
		}
		
		int idx = 1;
		Object objValue = null;
		for(TableField field : collection) {
			objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
		
			if(objValue == null && !field.isNullable()) {
				if(field.getTemporalType() != null) {
					objValue = BeanUtil.createObject(field.getTemporalType());
				} else {
					objValue = BeanUtil.createObject(field.getFieldType());
				}
			} 
			pstmt.setObject(idx++, objValue);
		}
		
		TableField idField = null;
		Object dbFieldValue = null;
		if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
			objValue = BeanUtil.getObjectValue(obj, ((TableField)mapping.getIdField()).getProperty());
			// A null single id gets a new UUID when its field is UUID-typed, and the UUID is
			// written back to the object; otherwise the value is bound as it is, including null.
			if(objValue == null) {
				idField = (TableField)mapping.getIdField();
				if(idField != null && idField.isAutoUUID()) {
					String tempUUIDStr = TableMappingUtil.getInstance().genUUID(idField.getLength());
					pstmt.setObject(idx++, tempUUIDStr);
					BeanUtil.setObjectValue(obj, idField.getProperty(), tempUUIDStr);
				} else {
					pstmt.setObject(idx++, objValue);
				}
			} else {
				pstmt.setObject(idx++, objValue);
			}
		} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
			objValue = BeanUtil.getObjectValue(obj, ((CompositeKey)mapping.getIdField()).getProperty());
			for(TableField field : mapping.getIdFields().values()) {
				dbFieldValue = BeanUtil.getObjectValue(objValue, field.getProperty());
				// A null composite member gets the same UUID handling, with the value written into
				// the embedded key object.
				if(dbFieldValue == null) {
					idField = field;
					if(idField != null && idField.isAutoUUID()) {
						String tempUUIDStr = TableMappingUtil.getInstance().genUUID(idField.getLength());
						pstmt.setObject(idx++, tempUUIDStr);
						BeanUtil.setObjectValue(objValue, idField.getProperty(), tempUUIDStr);
					} else {
						pstmt.setObject(idx++, dbFieldValue);
					}
				} else {
					pstmt.setObject(idx++, dbFieldValue);
				}
			}
		}
		
		executedStmtList.add(pstmt.toString());
		
		// Batch Commit Check
		if(executeNow) {
			pstmt.addBatch();
		} else {
			// Normal Commit
			pstmt.executeUpdate();
		}
		
		return pstmt;
	}

	/**
	 * The SQL text is rebuilt on each call but is prepared only for the first object of the group;
	 * later calls rebind the stored statement, which has the same text because the table is the
	 * same. The key comes from the single id field, or from the key-group members of the embedded
	 * composite object in key-group order.
	 */
	private Statement deleteObject(Statement stmt, String dbName, DBObject obj, boolean executeNow) throws SQLException {
		StringBuffer buffer = new StringBuffer();
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(obj.getClass());
		
		// The stored value is always the PreparedStatement this method returned earlier, so the
		// cast holds.
		PreparedStatement pstmt = (PreparedStatement)stmt;
		ArrayList<Object> params = new ArrayList<Object>();
		
		buffer.append("delete from " + dbName + "." + mapping.getTableName());
		
		if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
			buffer.append(" where " + ((TableField)mapping.getIdField()).getFieldName() + " = ?");
			params.add(BeanUtil.getObjectValue(obj, ((TableField)mapping.getIdField()).getProperty()));
			
		} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
			CompositeKey cKey = (CompositeKey)mapping.getIdField();
			buffer.append(" where ");
			Object objValue = BeanUtil.getObjectValue(obj, cKey.getProperty());
			
			Iterator<TableField> itor = cKey.getKeyGroup().iterator();
			
			while(itor.hasNext()) {
				TableField idField = itor.next();
				
				buffer.append(idField.getFieldName() + " = ?");
				params.add(BeanUtil.getObjectValue(objValue, idField.getProperty()));
				
				if(itor.hasNext()) {
					buffer.append(" and ");
				}
			}
		}
		
		DBUtil.logSQL(buffer.toString());
		
		if(pstmt == null) {
			pstmt = connection.prepareStatement(buffer.toString());
		}
		
		int idx = 1;
		for(Object param : params) {
			DBUtil.logSQL("PK Parameter " + idx + ") " + param);
			pstmt.setObject(idx++, param);
		}
		
		executedStmtList.add(pstmt.toString());
		
		if(executeNow) {
			pstmt.addBatch();
		} else {
			pstmt.executeUpdate();
		}
		
		return pstmt;
	}
	
	/**
	 * Inserts every column and, when non-id fields exist, adds an on-duplicate-key update that
	 * sets each of them again. Every non-id value is therefore bound twice. Example: fields id,
	 * name and age need 3 + 2 = 5 parameters. Without non-id fields it becomes a plain insert.
	 */
	private PreparedStatement createWithOnDuplicateObject(PreparedStatement pstmt, String dbName, DBObject obj, boolean executeNow) throws SQLException {
		StringBuffer buffer = new StringBuffer();
		TableMapping mapping = TableMappingUtil.getInstance().buildTableMapping(obj.getClass());
		Collection<TableField> collection = mapping.getFields().values();
		if(pstmt == null) {
			buffer.append("insert into " + dbName + "." + mapping.getTableName() +" (");
			Iterator<TableField> itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				buffer.append(field.getFieldName());
				if(itor.hasNext()) {
					buffer.append(",");
				}
			}
			
			buffer.append(") values (");
			itor = collection.iterator();
			while(itor.hasNext()) {
				TableField field = itor.next();
				buffer.append("?");
				if(itor.hasNext()) {
					buffer.append(",");
				}
			}
			
			if(mapping.getNoIdFields() != null && mapping.getNoIdFields().size() > 0) {
				buffer.append(") ON DUPLICATE KEY UPDATE ");
				Iterator<TableField> itor2 = mapping.getNoIdFields().values().iterator();
				while(itor2.hasNext()) {
					TableField field = itor2.next();
					if(field != null && mapping.getIdField() != null) {
						buffer.append(field.getFieldName());
						buffer.append(" = ?");
						if(itor2.hasNext()) {
							buffer.append(",");
						}
					}
				}
			} else {
				buffer.append(")");
			}
			
			DBUtil.logSQL(buffer.toString());
			pstmt = connection.prepareStatement(buffer.toString(), Statement.RETURN_GENERATED_KEYS);
		}
		
		int idx = 1;
		TableField idField = null;
		CompositeKey cIdField = null;
		boolean autoGenIDs = false;
		Object objValue = null;
		for(TableField field : collection) {
			if(mapping.getIdFields().containsKey(field.getProperty())) {
				if(mapping.getIdField() != null && mapping.getIdField() instanceof TableField) {
					idField = (TableField)mapping.getIdField();
					if(idField != null && idField.isAutoUUID()) {
						// AUTO GEN UUID
						String createNewUUID = TableMappingUtil.getInstance().genUUID(idField.getLength());
						pstmt.setObject(idx++, createNewUUID);
						BeanUtil.setObjectValue(obj, idField.getProperty(), createNewUUID);
					} else if(idField != null && idField.isAutoGenId()){
						// AUTO GEN ID
						autoGenIDs = true;
						
						// just insert null
						pstmt.setObject(idx++, null);
					} else {
						objValue = BeanUtil.getObjectValue(obj, field.getProperty());
						pstmt.setObject(idx++, objValue);
					}
				} else if(mapping.getIdField() != null && mapping.getIdField() instanceof CompositeKey) {
					
					// For a composite key idField stays null, so a generated key is not written
					// back after execution.
					cIdField = (CompositeKey)mapping.getIdField();
					Object compIdObj = BeanUtil.getObjectValue(obj, cIdField.getProperty());
					for(TableField cField : cIdField.getKeyGroup()) {
						if(cField.getProperty().equals(field.getProperty())) {
							if(cField.isAutoUUID()) {
								pstmt.setObject(idx++, TableMappingUtil.getInstance().genUUID(cField.getLength()));
							} else if(cField.isAutoGenId()){
								// AUTO GEN ID
								autoGenIDs = true;
								
								// just insert null
								pstmt.setObject(idx++, null);
							} else {
								objValue = BeanUtil.getObjectValue(compIdObj, field.getProperty());
								pstmt.setObject(idx++, objValue);
							}
						}
					}
				}
			} else {
				objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
				if(objValue == null && !field.isNullable()) {
					if(field.getTemporalType() != null) {
						objValue = BeanUtil.createObject(field.getTemporalType());
					} else {
						objValue = BeanUtil.createObject(field.getFieldType());
					}
				} 
				
				pstmt.setObject(idx++, objValue);
			}
		}
		
		// This second pass binds the update part; it repeats the default rule so that both copies
		// of each value match.
		for(TableField field : mapping.getNoIdFields().values()) {
			objValue = BeanUtil.getObjectValue(obj, field.getProperty(), field.getTemporalType(), field.getPrecision(), field.getScale());
			if(objValue == null && !field.isNullable()) {
				if(field.getTemporalType() != null) {
					objValue = BeanUtil.createObject(field.getTemporalType());
				} else {
					objValue = BeanUtil.createObject(field.getFieldType());
				}
			} 
			
			pstmt.setObject(idx++, objValue);
		}
		executedStmtList.add(pstmt.toString());
		
		// Batch Commit Check
		if(executeNow) {
			pstmt.addBatch();
		} else {
			// Normal Commit
			pstmt.executeUpdate();
			
			// AUTO GEN ID
			if(autoGenIDs) {
				ResultSet rs = pstmt.getGeneratedKeys();
				if(rs.next()) {
					int key = rs.getInt(1);
					if(idField != null) BeanUtil.setObjectValue(obj, idField.getProperty(), key);
				}
			}
		}
	
		return pstmt;
	}

	/**
	 * Returns the live list, which holds statements only from the most recent commitToDB call;
	 * insertBatch and insertBatchPreparedStatement do not add to it.
	 */
	public ArrayList<String> getStatementList() {
		return executedStmtList;
	}
}
