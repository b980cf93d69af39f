/*
 * Gives every database test a writable branch connection taken from the shared DBUtil instance for
 * the test settings. The tables are dropped and recreated before each test, so each test starts
 * empty. The connection is closed after each test.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.util.DBUtil;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;

// Opens a branch connection on the throwaway server of scripts/with-mariadb.sh, with fresh tables for the test entities
public abstract class DatabaseFixture {
	public static final String SETTINGS = "test-db.properties";
	public static final String BRANCH_DB = "littlecloud_branch_production";

	protected DBConnection conn;

	@Before
	public void connect() throws SQLException {
		// Flags: not root, branch, no organization, writable.
		conn = DBUtil.getInstance(SETTINGS).getConnection(false, true, null, false);
		createTables(conn);
	}

	@After
	public void close() throws SQLException {
		conn.close();
	}

	public static void createTables(DBConnection conn) throws SQLException {
		// Tables go into the connection's own database, so the organization test can reuse this
		// method.
		String db = conn.getDBName();
		DBQuery query = conn.createQuery();
		query.executeUpdate("create database if not exists " + db);
		query.executeUpdate("drop table if exists " + db + ".item, " + db + ".tag, " + db + ".visit");
		// The price check rejects negative prices, and the batch rollback test relies on that.
		query.executeUpdate("create table " + db + ".item (id int auto_increment primary key, name varchar(40) not null, price decimal(10,2) check (price >= 0), category varchar(20))");
		// The unique label is what the batch ordering test relies on.
		query.executeUpdate("create table " + db + ".tag (tag_id varchar(12) primary key, label varchar(40) unique, score decimal(4,1), uses smallint)");
		query.executeUpdate("create table " + db + ".visit (member_id int, room varchar(10), note varchar(40), visited_at datetime, primary key (member_id, room))");
	}
}
