/*
 * Maps the item table through getter annotations. The id comes from the database's auto-increment
 * column and stays null until a save fills it.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.mapping.GeneratedValue;
import com.dralenia.api.db.mapping.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

// An entity with an AUTO_INCREMENT id, used by the tests and the example
@Table(name = "item")
public class Item extends DBObject {
	/**
	 * Integer rather than int, so an unsaved item has a null id; isExisted relies on that.
	 */
	private Integer id;
	private String name;
	/**
	 * A double here, while the column is decimal(10,2), so values round to two places in the
	 * database.
	 */
	private double price;
	private String category;

	public Item() {
	}

	public Item(String name, double price, String category) {
		this.name = name;
		this.price = price;
		this.category = category;
	}

	@Id
	@GeneratedValue(generator = "item_id")
	@GenericGenerator(name = "item_id", strategy = "identity", length = 0, generator = "item_id")
	@Column(name = "id")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "name", length = 40, nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "price", precision = 10, scale = 2)
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Column(name = "category")
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The Example prints items through this text.
	 */
	public String toString() {
		return "Item " + id + ": " + name + ", " + price + ", " + category;
	}
}
