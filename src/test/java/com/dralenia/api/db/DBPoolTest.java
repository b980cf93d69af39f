/*
 * Exercises DBPool directly, without DBUtil, using the plain url, username and password keys of
 * the test settings file. It checks a pool built on a MySQL DataSource, trimming idle connections
 * to a minimum, a forced close against an ordinary return, replacing a connection closed by its
 * caller, and the two text reports. The reports are read while another thread is taking and
 * closing connections.
 */
package com.dralenia.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class DBPoolTest {
	private Properties settings = new Properties();

	@Before
	public void readSettings() throws IOException {
		settings.load(getClass().getClassLoader().getResourceAsStream(DatabaseFixture.SETTINGS));
	}

	private DBPool pool(int size) throws SQLException {
		// The pool name only labels the pool; the settings come straight from the file.
		DBPool pool = new DBPool("test", settings.getProperty("url"), settings.getProperty("username"), settings.getProperty("password"));
		// The size is set before initPool, which creates the connections.
		pool.setPoolSize(size);
		pool.initPool();
		return pool;
	}

	private int report(DBPool pool, String key) {
		// The greedy leading ".*" picks the last occurrence of the key; for a report holding
		// "inpool":2 this returns 2. An absent key leaves the whole report in place, and parseInt
		// then throws NumberFormatException.
		return Integer.parseInt(pool.dumpThreadJson().replaceAll("(?s).*\"" + key + "\":(\\d+).*", "$1"));
	}

	@Test
	public void poolOnDataSourceHandsOutItsConnections() throws SQLException {
		MysqlDataSource ds = new MysqlDataSource();
		ds.setURL(settings.getProperty("url"));
		ds.setUser(settings.getProperty("username"));
		ds.setPassword(settings.getProperty("password"));
		DBPool pool = new DBPool("datasource", ds);
		pool.initPool();
		Connection conn = pool.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select 1 + 1");
		rs.next();
		assertEquals(2, rs.getInt(1));
		pool.closeConnection(conn);
		// Closing through the pool here ends the physical connection instead of keeping it.
		assertTrue(conn.isClosed());
	}

	@Test
	public void trimsDownToItsMinimum() throws SQLException {
		DBPool pool = pool(3);
		pool.setMinConnection(1);
		// Each check removes one idle connection: 3 becomes 2, then 1, and the third call stops at
		// the minimum of 1.
		pool.checkPoolSize();
		assertEquals(2, report(pool, "inpool"));
		pool.checkPoolSize();
		pool.checkPoolSize();
		assertEquals(1, report(pool, "inpool"));
	}

	@Test
	public void forcedCloseEndsTheConnectionAndReportsFollowThePool() throws SQLException {
		DBPool pool = pool(2);
		Connection kept = pool.getConnection();
		Connection closed = pool.getConnection();
		assertNotNull(pool.getConnectionCreateTime(kept));
		// An ordinary return keeps the connection open for reuse, while the forced close below
		// ends its partner.
		pool.closeConnection(kept);
		pool.closeConnection(closed, true);
		assertTrue(closed.isClosed());
		assertFalse(kept.isClosed());

		String json = pool.dumpThreadJson();
		assertTrue(json.contains("\"id\":\"" + kept + "\""));
		assertFalse(json.contains(closed.toString()));
		// The text report numbers connections, so the one remaining connection appears as "1) "
		// followed by its toString.
		assertTrue(pool.dumpThread().contains("1) " + kept));
	}

	@Test
	public void closedConnectionInThePoolIsReplacedAndCountedOnce() throws SQLException {
		DBPool pool = pool(2);
		Connection closed = pool.getConnection();
		pool.getConnection();
		closed.close();
		// A connection closed by its caller and then returned must not be handed out again.
		pool.closeConnection(closed);
		assertFalse(pool.getConnection().isClosed());
		// The replacement takes the place of the closed connection, so the count of current
		// connections stays at 2 and is not bumped to 3.
		assertEquals(2, report(pool, "current"));
	}

	@Test
	public void reportsWhileOtherThreadsGetAndCloseConnections() throws Exception {
		// Size 1 with a forced close each round, so every get in the worker goes through creating
		// a connection.
		final DBPool pool = pool(1);
		final Exception[] failure = new Exception[1];
		Thread worker = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 200; i++)
						pool.closeConnection(pool.getConnection(), true);
				} catch (Exception e) {
					// An exception is kept for the assertion below, because one thrown in the
					// worker thread would not fail the test by itself.
					failure[0] = e;
				}
			}
		};
		worker.start();
		// Reports are built for as long as the worker runs; an exception here fails the test
		// directly.
		while (worker.isAlive()) {
			pool.dumpThread();
			pool.dumpThreadJson();
		}
		assertNull(failure[0]);
	}
}
