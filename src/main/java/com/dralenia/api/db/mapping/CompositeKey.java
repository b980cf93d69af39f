/*
 * Groups the table fields that together form a multi-column key, along with the owning property
 * name and the key's class. Fields are kept in the order they are added, and toString lists the
 * key class followed by one property/field line per member.
 */
package com.dralenia.api.db.mapping;

import com.dralenia.api.db.query.QueryInterface;

import java.util.LinkedList;
import java.util.List;

public class CompositeKey implements QueryInterface {
	
	String property;
	Class compositeKeyClass;
	private LinkedList<TableField> keyGroup = new LinkedList<TableField>();
	
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public Class getCompositeKeyClass() {
		return compositeKeyClass;
	}
	public void setCompositeKeyClass(Class compositeKeyClass) {
		this.compositeKeyClass = compositeKeyClass;
	}
	
	public void addKeyField(TableField f) {
		keyGroup.add(f);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it alter this key.
	 */
	public List<TableField> getKeyGroup() {
		return keyGroup;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		// Throws NullPointerException if the key class was never set.
		buffer.append("CompositeKeyClass: " + compositeKeyClass.getName());
		
		for (TableField f: keyGroup) {
			buffer.append("\nProperty: " + f.getProperty() + ", Field: " + f.getFieldName());
		}
		buffer.append("\n");
		return buffer.toString();
	}
	
}
