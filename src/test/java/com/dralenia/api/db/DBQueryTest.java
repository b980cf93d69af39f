/*
 * Tests DBQuery, and the MySQLAdaptor and Criteria it builds on, against four items and one visit
 * written before each test. Criteria, groups, ordering, limits, distinct fields and index hints
 * are added to the query, then run as objects, arrays or maps. names runs the current query and
 * clears it, so each step starts from empty criteria. Further tests cover findById with each kind
 * of key, raw SQL with ${db_name} and ${table_name} placeholders, rejecting operators outside the
 * whitelist, and formatting dates from several threads at once.
 */
package com.dralenia.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dralenia.api.db.adaptor.MySQLAdaptor;
import com.dralenia.api.db.mapping.CompositeKey;
import com.dralenia.api.db.mapping.TableField;
import com.dralenia.api.db.query.Condition;
import com.dralenia.api.db.query.Criteria;
import com.dralenia.api.db.query.CriteriaGroup;
import com.dralenia.api.db.query.QueryInterface;
import com.dralenia.api.db.util.TableMappingUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DBQueryTest extends DatabaseFixture {
	private DBQuery query;

	@Before
	public void fill() throws SQLException {
		// Prices run pen 1.5, pad 2, cup 3, pan 12, and pad has no category; the traces below rely
		// on these values.
		conn.save(new Item("pen", 1.5, "office"), new Item("cup", 3, "kitchen"), new Item("pan", 12, "kitchen"), new Item("pad", 2, null));
		conn.save(new Visit(1, "A1", "morning", Timestamp.valueOf("2026-03-01 09:00:00")));
		query = conn.createQuery();
		query.setQueryClass(Item.class);
	}

	private String names() throws SQLException {
		// Names are joined with spaces in result order, so each assertion checks both which rows
		// came back and their order.
		StringBuffer names = new StringBuffer();
		for (Object item : query.executeQueryAsObject())
			names.append(((Item) item).getName() + " ");
		query.clearParameters();
		// The query class is set again after clearing, so the next step still queries items.
		query.setQueryClass(Item.class);
		return names.toString().trim();
	}

	@Test
	public void eachCriteriaKindSelectsItsRows() throws SQLException {
		query.addEQ("category", "kitchen");
		query.addOrderBy("price", false);
		// The two kitchen items ordered by price descending: pan (12), then cup (3).
		assertEquals("pan cup", names());

		query.addGT("price", 2);
		query.addLTE("price", 12);
		query.addNotEQ("name", "pan");
		// Above 2 and at most 12 leaves cup and pan, and then pan is excluded by name.
		assertEquals("cup", names());

		query.addIN("name", Arrays.asList("pen", "pad"));
		query.addOrderBy("name");
		assertEquals("pad pen", names());

		query.addNotIN("category", Arrays.asList("office"));
		query.addLIKE("name", "p%");
		// Pen is excluded as office. Pad drops out as well: in SQL, NOT IN against a null category
		// is never true.
		assertEquals("pan", names());

		query.addBetween("price", 1, 2);
		query.addOrderBy("price");
		// BETWEEN includes both ends, so pen (1.5) and pad (2) both qualify.
		assertEquals("pen pad", names());

		query.addEQ("category", null);
		// Only pad matches, so an EQ with null must select rows whose category is null.
		assertEquals("pad", names());

		query.addNotEQ("category", null);
		query.addLT("price", 3);
		// Not-null category with price below 3 leaves only pen; cup's 3 is not below 3.
		assertEquals("pen", names());
	}

	@Test
	public void criteriaGroupOrderLimitAndDistinct() throws SQLException {
		CriteriaGroup group = new CriteriaGroup(Condition.OR);
		group.addEQ("name", "pen");
		group.addGTE("price", 12);
		query.addEQ("name", "pan");
		query.addOR();
		query.addCriteria(group);
		query.addOrderBy("name");
		// The group is wrapped in parentheses and joined to the outer criteria by the OR added
		// before it.
		assertEquals("select * from littlecloud_branch_production.item where name = \"pan\" OR  (name = \"pen\" OR price >= 12) order by name", query.getQuery());
		assertEquals("pan pen", names());

		query.addOrderBy("price", false);
		query.setLimit(1, 2);
		// Descending by price is pan, cup, pad, pen; skipping 1 and taking 2 leaves cup and pad.
		assertEquals("cup pad", names());

		query.setDistinct(true);
		query.addField("category");
		query.addOrderBy("category");
		query.setIndexHints("PRIMARY");
		List<List<Object>> arrays = query.executeQueryAsArray();
		// The distinct categories are null, kitchen and office, and the null sorts first in
		// ascending order.
		assertEquals(3, arrays.size());
		assertNull(arrays.get(0).get(0));
		assertEquals("kitchen", arrays.get(1).get(0));

		List<HashMap<String, Object>> maps = query.executeQueryAsHashMap();
		assertEquals("office", maps.get(2).get("category"));
	}

	@Test
	public void singleObjectsAndRawSql() throws SQLException {
		query.addLT("price", 2);
		// Only pen costs less than 2.
		assertEquals("pen", ((Item) query.executeQueryAsSingleObject()).getName());

		Item cup = (Item) query.executeQueryAsSingleObject("select * from ${db_name}.${table_name} where name = 'cup'");
		assertEquals(3, cup.getPrice(), 0);
		List rows = query.executeQueryAsObject("select * from ${db_name}.${table_name} where category = 'kitchen'");
		assertEquals(2, rows.size());
		Tag two = new Tag("two");
		two.setUses((short) 2);
		Tag four = new Tag("four");
		four.setUses((short) 4);
		conn.save(two, four);
		query.setQueryClass(Tag.class);
		// The average of 2 and 4 is 3. The alias uses lets that aggregate fill Tag's uses field.
		assertEquals(3, ((Tag) query.executeQueryAsSingleObject("select avg(uses) as uses from ${db_name}.${table_name}")).getUses());
	}

	@Test
	public void findByIdTakesEveryKindOfKey() throws SQLException {
		Item pen = (Item) query.executeQueryAsSingleObject("select * from ${db_name}.${table_name} where name = 'pen'");
		assertEquals("pen", ((Item) query.findById(Item.class, pen.getId())).getName());
		assertEquals("pen", ((Item) query.findById(Item.class, TableMappingUtil.getInstance().buildPrimaryKey(pen))).getName());
		assertEquals("pen", ((Item) query.findById(Item.class, new Criteria("name", Criteria.EQ, "pen"))).getName());
		CriteriaGroup group = new CriteriaGroup();
		group.addEQ("category", "office");
		// Only pen has category office, because pad's category is null.
		assertEquals("pen", ((Item) query.findById(Item.class, group)).getName());

		Visit visit = (Visit) query.findById(Visit.class, new VisitKey(1, "A1"));
		assertEquals("morning", visit.getNote());
		assertEquals("A1", visit.getKey().getRoom());
		CompositeKey key = (CompositeKey) TableMappingUtil.getInstance().buildPrimaryKey(visit);
		assertEquals("morning", ((Visit) query.findById(Visit.class, key)).getNote());
		// No visit has member 2, so this lookup gives null instead of throwing.
		assertNull(query.findById(Visit.class, new TableField("key", "member_id", 2)));
		try {
			// An unknown column raises SQLException instead of returning null.
			query.findById(Item.class, new Criteria("colour", Criteria.EQ, "red"));
			fail("a lookup on an unknown column found nothing");
		} catch (SQLException e) {
			// reported
		}
	}

	@Test
	public void adaptorBuildsTheSameSelectFromValidCriteria() throws SQLException {
		// An operator outside the whitelist yields no SQL text, while a whitelisted one padded
		// with spaces is accepted.
		assertNull(new Criteria("name", " ; drop ", "pen").toString());
		assertEquals("name like \"p%\"", new Criteria("name", " like ", "p%").toString());
		LinkedList<QueryInterface> where = new LinkedList<QueryInterface>();
		where.add(new Criteria("category", Criteria.IN, Arrays.asList("office", "kitchen")));
		where.add(Condition.AND);
		where.add(new Criteria("price", Criteria.BETWEEN, 1, 5));
		// The arguments are table, distinct, database, fields, where, order, index hint, offset 10
		// and count 5; the expected string shows how each is placed.
		String sql = MySQLAdaptor.buildQuery("item", true, "shop", new LinkedList<String>(Arrays.asList("name", "price")), where, new LinkedList<String>(Arrays.asList("name")), "PRIMARY", 10, 5);
		assertEquals("select distinct name ,price from shop.item use index (PRIMARY) where category IN (\"office\", \"kitchen\") AND price BETWEEN 1 AND 5 order by name limit 10, 5", sql);

		String rest = MySQLAdaptor.buildQuery("item", false, BRANCH_DB, null, null, new LinkedList<String>(Arrays.asList("price")), null, 3, 0);
		List<HashMap<String, Object>> rows = conn.createQuery().executeQueryAsHashMap(rest);
		// With no fields this is select *. Skipping 3 rows by price leaves only pan, so a count of
		// 0 is expected not to cut the result.
		assertEquals(1, rows.size());
		assertEquals("pan", rows.get(0).get("name"));

		assertEquals("day = \"2026-03-01\"", new Criteria("day", Criteria.EQ, Date.valueOf("2026-03-01")).toString());
		assertEquals("at = \"09:30:00\"", new Criteria("at", Criteria.EQ, Time.valueOf("09:30:00")).toString());
	}

	@Test
	public void datesFormatRightFromSeveralThreads() throws InterruptedException {
		final String[] wrong = new String[1];
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Each thread gets a timestamp that differs in every field, so a value mixed between
			// threads shows up as a mismatch.
			final Timestamp at = Timestamp.valueOf("2026-0" + (t + 1) + "-1" + t + " 1" + t + ":0" + t + ":00");
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 2000; i++) {
						String criteria = new Criteria("visited_at", Criteria.EQ, at).toString();
						// Timestamp.toString ends with a fraction, so the first 19 characters are
						// the expected text. Any wrong output is kept for the assertion after the
						// joins.
						if (!criteria.equals("visited_at = \"" + at.toString().substring(0, 19) + "\""))
							wrong[0] = criteria;
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertNull(wrong[0]);
	}
}
