/*
 * Holds one field, operator and value comparison and renders it as a SQL fragment in toString.
 * Operator strings carry their own spaces so they can be concatenated directly between field name
 * and formatted value; validation and value formatting are delegated to DBUtil.
 */
package com.dralenia.api.db.query;

import com.dralenia.api.db.util.DBUtil;

public class Criteria implements QueryInterface {
	
	/* Operator */
	public static final String EQ =" = ";
	public static final String NOT_EQ =" <> ";
	public static final String GT =" > ";
	public static final String LT =" < ";
	public static final String GTE =" >= ";
	public static final String LTE =" <= ";
	public static final String GE =" >= ";
	public static final String LE =" <= ";
	public static final String BETWEEN =" BETWEEN ";
	public static final String IN =" IN ";
	public static final String NOT_IN =" NOT IN ";
	public static final String LIKE =" LIKE ";
	private String fieldName = null;
	private String criteria = null;
	private Object value = null;
	/**
	 * Read only by the BETWEEN rendering, as the upper bound; the three-argument constructor
	 * leaves it null.
	 */
	private Object value2 = null;
	

	
	/**
	 * @param fieldName field name
	 * @param operator  the operator@see EQ/NOT_EQ/GTE/GT/LE/LT/BETWEEN/IN/LIKE etc.
	 * @param value it could be Object, Collection
	 */
	public Criteria(String fieldName, String operator, Object value)
	{
		this.fieldName =fieldName;
		this.criteria = operator;
		this.value = value;
	}
	/**
	 * @param fieldName field name
	 * @param operator  the operator@see EQ/NOT_EQ/GTE/GT/LE/LT/BETWEEN/IN/LIKE etc.
	 * @param value the value for this criteria, it could be Object, Collection
	 * @param value2 the value for the second field when BeTWEEN
	 */
	public Criteria(String fieldName, String operator, Object value, Object value2)
	{
		this.fieldName =fieldName;
		this.criteria = operator;
		this.value = value;
		this.value2 = value2;
	}





	public String toString() {
		StringBuffer buf = new StringBuffer();
		// A null, empty or blank field name or operator, or one DBUtil.isValidCriteria rejects,
		// yields null instead of a fragment; no exception is thrown.
		if (fieldName == null || criteria == null || fieldName.trim().equals("") || criteria.trim().equals("") || !DBUtil.isValidCriteria(criteria)) return null;
		buf.append(fieldName);		
		// A null value turns EQ into "field is null" and NOT_EQ into "field is not null", since
		// SQL "= NULL" never matches; any other operator is only warned about, and no operator is
		// emitted before "null".
		if(value == null){
			if (criteria.equals(EQ))
				buf.append(" is ");
			else if(criteria.equals(NOT_EQ))
				buf.append(" is not ");
			else
				DBUtil.warning("Possible invalid criteria! Field Name: "+ fieldName + ", Operation: "+criteria + ", value: "+ value);
			buf.append("null");
		}else{
		// BETWEEN renders as field, BETWEEN, value, AND, value2; every other operator renders as
		// field, operator, then the formatted value.
		if (criteria.equals(BETWEEN))
		{
			buf.append(criteria);
			buf.append(DBUtil.getValueFormat(value));
			buf.append(" AND ");
			buf.append(DBUtil.getValueFormat(value2));	
			
		}
		else
		{
			buf.append(criteria);
			buf.append(DBUtil.getValueFormat(value));
		}
		}
		return buf.toString();
	}
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}	
	public String getCriteria() {
		return criteria;
	}
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}


}
