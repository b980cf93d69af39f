/*
 * Walks one branch connection through the library's main calls and prints each result. It creates
 * the item table, saves an item, commits a two-item batch, and queries kitchen items by price. It
 * then updates by id, deletes a row found by raw SQL, and lists what is left before closing.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.util.DBUtil;

import java.sql.SQLException;

// The README's example: a caller's program from start to end, on the throwaway server of scripts/with-mariadb.sh
public class Example {
	public static void main(String[] args) throws SQLException {
		DBConnection conn = DBUtil.getInstance("test-db.properties").getConnection(false, true, null, false);
		DBQuery query = conn.createQuery();
		query.executeUpdate("create database if not exists " + conn.getDBName());
		// create or replace resets the table, so each run starts with no items.
		query.executeUpdate("create or replace table " + conn.getDBName() + ".item (id int auto_increment primary key, name varchar(40) not null, price decimal(10,2), category varchar(20))");
		System.out.println("Created table " + conn.getDBName() + ".item");

		Item pen = new Item("pen", 1.5, "office");
		conn.save(pen);
		System.out.println("Saved: " + pen);

		conn.setBatchMode();
		conn.save(new Item("cup", 3, "kitchen"), new Item("pan", 12, "kitchen"));
		// commit returns the number of statements that ran, here 2.
		System.out.println("Committed a batch of " + conn.commit() + " items");

		query.setQueryClass(Item.class);
		query.addEQ("category", "kitchen");
		query.addOrderBy("price", false);
		System.out.println("Kitchen items, dearest first: " + query.executeQueryAsObject());

		pen.setPrice(2);
		conn.update(pen);
		// findById works on the same query object that still carries the kitchen criteria.
		System.out.println("Updated: " + query.findById(Item.class, pen.getId()));

		Item cup = (Item) query.executeQueryAsSingleObject("select * from ${db_name}.${table_name} where name = 'cup'");
		conn.delete(cup);
		System.out.println("Deleted: " + cup);

		// Clearing drops the kitchen filter, so the listing covers every remaining item; the query
		// class is then set again.
		query.clearParameters();
		query.setQueryClass(Item.class);
		query.addOrderBy("id");
		System.out.println("Left: " + query.executeQueryAsObject());

		conn.close();
		System.out.println("Connection closed");
		// the connection pools' monitor threads keep the JVM alive
		System.exit(0);
	}
}
