/*
 * Runs the single-object writes of DBConnection against the fixture's tables: save, update,
 * replace, delete, createReplace, createIgnore, saveOrUpdate, saveIfNotExist and isExisted. Each
 * write is checked by reading the row back through a query on the same connection. The last test
 * opens a second connection for an organization and checks that its rows land only in that
 * organization's database.
 */
package com.dralenia.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralenia.api.db.util.DBUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class DBConnectionTest extends DatabaseFixture {
	private Item findItem(int id) throws SQLException {
		return (Item) conn.createQuery().findById(Item.class, id);
	}

	private Visit findVisit(int memberId, String room) throws SQLException {
		return (Visit) conn.createQuery().findById(Visit.class, new VisitKey(memberId, room));
	}

	@Test
	public void saveUpdateDeleteAndReplace() throws SQLException {
		Item item = new Item("pen", 1.25, "office");
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so saving under it checks that 1.25
		// still reaches the database as a number; the old locale is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			conn.save(item);
		} finally {
			Locale.setDefault(locale);
		}
		assertNotNull(item.getId());
		assertEquals(1.25, findItem(item.getId()).getPrice(), 0);

		item.setPrice(2.5);
		conn.update(item);
		assertEquals(2.5, findItem(item.getId()).getPrice(), 0);

		item.setName("ink pen");
		conn.replace(item);
		assertEquals("ink pen", findItem(item.getId()).getName());
		// The first recorded statement must be the replace, written in its "set" form against the
		// branch database.
		assertTrue(conn.getStatementList().get(0).contains("replace " + BRANCH_DB + ".item set"));

		conn.delete(item);
		assertNull(findItem(item.getId()));

		Tag tag = new Tag("red");
		tag.setScore(12.5);
		conn.save(tag);
		// The id comes from the uuid generator on Tag, whose length of 12 fits the varchar(12) key
		// column.
		assertEquals(12, tag.getId().length());
		Tag found = (Tag) conn.createQuery().findById(Tag.class, tag.getId());
		assertEquals("red", found.getLabel());
		assertEquals(12.5, found.getScore(), 0);
	}

	@Test
	public void createReplaceUpdatesAndCreateIgnoreSkipsAnExistingRow() throws SQLException {
		Timestamp visitedAt = Timestamp.valueOf("2026-03-01 10:30:00");
		conn.createReplace(new Visit(7, "A1", "first", visitedAt));
		conn.createReplace(new Visit(7, "A1", "second", visitedAt));
		assertEquals("second", findVisit(7, "A1").getNote());
		// Compared by getTime, because the value read back may be a different Date subclass than
		// the Timestamp that was saved.
		assertEquals(visitedAt.getTime(), findVisit(7, "A1").getVisitedAt().getTime());

		Visit duplicate = new Visit(7, "A1", "ignored", visitedAt);
		duplicate.createIgnore();
		// The object is marked createIgnore, so commitToDB leaves the existing row alone and the
		// row count stays 1.
		conn.commitToDB(duplicate);
		assertEquals("second", findVisit(7, "A1").getNote());
		assertEquals(1, conn.createQuery().executeQueryAsHashMap("select * from " + BRANCH_DB + ".visit").size());
	}

	@Test
	public void saveOrUpdateAndSaveIfNotExistFollowTheRow() throws SQLException {
		Item item = new Item("cup", 3, "kitchen");
		conn.saveOrUpdate(item);
		assertNotNull(item.getId());
		// A fresh Item has no id, so it cannot match a row.
		assertFalse(conn.isExisted(new Item()));
		assertTrue(conn.isExisted(item));

		item.setCategory("office");
		conn.saveOrUpdate(item);
		assertEquals("office", findItem(item.getId()).getCategory());

		Visit visit = new Visit(1, "B2", "new", null);
		conn.saveIfNotExist(visit);
		assertEquals("new", findVisit(1, "B2").getNote());
		visit.setNote("changed");
		// The row exists, so the changed note is not written.
		conn.saveIfNotExist(visit);
		assertEquals("new", findVisit(1, "B2").getNote());
	}

	@Test
	public void saveThroughAnOrganizationConnectionLandsInItsDatabase() throws SQLException {
		// branch=false with organization "42" names the database "dralenia_organization_42". The
		// tables there are created the same way as in the fixture.
		DBConnection org = DBUtil.getInstance(SETTINGS).getConnection(false, false, "42", false);
		try {
			createTables(org);
			org.save(new Item("org item", 1, null));
			DBQuery query = org.createQuery();
			query.setQueryClass(Item.class);
			List items = query.executeQueryAsObject("select * from ${db_name}.${table_name} where name = 'org item'");
			assertEquals(1, items.size());
			assertEquals("dralenia_organization_42", query.getDBName());
			// The branch database got nothing, so the save went only to the organization's
			// database.
			assertTrue(conn.createQuery().executeQueryAsHashMap("select * from " + BRANCH_DB + ".item").isEmpty());
		} finally {
			// Closed in finally so the pooled connection goes back even when an assertion fails.
			org.close();
		}
	}
}
