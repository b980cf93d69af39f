package com.dralenia.api.db.mapping;

import com.dralenia.api.db.query.QueryInterface;

/**
 * One mapped column: bean property, column name, current value and schema hints.
 */
public class TableField implements QueryInterface{

	private String property;
	private String fieldName;
	private Object fieldValue;
	private Class fieldType;
	
	/**
	 * When unset, length, scale and precision are zero, the column is nullable and it is not
	 * unique.
	 */
	private int length = 0;
	private int scale = 0;
	private int precision = 0;
	private boolean nullable = true;
	private boolean unique = false;
	
	/**
	 * Either flag makes TableMapping.setIdField mark the mapping as having a generated id.
	 */
	boolean autoUUID = false;
	boolean autoGenId = false;
	private Class temporalType;
	
	private GenericGenerator genericGenerator;
	
	/**
	 * property and fieldName have no setters, so an instance built here keeps both null.
	 */
	public TableField() {
	}
	
	/**
	 * fieldValue may be null and can be replaced later with setFieldValue.
	 */
	public TableField(String property, String fieldName, Object fieldValue) {
		this.property = property;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}
	
	public String getProperty() {
		return property;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public Object getFieldValue() {
		return fieldValue;
	}
	
	public Class getFieldType() {
		return fieldType;
	}

	
	public Class getTemporalType() {
		return temporalType;
	}	
	
	public void setTemporalType(Class type) {
		temporalType = type;
	}
	
	public void setFieldType(Class type) {
		fieldType = type;
	}
	
	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}
	
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the scale
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * @param scale the scale to set
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * @param precision the precision to set
	 */
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * @return the nullable
	 */
	public boolean isNullable() {
		return nullable;
	}

	/**
	 * @param nullable the nullable to set
	 */
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	/**
	 * @return the unique
	 */
	public boolean isUnique() {
		return unique;
	}

	/**
	 * @param unique the unique to set
	 */
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * @return the genericGenerator
	 */
	public GenericGenerator getGenericGenerator() {
		return genericGenerator;
	}

	/**
	 * @param genericGenerator the genericGenerator to set
	 */
	public void setGenericGenerator(GenericGenerator genericGenerator) {
		this.genericGenerator = genericGenerator;
	}

	/**
	 * @return the autoUUID
	 */
	public boolean isAutoUUID() {
		return autoUUID;
	}

	/**
	 * @param autoUUID the autoUUID to set
	 */
	public void setAutoUUID(boolean autoUUID) {
		this.autoUUID = autoUUID;
	}

	/**
	 * @return the autoGenId
	 */
	public boolean isAutoGenId() {
		return autoGenId;
	}

	/**
	 * @param autoGenId the autoGenId to set
	 */
	public void setAutoGenId(boolean autoGenId) {
		this.autoGenId = autoGenId;
	}
	
	/**
	 * A null value prints as "null" through string concatenation.
	 */
	public String toString() {
		return "DBField: property=" + property + ", fieldName=" + fieldName + ", fieldValue=" + fieldValue;
	}
}
