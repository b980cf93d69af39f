/*
 * Builds MySQL-style select statements from state gathered on the instance (table, column list,
 * criteria chain, order-by list, limit, distinct, index hints) and runs them over a
 * caller-supplied JDBC Connection. Results come back as a raw ResultSet, as lists of value lists
 * or maps, or as instances of a mapped query class filled through its table mapping. setQueryClass
 * resolves table and database names from the mapping and stores them as the table_name and db_name
 * parameters, which parseParam substitutes into ${name} placeholders before any SQL runs. Only one
 * Statement and ResultSet are held at a time: every execute path closes the previous statement
 * first, so a ResultSet returned by executeQuery stays usable only until the next execute or
 * closeStatement call. Builder state persists across executions until clearParameters, except that
 * the object-mapping methods reset the limit to zero after each run.
 */
package com.dralenia.api.db;

import com.mysql.jdbc.exceptions.MySQLSyntaxErrorException;
import com.dralenia.api.db.mapping.CompositeKey;
import com.dralenia.api.db.mapping.TableField;
import com.dralenia.api.db.mapping.TableMapping;
import com.dralenia.api.db.query.Condition;
import com.dralenia.api.db.query.Criteria;
import com.dralenia.api.db.query.CriteriaGroup;
import com.dralenia.api.db.query.QueryInterface;
import com.dralenia.api.db.util.BeanUtil;
import com.dralenia.api.db.util.DBUtil;
import com.dralenia.api.db.util.TableMappingUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DBQuery {
	
	/**
	 * Parameter keys filled by setQueryClass, so SQL text can refer to ${table_name} and
	 * ${db_name}.
	 */
	public static final String PARAM_TABLE_NAME = "table_name";
	public static final String PARAM_DB_NAME = "db_name";
	
	/**
	 * Key passed to DBUtil.getInstance to look up the configured default statement timeout.
	 */
	String propertyName = "";
	/**
	 * Prefixes the table in built queries as "db.table"; setQueryClass replaces it when the
	 * mapping names a non-blank database.
	 */
	String dbName = "";
	
	StringBuffer sb = new StringBuffer();
	
	String tableName = null;
	/**
	 * Inserted verbatim into " use index (...)" when not blank.
	 */
	String indexHints = null;
	Class queryClass = null;
	
	Connection connection = null;
	
	/**
	 * Select-list columns; when empty the query selects "*". Rows are later read back by exact,
	 * case-sensitive match of these names against the result's column names.
	 */
	LinkedList<String> fieldName = new LinkedList<String>();
	/**
	 * Criteria, groups and Condition connectors, appended in this order after "where"; buildQuery
	 * adds no separators of its own.
	 */
	LinkedList<QueryInterface> queryCriterias = new LinkedList<QueryInterface>();
	LinkedList<String> orderBys = new LinkedList<String>();
	/**
	 * Together with limitTo, these produce the limit clause; both zero means no limit clause is
	 * emitted.
	 */
	int limit = 0;
	int limitTo = 0;
	/**
	 * Query timeout in seconds; zero defers to the configured statement timeout.
	 */
	int timeout = 0;
	boolean distinct = false;
	boolean byPassBuildSQL = false;
	/**
	 * Name-to-value map used by parseParam; a later setParameter with the same name replaces the
	 * earlier value.
	 */
	HashMap<String, String> parameters = new HashMap<String, String>();
	
	
	/**
	 * The statement and result set of the most recent execution, both closed by closeStatement.
	 */
	private Statement stmt = null;
	private ResultSet rs = null;
	
	/**
	 * The connection is used as given; nothing in this class closes it.
	 */
	public DBQuery(String propertyName, String dbName, Connection conn){
		this.propertyName = propertyName;
		this.dbName = dbName;
		this.connection = conn;
	}
	
	/**
	 * Resets builder state for reuse but keeps dbName, propertyName, the connection and any open
	 * statement, so a dbName changed by setQueryClass stays changed.
	 */
	public void clearParameters(){
		this.queryClass = null;
		this.tableName = null;
		this.indexHints = null;
		this.fieldName.clear();
		this.queryCriterias.clear();
		this.parameters.clear();
		this.orderBys.clear();
		this.limit = 0;
		this.limitTo = 0;
		this.timeout = 0;
		this.distinct = false;
		this.byPassBuildSQL = false;
	}
	
	public void setParameter(String name, String value){
		this.parameters.put(name, value);
	}
	
	public Class getQueryClass() {
		return queryClass;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	/**
	 * Emitted as "limit limit, limitTo", which MySQL reads as offset then row count; setLimit(20,
	 * 10) yields " limit 20, 10".
	 */
	public void setLimit(int limit, int limitTo) {
		this.limit = limit;
		this.limitTo = limitTo;
	}
	
	public void setIndexHints(String indexHints){
		this.indexHints = indexHints;
	}
	
	public String getIndexHints(){
		return this.indexHints;
	}

	public boolean isDistinct() {
		return distinct;
	}
	
	public String getDBName(){
		return this.dbName;
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}

	/**
	 * Instantiates the class only to check it is a DBObject, and any exception during that
	 * creation becomes the same SQLException. Table and database names pass through parseParam, so
	 * they may contain placeholders resolved from parameters set earlier; both are then stored as
	 * parameters, overwriting earlier values.
	 */
	public void setQueryClass(Class queryClass) throws SQLException{
		try{
			if(!(BeanUtil.createObject(queryClass) instanceof DBObject)){
				throw new SQLException("Invalid object or class is not a DB Object");
			}
		}catch(Exception e){
			throw new SQLException("Invalid object or class is not a DB Object");
		}
		this.queryClass = queryClass;
		TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(queryClass);
		this.tableName = parseParam(tm.getTableName());
		
		if(tm.getDbName()!=null && !tm.getDbName().trim().equals("")){
			this.dbName = parseParam(tm.getDbName());
		}
		
		setParameter(DBQuery.PARAM_TABLE_NAME, this.tableName);
		setParameter(DBQuery.PARAM_DB_NAME, this.dbName);
	}
	
	/**
	 * Runs the accumulated state; the returned ResultSet is also held in rs and is closed by the
	 * next execution or closeStatement.
	 */
	public ResultSet executeQuery() throws SQLException{
		return executeQuery(tableName, fieldName, queryCriterias, orderBys);
	}
	
	/**
	 * Returns the built SQL without running it; ${name} placeholders remain unsubstituted because
	 * parseParam runs only at execution.
	 */
	public String toString(){
		return buildQuery(tableName, fieldName, queryCriterias, orderBys);
		
	}
	
	/**
	 * Order matters: the previous statement is closed before a new one is created, the timeout is
	 * set, placeholders are substituted, and only then is the SQL logged and run, so the log shows
	 * substituted text. On success the statement stays open because the returned ResultSet depends
	 * on it.
	 */
	public ResultSet executeQuery(String qs) throws SQLException{
		closeStatement();
		
		try{
			stmt = connection.createStatement();
			DBUtil.logForDebug("[DBQuery] Call Execute Query, Statement ID: " + stmt.toString());
			// An explicit timeout wins; otherwise the configured value is used when positive, else
			// the driver default applies.
			if(timeout > 0){
				stmt.setQueryTimeout(timeout);
			}else{
				if(DBUtil.getInstance(propertyName).getStatementTimeout() > 0){
					stmt.setQueryTimeout(DBUtil.getInstance(propertyName).getStatementTimeout());
				}
			}
			
			qs = parseParam(qs);
			
			DBUtil.logSQL(qs);
			rs = stmt.executeQuery(qs);
		}catch(MySQLSyntaxErrorException e){
			DBUtil.error(e.getMessage());
			DBUtil.error("Error while execute SQL: " + qs);
			throw e;
		}catch(SQLException e){
			DBUtil.error("Error while execute SQL: " + qs);
			throw e;
		}
		return rs;
	}
	
	/**
	 * Returns one map per row keyed by column name; if two columns share a name the later column's
	 * value wins. An empty result gives an empty list, and the statement is closed in finally even
	 * on failure.
	 */
	public List<HashMap<String, Object>> executeQueryAsHashMap(String qs) throws SQLException{
		ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
		
		try{
			rs = executeQuery(parseParam(qs));
			
			ResultSetMetaData rsmd = null;
			
			while(rs!=null && rs.next()){
				if(rsmd==null){
					rsmd = rs.getMetaData();
				}
				
				HashMap<String, Object> rowMap = new HashMap<String, Object>();
				for(int i=1; i<=rsmd.getColumnCount(); i++){
					rowMap.put(rsmd.getColumnName(i), rs.getObject(i));
				}
				returnValue.add(rowMap);
			}
			
			// Nulling the field keeps closeStatement in finally from closing this result set
			// again.
			if(rs!=null){
				rs.close();
				rs = null;
			}
		}finally{
			closeStatement();
		}
		return returnValue;
	}
	
	/**
	 * Returns the affected row count from JDBC executeUpdate; the statement is closed in finally,
	 * and no query timeout is set on this path.
	 */
	public int executeUpdate(String qs) throws SQLException{
		closeStatement();
		
		qs = parseParam(qs);
		
		stmt = connection.createStatement();
		
		DBUtil.logForDebug("[DBQuery] Call Execute Update, Statement ID: " + stmt.toString());
		int returnValue;
		try{
			returnValue = stmt.executeUpdate(qs);
		}finally{
			closeStatement();
		}
		return returnValue;
	}
	
	public List executeQueryAsArray() throws SQLException{
		return executeQueryAsArray(tableName, fieldName, queryCriterias, orderBys);
	}
	
	/**
	 * Always selects "*", since the private variant passes no field list; columns added with
	 * addField are ignored here.
	 */
	public List executeQueryAsObject() throws SQLException{
		return executeQueryAsObject(queryCriterias, orderBys);
	}
	
	public List executeQueryAsHashMap() throws SQLException{
		return executeQueryAsHashMap(tableName, fieldName, queryCriterias, orderBys);
	}
	
	public Object executeQueryAsSingleObject() throws SQLException{
		return executeQueryAsSingleObject(queryCriterias, orderBys);
	}
	
	/**
	 * Calls setQueryClass first and clears earlier criteria so they do not narrow the lookup;
	 * field list and order-by list are left alone. Passing null order-bys makes the single-object
	 * query order by the mapping's id columns.
	 */
	public Object findById(Class objectClass, Object id) throws SQLException{
		
		setQueryClass(objectClass);
		queryCriterias.clear();
		
		// Criteria and groups are used as given; a TableField or CompositeKey becomes equality
		// tests on their field names and values.
		if(id instanceof CriteriaGroup){
			queryCriterias.add((CriteriaGroup) id);
			return executeQueryAsSingleObject(queryCriterias, null);
		}else if(id instanceof Criteria){
			queryCriterias.add((Criteria) id);
			return executeQueryAsSingleObject(queryCriterias, null);
		}else if(id instanceof TableField){
			TableField tf = (TableField) id;
			queryCriterias.add(new Criteria(tf.getFieldName(), Criteria.EQ, tf.getFieldValue()));
			return executeQueryAsSingleObject(queryCriterias, null);
		}else if(id instanceof CompositeKey){
			CompositeKey tc = (CompositeKey) id;
			CriteriaGroup cg = new CriteriaGroup();
			for(TableField tf : tc.getKeyGroup()){
				cg.addCriteria(new Criteria(tf.getFieldName(), Criteria.EQ, tf.getFieldValue()));
			}
			
			queryCriterias.add(cg);
			return executeQueryAsSingleObject(queryCriterias, null);
			
		}else{	
			// A plain value is matched against the mapping's id: a single id field becomes "field
			// = id", while a composite key requires id to be an instance of exactly the key class,
			// whose properties are read one by one.
			TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(objectClass);
			if(tm.getIdField() != null){
				if(tm.getIdField() instanceof TableField){
					queryCriterias.add(new Criteria(((TableField) tm.getIdField()).getFieldName(), Criteria.EQ, id));
				}else if(tm.getIdField() instanceof CompositeKey){
					CompositeKey tc = (CompositeKey) tm.getIdField();
					
					CriteriaGroup cg = new CriteriaGroup();
					
					// Compared by class name, so an instance of a subclass of the key class is
					// rejected.
					if(tc.getCompositeKeyClass().getName().equals(id.getClass().getName())){
						for(TableField tf : tc.getKeyGroup()){
							cg.addCriteria(new Criteria(tf.getFieldName(), Criteria.EQ, BeanUtil.getObjectValue(id, tf.getProperty())));
						}
						queryCriterias.add(cg);
						return executeQueryAsSingleObject(queryCriterias, null);
					}else{
						throw new SQLException("Invalid compoiste key class!");
					}
				}
				return executeQueryAsSingleObject(queryCriterias, null);
			}else{
				throw new SQLException("Query class does not contain primary key field!");
			}
		}
	}
	
	/**
	 * Builds one value list per row. With requested fields, values follow fieldName order and
	 * names missing from the result columns are skipped, so asking for [id, name, x] when the
	 * result has only id and name gives two-value rows.
	 */
	private List<Object[]> executeQueryAsArray(String tblName, LinkedList<String> fieldName, LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys) throws SQLException{
		// The local shadows the field, but executeQuery(String) stores the same result set in the
		// field, so closeStatement in finally still closes it when reading fails.
		ResultSet rs = null;
		
		List returnValue = null;
		
		try{
			rs = executeQuery(buildQuery(tblName, fieldName, queryCriterias, orderBys));
			Set<String> fieldSet = new HashSet<String>();
			returnValue = new ArrayList();
			ResultSetMetaData rsmd = null;
			while(rs!=null && rs.next()){
				// Column names are read once from the first row's metadata and reused for every
				// row.
				if(rsmd==null){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						fieldSet.add(rsmd.getColumnName(i));
					}
				}
				
				ArrayList<Object> valueList = new ArrayList<Object>();
					
				// With no requested fields, every column is taken by position.
				if(fieldName==null || fieldName.size()==0){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						valueList.add(rs.getObject(i));
					}
				}else{
					for(String s : fieldName){
						if(fieldSet.contains(s)){
							valueList.add(rs.getObject(s));
						}
					}
				}
				returnValue.add(valueList);
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
			fieldSet.clear();
			fieldSet = null;
		}catch(SQLException e){
			throw e;
		}finally{
			closeStatement();
		}
		
		return returnValue;
	}
	
	/**
	 * Same row walk as executeQueryAsArray, but each row becomes a map keyed by the requested
	 * name, or by column name when no fields were requested.
	 */
	private List<HashMap> executeQueryAsHashMap(String tblName, LinkedList<String> fieldName, LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys) throws SQLException{
		ResultSet rs = null;
		
		List<HashMap> returnValue = null;
		
		try{
			rs = executeQuery(buildQuery(tblName, fieldName, queryCriterias, orderBys));
			Set<String> fieldSet = new HashSet<String>();
			returnValue = new ArrayList<HashMap>();
			ResultSetMetaData rsmd = null;
			while(rs!=null && rs.next()){
				if(rsmd==null){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						fieldSet.add(rsmd.getColumnName(i));
					}
				}
				
				HashMap currRow = new HashMap();
				
				if(fieldName==null || fieldName.size()==0){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						currRow.put(rsmd.getColumnName(i), rs.getObject(i));
					}
					
				}else{
					for(String s : fieldName){
						if(fieldSet.contains(s)){
							Object obj = rs.getObject(s);
							currRow.put(s, obj);
						}
					}
				}
				returnValue.add(currRow);
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
			fieldSet.clear();
			fieldSet = null;
		}catch(SQLException e){
			throw e;
		}finally{
			closeStatement();
		}
		return returnValue;
	}

	/**
	 * Requires a query class. Each row becomes a new instance: non-id columns are copied only when
	 * present and non-null, so the instance keeps its initial values for nulls, and id columns are
	 * handled after.
	 */
	private List<DBObject> executeQueryAsObject(LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys) throws SQLException{
		
		if(queryClass==null){
			throw new SQLException("Query class is null!");
		}
		
		ResultSet rs = null;
		
		List<DBObject> returnValue = null;
		
		try{
			
			Set<String> fieldSet = new HashSet<String>();
			returnValue = new ArrayList<DBObject>();
			ResultSetMetaData rsmd = null;
			
			// Overwrites any table set with setTableName, so object queries always use the
			// mapping's table.
			TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(queryClass);
			this.tableName = parseParam(tm.getTableName());

			rs = executeQuery(buildQuery(tableName, null, queryCriterias, orderBys));
			
			while(rs!=null && rs.next()){
				if(rsmd==null){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						fieldSet.add(rsmd.getColumnName(i));
					}
				}
				
				
				Object idObj = null;
				CompositeKey cKey = null;
				
				// A fresh key object is created per row so rows never share one key instance.
				if(tm.getIdField()!=null && tm.getIdField() instanceof CompositeKey){
					cKey = (CompositeKey) tm.getIdField();
					idObj = BeanUtil.createObject(cKey.getCompositeKeyClass());
				}
				
				DBObject dbObj = (DBObject) BeanUtil.createObject(queryClass);
				
				for(TableField tf : tm.getNoIdFields().values()){
					if(fieldSet.contains(tf.getFieldName())){
						Object obj = rs.getObject(tf.getFieldName());
						if(obj != null){
							BeanUtil.setObjectValue(dbObj, tf.getProperty(), obj);
						}
					}
				}
				
				// The single id column is copied even when its value is null.
				if(tm.getIdField()!=null && tm.getIdField() instanceof TableField){
					TableField idTf = (TableField) tm.getIdField();
					if(fieldSet.contains(idTf.getFieldName())){
						BeanUtil.setObjectValue(dbObj, idTf.getProperty(), rs.getObject(idTf.getFieldName()));
					}
				}
				
				if(idObj != null){
					// Key columns are read without the fieldSet check, so each must be present in
					// the result or getObject throws. The key object is reassigned after every
					// property, ending fully filled.
					for(TableField tf : tm.getIdFields().values()){
						Object obj = rs.getObject(tf.getFieldName());
						if(idObj != null && tm.getIdFields().containsKey(tf.getProperty())){
							BeanUtil.setObjectValue(idObj, tf.getProperty(), obj);
							BeanUtil.setObjectValue(dbObj, cKey.getProperty(), idObj);
						}
					}
				}
				
				returnValue.add(dbObj);
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
			fieldSet.clear();
			fieldSet = null;
		}catch(SQLException e){
			throw e;
		}finally{
			// Resets the limit so a limit set for this query does not carry into the next one.
			setLimit(0, 0);
			closeStatement();
		}
		return returnValue;
	}
	
	/**
	 * Fetches at most one row and returns null when none matches. SQLExceptions are rethrown,
	 * while any other exception is printed and also yields null.
	 */
	private Object executeQueryAsSingleObject(LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys) throws SQLException{
		try{
			if(queryClass==null){
				throw new SQLException("Query class is null!");
			}
			
			ResultSet rs = null;
			
			DBObject returnValue = null;
			
			try{
				
				Set<String> fieldSet = new HashSet<String>();
				
				ResultSetMetaData rsmd = null;
				
				// Replaces only limit; limitTo keeps its current value.
				setLimit(1);
				
				TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(queryClass);
				this.tableName = parseParam(tm.getTableName());
				
				// The public no-argument variant passes the instance's order-by list, which is
				// never null, so this default id ordering applies only to callers passing null,
				// such as findById.
				if(tm.getIdField()!=null){
					if(orderBys == null){
						orderBys = new LinkedList<String>();
						for(TableField tf : tm.getIdFields().values()){
							orderBys.add(tf.getFieldName());
						}
					}
				}

				rs = executeQuery(buildQuery(tableName, null, queryCriterias, orderBys));
				
				Object idObj = null;
				CompositeKey cKey = null;
				
				if(tm.getIdField()!=null && tm.getIdField() instanceof CompositeKey){
					cKey = (CompositeKey) tm.getIdField();
					idObj = BeanUtil.createObject(cKey.getCompositeKeyClass());
				}
				
				if(rs!=null && rs.next()){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						fieldSet.add(rsmd.getColumnName(i));
					}
					
					returnValue = (DBObject) BeanUtil.createObject(queryClass);
					
					for(TableField tf : tm.getNoIdFields().values()){
						if(fieldSet.contains(tf.getFieldName())){
							Object obj = rs.getObject(tf.getFieldName());
							if(obj != null){
								BeanUtil.setObjectValue(returnValue, tf.getProperty(), obj);
							}
						}
					}
					
					if(tm.getIdField()!=null && tm.getIdField() instanceof TableField){
						TableField idTf = (TableField) tm.getIdField();
						if(fieldSet.contains(idTf.getFieldName())){
							BeanUtil.setObjectValue(returnValue, idTf.getProperty(), rs.getObject(idTf.getFieldName()));
						}
					}
					
					if(idObj != null){
						for(TableField tf : tm.getIdFields().values()){
							Object obj = rs.getObject(tf.getFieldName());
							if(idObj != null && tm.getIdFields().containsKey(tf.getProperty())){
								BeanUtil.setObjectValue(idObj, tf.getProperty(), obj);
								BeanUtil.setObjectValue(returnValue, cKey.getProperty(), idObj);
							}
						}
					}
				}
				if(rs!=null){
					rs.close();
					rs = null;
				}
				fieldSet.clear();
				fieldSet = null;
			}catch(SQLException e){
				throw e;
			}finally{
				setLimit(0, 0);
				closeStatement();
			}
			return returnValue;
		}catch(SQLException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Runs caller SQL after placeholder substitution and maps each row like the criteria-based
	 * variant; tableName is untouched, but the limit is still reset afterwards.
	 */
	public List executeQueryAsObject(String qs) throws SQLException{
		
		if(queryClass==null){
			throw new SQLException("Query class is null!");
		}
		
		ResultSet rs = null;
		
		List<DBObject> returnValue = new ArrayList<DBObject>();
		
		try{
			
			Set<String> fieldSet = new HashSet<String>();
			ResultSetMetaData rsmd = null;
			
			TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(queryClass);

			rs = executeQuery(qs);
			
			while(rs!=null && rs.next()){
				
				Object idObj = null;
				CompositeKey cKey = null;
				
				if(tm.getIdField()!=null && tm.getIdField() instanceof CompositeKey){
					cKey = (CompositeKey) tm.getIdField();
					idObj = BeanUtil.createObject(cKey.getCompositeKeyClass());
				}
				
				if(rsmd==null){
					rsmd = rs.getMetaData();
					for(int i=1; i<=rsmd.getColumnCount(); i++){
						fieldSet.add(rsmd.getColumnName(i));
					}
				}
				
				DBObject dbObj = (DBObject) BeanUtil.createObject(queryClass);
				
				for(TableField tf : tm.getNoIdFields().values()){
					if(fieldSet.contains(tf.getFieldName())){
						Object obj = rs.getObject(tf.getFieldName());
						if(obj != null){
							BeanUtil.setObjectValue(dbObj, tf.getProperty(), obj);
						}
					}
				}
				
				if(tm.getIdField()!=null && tm.getIdField() instanceof TableField){
					TableField idTf = (TableField) tm.getIdField();
					if(fieldSet.contains(idTf.getFieldName())){
						BeanUtil.setObjectValue(dbObj, idTf.getProperty(), rs.getObject(idTf.getFieldName()));
					}
				}
				
				if(idObj != null){
					for(TableField tf : tm.getIdFields().values()){
						Object obj = rs.getObject(tf.getFieldName());
						if(idObj != null && tm.getIdFields().containsKey(tf.getProperty())){
							BeanUtil.setObjectValue(idObj, tf.getProperty(), obj);
							BeanUtil.setObjectValue(dbObj, cKey.getProperty(), idObj);
						}
					}
				}
				
				returnValue.add(dbObj);
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
			fieldSet.clear();
			fieldSet = null;
		}catch(SQLException e){
			throw e;
		}finally{
			setLimit(0, 0);
			closeStatement();
		}
		return returnValue;
	}
	
	/**
	 * Maps only the first row of caller SQL and adds no limit clause; remaining rows are dropped
	 * when the result set is closed, and null is returned when there are none.
	 */
	public Object executeQueryAsSingleObject(String qs) throws SQLException{
		
		if(queryClass==null){
			throw new SQLException("Query class is null!");
		}
		
		ResultSet rs = null;
		
		DBObject returnValue = null;
		
		try{
			
			Set<String> fieldSet = new HashSet<String>();
			ResultSetMetaData rsmd = null;
			
			TableMapping tm = TableMappingUtil.getInstance().buildTableMapping(queryClass);

			rs = executeQuery(qs);
			
			Object idObj = null;
			CompositeKey cKey = null;
			
			// The key object is created before checking for a row, so it is built even when the
			// result is empty.
			if(tm.getIdField()!=null && tm.getIdField() instanceof CompositeKey){
				cKey = (CompositeKey) tm.getIdField();
				idObj = BeanUtil.createObject(cKey.getCompositeKeyClass());
			}
			

			if(rs!=null && rs.next()){
				
				rsmd = rs.getMetaData();
				for(int i=1; i<=rsmd.getColumnCount(); i++){
					fieldSet.add(rsmd.getColumnName(i));
				}
				
				returnValue = (DBObject) BeanUtil.createObject(queryClass);
				
				for(TableField tf : tm.getNoIdFields().values()){
					if(fieldSet.contains(tf.getFieldName())){
						Object obj = rs.getObject(tf.getFieldName());
						if(obj != null){
							BeanUtil.setObjectValue(returnValue, tf.getProperty(), obj);
						}
					}
				}
				
				if(tm.getIdField()!=null && tm.getIdField() instanceof TableField){
					TableField idTf = (TableField) tm.getIdField();
					if(fieldSet.contains(idTf.getFieldName())){
						BeanUtil.setObjectValue(returnValue, idTf.getProperty(), rs.getObject(idTf.getFieldName()));
					}
				}

				if(idObj != null){
					for(TableField tf : tm.getIdFields().values()){
						Object obj = rs.getObject(tf.getFieldName());
						if(idObj != null && tm.getIdFields().containsKey(tf.getProperty())){
							BeanUtil.setObjectValue(idObj, tf.getProperty(), obj);
							BeanUtil.setObjectValue(returnValue, cKey.getProperty(), idObj);
						}
					}
				}
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
			fieldSet.clear();
			fieldSet = null;
		}catch(SQLException e){
			throw e;
		}finally{
			setLimit(0, 0);
			closeStatement();
		}
		return returnValue;
	}
	
	
	
	private ResultSet executeQuery(String tblName, LinkedList<String> fieldName, LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys) throws SQLException{
		return executeQuery(buildQuery(tblName, fieldName, queryCriterias, orderBys));
	}
	
	/**
	 * Assembles, in order: select, optional distinct, columns joined by " ," or "*", from
	 * db.table, optional index hint, where plus each criteria entry's string form, order by, and
	 * limit. For example, fields [id, name] on app.users with addOrderBy("id", false) and
	 * setLimit(10) yields "select id ,name from app.users where ... order by id desc limit 10".
	 * The SQL is also logged here.
	 */
	private String buildQuery(String tblName, LinkedList<String> fieldName, LinkedList<QueryInterface> queryCriterias, LinkedList<String> orderBys){
		StringBuffer sb = new StringBuffer();
		
		sb.append("select ");
		
		if(distinct){
			sb.append("distinct ");
		}
		
		if(fieldName != null && fieldName.size() != 0){
			sb.append(DBUtil.join(fieldName, " ,") + " from " + this.dbName + "." + tblName);
		}else{
			sb.append("* from " + this.dbName + "." + tblName);
		}
		
		if(indexHints!=null && !indexHints.trim().equals("")){
			sb.append(" use index (" + indexHints + ")");
		}
		
		if(queryCriterias!=null && queryCriterias.size() > 0){
			sb.append(" where ");
			
			for(QueryInterface qi : queryCriterias){
				sb.append(qi);
			}
			
			
		}
		
		// ordering comes from the order-by list passed in
		if(orderBys!=null && orderBys.size() > 0){
			sb.append(" order by " + DBUtil.join(orderBys, " ,"));
		}
		
		// limitTo > 0 selects the two-value form; otherwise a positive limit alone gives " limit
		// 10".
		if(limit > 0 || limitTo > 0){
			if(limitTo > 0){
				sb.append(" limit " + limit + ", " + limitTo);
			}else{
				sb.append(" limit " + limit);
			}
		}
		DBUtil.logSQL(sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Used as-is by array, map and raw ResultSet queries; object queries replace it from the
	 * mapping.
	 */
	public void setTableName(String tblName){
		this.tableName = tblName;
	}
	
	public void addField(String fieldName){
		this.fieldName.add(fieldName);
	}
	
	/**
	 * Goes through addCriteria(Criteria), so an AND is inserted automatically when needed.
	 */
	public void addCriteria(String fieldName, String operator, Object value){
		addCriteria(new Criteria(fieldName, operator, value));
	}
	
	public void addEQ(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.EQ, value));
	}
	
	public void addGTE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.GTE, value));
	}
	
	public void addGT(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.GT, value));
	}
	
	public void addLTE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LTE, value));
	}
	
	public void addLT(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LT, value));
	}
	
	public void addIN(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.IN, value));
	}
	
	public void addLIKE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LIKE, value));
	}
	
	public void addNotEQ(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.NOT_EQ, value));
	}
	
	public void addNotIN(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.NOT_IN, value));
	}
	
	public void addBetween(String fieldName, Object valueFrom, Object valueTo){
		addCriteria(new Criteria(fieldName, Criteria.BETWEEN, valueFrom, valueTo));
	}
	
	/**
	 * Connectors are appended without checks; addCriteria adds AND only when the last entry is not
	 * a Condition, so addEQ(a), addOR(), addEQ(b) yields [a, OR, b].
	 */
	public void addCondition(Condition condition){
		this.queryCriterias.add(condition);
	}
	
	public void addOR(){
		this.queryCriterias.add(Condition.OR);
	}
	
	public void addAND(){
		this.queryCriterias.add(Condition.AND);
	}
	
	/**
	 * Two plain criteria in a row get an AND between them: addEQ(a), addEQ(b) gives [a, AND, b].
	 * The first entry never gets a leading connector.
	 */
	public void addCriteria(Criteria criteria){
		if(queryCriterias.size() > 0 && !(queryCriterias.toArray()[queryCriterias.size()-1] instanceof Condition)){
			queryCriterias.add(Condition.AND);
		}
		
		this.queryCriterias.add(criteria);
	}
	
	/**
	 * Same rule as for single criteria, so a group joins the preceding entry with AND unless a
	 * connector was added.
	 */
	public void addCriteria(CriteriaGroup group){
		if(queryCriterias.size() > 0 && !(queryCriterias.toArray()[queryCriterias.size()-1] instanceof Condition)){
			queryCriterias.add(Condition.AND);
		}
		
		this.queryCriterias.add(group);
	}
	
	/**
	 * Text is appended verbatim and may already carry a direction.
	 */
	public void addOrderBy(String fieldName){
		this.orderBys.add(fieldName);
	}
	
	/**
	 * Descending appends " desc" unless the trimmed name already ends with DESC in any case:
	 * ("created", false) gives "created desc" and ("created DESC", false) stays unchanged.
	 * Ascending adds the name as given.
	 */
	public void addOrderBy(String fieldName, boolean asc){
		if(!asc && !fieldName.trim().toUpperCase().endsWith("DESC")){
			this.orderBys.add(fieldName + " desc");
		}else{
			this.orderBys.add(fieldName);
		}
	}

	/**
	 * Closes the statement, then the result set, and nulls both fields; with nothing open it only
	 * logs.
	 */
	public void closeStatement() throws SQLException {

		DBUtil.logForDebug("[DBQuery] Call Close Statement, Statement ID: " + (stmt==null?"NULL":stmt.toString()));
		
		if(stmt!=null){
			stmt.close();
		}
		stmt = null;
		if(rs!=null){
			rs.close();
		}
		rs = null;
	}
	

	/**
	 * Same text as toString; placeholders are not substituted.
	 */
	public String getQuery(){
		return buildQuery(tableName, fieldName, queryCriterias, orderBys);
	}
	
	// Replaces each ${name} placeholder with the matching parameter value
	private String parseParam(String inputStr){
		// With no parameters the input is returned unchanged. Keys are visited in HashMap order,
		// which is unspecified, so a value that itself contains a placeholder may or may not be
		// replaced; with db_name=app and table_name=users, "${db_name}.${table_name}" becomes
		// "app.users".
		if(this.parameters.size() == 0){
			return inputStr;
		}
		
		Iterator<String> i = this.parameters.keySet().iterator();
		
		while(i.hasNext()){
			String key = i.next();
			// The key is placed inside the regex pattern unescaped, and the value is replacement
			// text in which '$' and '\' have special meaning.
			inputStr = inputStr.replaceAll("\\$\\{" + key + "\\}", this.parameters.get(key));
		}
		
		return inputStr;
	}
	
}
