/*
 * Tests the batch mode of DBConnection against fresh tables from DatabaseFixture. Writes queued
 * after setBatchMode stay unwritten until commit, which returns how many statements ran. A failing
 * commit or bulk insert rolls back every row and leaves the connection in auto-commit. addBatch
 * with the flag set keeps one object per key, and the bulk insert methods skip keys already seen.
 * count and note read the table through the same connection, so queued rows only show up after
 * commit.
 */
package com.dralenia.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class BatchTest extends DatabaseFixture {
	private int count(String table) throws SQLException {
		// Counts rows by fetching them all and taking the size of the list.
		return conn.createQuery().executeQueryAsHashMap("select * from " + BRANCH_DB + "." + table).size();
	}

	private String note(int memberId, String room) throws SQLException {
		return ((Visit) conn.createQuery().findById(Visit.class, new VisitKey(memberId, room))).getNote();
	}

	@Test
	public void commitWritesTheWholeBatchAndWarnsWhenLarge() throws SQLException {
		Item cup = new Item("cup", 3, "kitchen");
		// The cup is saved before batch mode, so it already has an id when its update is queued.
		conn.save(cup);
		final ArrayList<String> warnings = new ArrayList<String>();
		// Captures the messages sent to the logger shared with DBUtil, so the large-batch warning
		// can be checked.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("com.dralenia.api.db").addHandler(handler);
		try {
			conn.setBatchMode();
			// The threshold is 3 and four statements are queued (two saves in one call, one
			// update, one visit), so commit's count of 4 is above it and the warning fires.
			conn.setAlertBatchSize(3);
			conn.save(new Item("pen", 1, "office"), new Item("pad", 2, "office"));
			cup.setPrice(4);
			conn.update(cup);
			conn.save(new Visit(1, "A1", "batch", null));
			assertEquals(0, count("visit"));
			assertEquals(4, conn.commit());
		} finally {
			// Removed in finally so later tests do not keep collecting into this list.
			Logger.getLogger("com.dralenia.api.db").removeHandler(handler);
		}
		assertEquals(3, count("item"));
		assertEquals(1, count("visit"));
		assertEquals(4, ((Item) conn.createQuery().findById(Item.class, cup.getId())).getPrice(), 0);
		assertTrue(warnings.contains("=== Large batch warning, batch records: 4 ==="));
	}

	@Test
	public void failedBatchIsRolledBack() throws SQLException {
		conn.save(new Visit(1, "A1", "kept", null));
		conn.setBatchMode();
		conn.save(new Item("pen", 1, "office"));
		// The second visit repeats key (1, "A1") from the row saved before batch mode, so commit
		// fails on the primary key.
		conn.save(new Visit(2, "A1", "new", null), new Visit(1, "A1", "duplicate", null));
		try {
			conn.commit();
			fail("a duplicate key was written");
		} catch (SQLException e) {
			// rolled back
		}
		assertTrue(conn.getConnection().getAutoCommit());
		assertEquals(0, count("item"));
		// Only the row saved before batch mode is left; visit (2, "A1") went back along with the
		// item.
		assertEquals(1, count("visit"));
		assertEquals("kept", note(1, "A1"));

		try {
			// The fixture's check on the price column rejects -1, and the valid pen in the same
			// call must not be written either.
			conn.insertBatchPreparedStatement(new Item("pen", 1, "office"), new Item("refund", -1, "office"));
			fail("a price below zero was written");
		} catch (SQLException e) {
			// rolled back
		}
		assertTrue(conn.getConnection().getAutoCommit());
		assertEquals(0, count("item"));
	}

	@Test
	public void batchRunsItsStatementsInTheirOrder() throws SQLException {
		Tag red = new Tag("red");
		conn.save(red);
		conn.setBatchMode();
		conn.delete(red);
		// Label is unique, so the save succeeds only if the delete ahead of it runs first.
		conn.save(new Tag("red"));
		assertEquals(2, conn.commit());
		assertNull(conn.createQuery().findById(Tag.class, red.getId()));
		assertEquals(1, count("tag"));
	}

	@Test
	public void addBatchKeepsTheLaterObjectOfOneKeyAcrossCommits() throws SQLException {
		conn.addBatch(true, new Visit(1, "A1", "earlier", null), new Visit(1, "A1", "later", null));
		// Two objects with one key count as a single entry, and the later object wins.
		assertEquals(1, conn.getBatchSize());
		conn.commit();
		assertEquals("later", note(1, "A1"));

		conn.addBatch(true, new Visit(1, "A1", "next batch", null));
		conn.commit();
		assertEquals("next batch", note(1, "A1"));
		// The second batch replaces the row instead of adding one or failing on the key.
		assertEquals(1, count("visit"));
	}

	@Test
	public void bulkInsertsSkipDuplicates() throws SQLException {
		// Key (1, "A1") appears twice, so 2 of the 3 rows are written and the first note, "one",
		// stays.
		assertEquals(2, conn.insertBatch(new Visit(1, "A1", "one", null), new Visit(2, "A1", "two", null), new Visit(1, "A1", "again", null)));
		// (2, "A1") was written by the call before, so again 2 of 3 are written.
		assertEquals(2, conn.insertBatchPreparedStatement(new Visit(3, "A1", "three", null), new Visit(2, "A1", "again", null), new Visit(4, "A1", "four", null)));
		assertEquals(4, count("visit"));
		assertEquals("one", note(1, "A1"));
		assertEquals(2, conn.insertBatch(new Item("pen", 1, "office"), new Item("pad", 2, "office")));
		assertEquals(2, conn.insertBatchPreparedStatement(new Tag("red"), new Tag("blue")));
		assertEquals(2, count("item"));
		assertEquals(2, count("tag"));
	}
}
