/*
 * Runs the DBUtil entry points against the settings used by the test fixture. It covers a root
 * connection doing raw SQL and handing a connection back to the pool. It also checks the pool
 * maximum, a read-only pool refusing writes, and a statement being cancelled at the configured
 * timeout.
 */
package com.dralenia.api.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralenia.api.db.DBConnection;
import com.dralenia.api.db.DBQuery;
import com.dralenia.api.db.Item;
import com.dralenia.api.db.DatabaseFixture;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DBUtilTest {
	private DBUtil util() throws SQLException {
		return DBUtil.getInstance(DatabaseFixture.SETTINGS);
	}

	@Test
	public void rawUpdateAndQueryRoundTrip() throws SQLException {
		// root=true selects the root pool and database, which the select below names directly.
		DBConnection conn = util().getConnection(true, false, null, false);
		try {
			DBQuery query = conn.createQuery();
			query.executeUpdate("create database if not exists " + conn.getDBName());
			query.executeUpdate("create or replace table " + conn.getDBName() + ".setting (name varchar(20), value int)");
			// executeUpdate returns the number of affected rows: two inserted.
			assertEquals(2, query.executeUpdate("insert into " + conn.getDBName() + ".setting values ('a', 1), ('b', 2)"));
			List<HashMap<String, Object>> rows = query.executeQueryAsHashMap("select name, value from littlecloud_root_production.setting where value > 1");
			assertEquals(1, rows.size());
			assertEquals("b", rows.get(0).get("name"));
			// The int column comes back as an Integer, so it equals the boxed 2.
			assertEquals(2, rows.get(0).get("value"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void closedConnectionIsServedAgainAndPoolRefusesPastMaximum() throws SQLException {
		DBConnection first = util().getConnection(false, true, null, false);
		Connection pooled = first.getConnection();
		first.close();

		// max_connection is 4: the pool hands out four, the returned one among them, and refuses a fifth
		ArrayList<DBConnection> taken = new ArrayList<DBConnection>();
		try {
			boolean reused = false;
			for (int i = 0; i < 4; i++) {
				taken.add(util().getConnection(false, true, null, false));
				// Compared by identity, so the test proves the same physical connection was handed
				// out again.
				reused |= taken.get(i).getConnection() == pooled;
			}
			assertTrue(reused);
			try {
				util().getConnection(false, true, null, false);
				fail("a fifth connection was handed out");
			} catch (SQLException e) {
				assertEquals("Connection pool maximum size exceeded", e.getMessage());
			}
		} finally {
			for (DBConnection conn : taken)
				conn.close();
		}
	}

	@Test
	public void readOnlyConnectionRefusesWrites() throws SQLException {
		// readOnly=true selects the "branch_readonly" pool.
		DBConnection conn = util().getConnection(false, true, null, true);
		try {
			conn.commitToDB(new Item("pen", 1, null));
			fail("a read-only connection wrote");
		} catch (SQLException e) {
			assertEquals("Database is read only", e.getMessage());
		} finally {
			conn.close();
		}
	}

	@Test
	public void statementOutlastingTheTimeoutIsCancelled() throws SQLException {
		DBConnection conn = util().getConnection(false, true, null, false);
		long start = System.currentTimeMillis();
		try {
			// The sleep lasts 5 seconds, so finishing in under 4 shows the statement_timeout from
			// the settings cancelled it.
			conn.createQuery().executeQuery("select sleep(5)");
			fail("the statement was not cancelled");
		} catch (SQLException e) {
			assertTrue(System.currentTimeMillis() - start < 4000);
		} finally {
			conn.close();
		}
	}
}
