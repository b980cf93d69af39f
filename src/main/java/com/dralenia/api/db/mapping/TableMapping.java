package com.dralenia.api.db.mapping;

import com.dralenia.api.db.util.BeanUtil;

import java.beans.PropertyDescriptor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TableMapping {

	String dbName;
	String tableName;

	HashMap<String, PropertyDescriptor> propertiesMap = new HashMap<String, PropertyDescriptor>();
	HashMap<String, TableField> fields = new HashMap<String, TableField>(); 	// key: property
	HashMap<String, TableField> idFieldsMap = new HashMap<String, TableField>(); // key: property
	HashMap<String, TableField> noIdFieldsMap = null;
	
	HashMap<String, TableMappingRelation> relationMap = null;
	ArrayList<ArrayList<TableField>> uniqueConstraints = null;
	/**
	 * Expected to be a TableField or a CompositeKey; any other object is stored but adds nothing
	 * to the id map.
	 */
	Object idField;
	
	boolean autoGenIdField = false;
	
	public Object getIdField() {
		return idField;
	}
	
	public boolean isAutoGenIDField() {
		return autoGenIdField;
	}

	public void setIdField(Object idField) {
		this.idField = idField;
		
		if (idField != null) {
			if (idField instanceof TableField) {
				TableField tf = (TableField) idField;
				idFieldsMap.put(tf.getProperty(), tf);
				
				if (tf.isAutoGenId() || tf.isAutoUUID())
					autoGenIdField = true;
				
			} else if (idField instanceof CompositeKey) {
				CompositeKey key = (CompositeKey) idField;
				
				for (TableField f : key.getKeyGroup()) {
					idFieldsMap.put(f.getProperty(), f);

					if (f.isAutoGenId() || f.isAutoUUID())
						autoGenIdField = true;
				}
			}
		}
	}
	
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public HashMap<String, PropertyDescriptor> getPropertiesMap() {
		return propertiesMap;
	}
	public void setPropertiesMap(HashMap<String, PropertyDescriptor> propertiesMap) {
		this.propertiesMap = propertiesMap;
	}
	
	/**
	 * Properties with no descriptor in the map are silently skipped, so unknown column names never
	 * reach BeanUtil.
	 */
	public void setPropertyValue(Object obj, String propertyName, Object value) throws SQLException {
		PropertyDescriptor desc = propertiesMap.get(propertyName);
		
		if (desc != null) {
			BeanUtil.setObjectValue(obj, propertyName, value);
		}
	}
	
	public void addField(String property, TableField field) {
		// A second field for the same property replaces the first.
		fields.put(property, field);
	}
	
	public void addField(String property, String fieldName, Object fieldValue) {
		addField(property, new TableField(property, fieldName, fieldValue));
	}

	public HashMap<String, TableField> getFields() {
		return fields;
	}
	
	public TableField getField(String property) {
		return fields.get(property);
	}
	
	public HashMap<String, TableField> getNoIdFields() {
		// Built on first call by keeping every entry of fields whose property is absent from the
		// id map.
		if (noIdFieldsMap == null) {
			noIdFieldsMap = new HashMap<String, TableField>();
			
			Iterator<String> proIte = fields.keySet().iterator();
			while (proIte.hasNext()) {
				String pro = proIte.next();
				if (!idFieldsMap.containsKey(pro))
					noIdFieldsMap.put(pro, fields.get(pro));
			}
		}
		return noIdFieldsMap;
	}
	 
	public HashMap<String, TableField> getIdFields() {
		return idFieldsMap;
	}
	
	public void addRelation(TableMappingRelation relation) {
		// Created lazily, so getRelation returns null until the first relation is added; a later
		// relation for the same property replaces the earlier one.
		if (relationMap == null)
			relationMap = new HashMap<String, TableMappingRelation>();
		relationMap.put(relation.getProperty(), relation);
	}
	
	public HashMap<String, TableMappingRelation> getRelation() {
		return relationMap;
	}
	
	/**
	 * Null until setUniqueConstraints is called.
	 */
	public ArrayList<ArrayList<TableField>> getUniqueConstraints() {
		return uniqueConstraints;
	}
	
	public void setUniqueConstraints(ArrayList<ArrayList<TableField>> uniqueConstraints) {
		this.uniqueConstraints = uniqueConstraints;
	}
}
