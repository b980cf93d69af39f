/*
 * Loads one database settings file per name and turns it into pooled JDBC connections. getInstance
 * caches a DBUtil per settings name. getConnection builds a DBConnection and fills it from one of
 * up to four lazily created pools, chosen by the root and read-only flags. closeConnection must be
 * given the same flags so the connection goes back to that pool. Each pool setting is looked up
 * under a pool-specific key first, then under a shared key. The static helpers check criteria
 * operators, format values and write to one shared logger.
 */
package com.dralenia.api.db.util;

import com.dralenia.api.db.DBConnection;
import com.dralenia.api.db.DBPool;
import com.dralenia.api.db.query.Criteria;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class DBUtil {
	private static final Logger logger = Logger.getLogger("com.dralenia.api.db");
	/**
	 * The operator whitelist that isValidCriteria checks input against.
	 */
	private static final String[] criteriaOperators = { Criteria.EQ, Criteria.NOT_EQ, Criteria.GT, Criteria.LT, Criteria.GTE, Criteria.LTE, Criteria.BETWEEN, Criteria.IN, Criteria.NOT_IN, Criteria.LIKE };
	/**
	 * One instance per settings name for the life of the JVM, guarded by the synchronized
	 * getInstance.
	 */
	private static HashMap<String, DBUtil> instances = new HashMap<String, DBUtil>();

	private String propertyName;
	private Properties properties = new Properties();
	/**
	 * Keyed by "root", "root_readonly", "branch" or "branch_readonly" and filled by getPool under
	 * the instance lock.
	 */
	private HashMap<String, DBPool> pools = new HashMap<String, DBPool>();

	private DBUtil(String propertyName) throws SQLException {
		this.propertyName = propertyName;
		// The classpath is tried first, so a resource shadows a file of the same name; the name is
		// opened as a file path only when no such resource exists.
		InputStream in = DBUtil.class.getClassLoader().getResourceAsStream(propertyName);
		try {
			if (in == null)
				in = new FileInputStream(propertyName);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any read failure, a missing file included, surfaces as SQLException and keeps the
			// cause's message in its text.
			throw new SQLException("Cannot read database settings " + propertyName + ": " + e.getMessage());
		}
	}

	/**
	 * A failed load is not cached, so the next call with that name reads the settings again.
	 */
	public static synchronized DBUtil getInstance(String propertyName) throws SQLException {
		DBUtil instance = instances.get(propertyName);
		if (instance == null) {
			instance = new DBUtil(propertyName);
			instances.put(propertyName, instance);
		}
		return instance;
	}

	/**
	 * Only root and readOnly pick the pool; branch and orgId go to the DBConnection alone.
	 */
	public DBConnection getConnection(boolean root, boolean branch, String orgId, boolean readOnly) throws SQLException {
		DBConnection conn = new DBConnection(propertyName, root, branch, orgId, readOnly);
		conn.setConnection(getPool(root, readOnly).getConnection());
		return conn;
	}

	/**
	 * The flags must match those used in getConnection, because they choose which pool takes the
	 * connection back.
	 */
	public void closeConnection(Connection connection, boolean root, boolean readOnly) throws SQLException {
		getPool(root, readOnly).closeConnection(connection);
	}

	public int getStatementTimeout() {
		String timeout = properties.getProperty("statement_timeout");
		// A missing key gives 0; a non-numeric value throws NumberFormatException.
		return timeout == null ? 0 : Integer.parseInt(timeout.trim());
	}

	private synchronized DBPool getPool(boolean root, boolean readOnly) throws SQLException {
		// For example, root=false and readOnly=true give "branch_readonly".
		String name = (root ? "root" : "branch") + (readOnly ? "_readonly" : "");
		DBPool pool = pools.get(name);
		if (pool == null) {
			// These three settings are passed on even when null, because only the optional ones
			// below are checked first.
			pool = new DBPool(name, getSetting(name, "url"), getSetting(name, "username"), getSetting(name, "password"));
			if (getSetting(name, "driver") != null)
				pool.setDriver(getSetting(name, "driver"));
			if (getSetting(name, "pool_size") != null)
				pool.setPoolSize(Integer.parseInt(getSetting(name, "pool_size")));
			if (getSetting(name, "max_connection") != null)
				pool.setMaxConnection(Integer.parseInt(getSetting(name, "max_connection")));
			// initPool runs before the pool is stored, so if it throws nothing is cached and the
			// next call builds the pool again.
			pool.initPool();
			pools.put(name, pool);
		}
		return pool;
	}

	private String getSetting(String poolName, String key) {
		// For pool "branch" and key "url" this reads "branch.url", and falls back to "url" when
		// that is missing. Values are trimmed, and null comes back only when both keys are absent.
		String value = properties.getProperty(poolName + "." + key, properties.getProperty(key));
		return value == null ? null : value.trim();
	}

	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}

	public static boolean isValidCriteria(String criteria) {
		for (String operator : criteriaOperators) {
			// Case and surrounding spaces are ignored on both sides, so " LIKE " can match; a null
			// argument throws NullPointerException.
			if (operator.trim().equalsIgnoreCase(criteria.trim()))
				return true;
		}
		return false;
	}

	public static String getValueFormat(Object value) {
		return BeanUtil.getValueFormat(value);
	}

	public static void logForDebug(String message) {
		// logForDebug, logSQL and debug all log at FINE, so their output appears only when the
		// logger's level allows FINE.
		logger.fine(message);
	}

	public static void logSQL(String message) {
		logger.fine(message);
	}

	public static void debug(String message) {
		logger.fine(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void warning(String message) {
		logger.warning(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}
}
