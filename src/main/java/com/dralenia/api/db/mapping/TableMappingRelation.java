/*
 * Describes one relation from a mapped property to another class: the property and its class, the
 * target class, the mappedBy name, the join column, and an int relation type drawn from the NONE
 * to MANY_TO_ONE constants. Everything is plain get/set state, and toString renders the relation
 * type name followed by each field for display.
 */
package com.dralenia.api.db.mapping;

public class TableMappingRelation {
	
	public static final int NONE = 0;
	public static final int ONE_TO_ONE = 1;
	public static final int ONE_TO_MANY = 2;
	public static final int MANY_TO_MANY = 3;
	public static final int MANY_TO_ONE = 4;
	
	private String property;
	private Class propertyClass;
	
	private Class mappedClass;
	private String mappedBy;
	private String joinColumn;
	
	/**
	 * Starts as NONE; setRelation accepts any int without checking it against the constants.
	 */
	private int relation = NONE;
	
	public TableMappingRelation () {
		
	}
	
	/**
	 * Leaves the join column null and the relation type NONE until the setters are called.
	 */
	public TableMappingRelation (String property, Class propertyClass, Class mappedClass, String mappedBy) {
		this.property = property;
		this.mappedClass = mappedClass;
		this.propertyClass = propertyClass;
		this.mappedBy = mappedBy;
	}	
	
	public Class getMappedClass() {
		return mappedClass;
	}

	public void setMappedClass(Class mappedClass) {
		this.mappedClass = mappedClass;
	}

	public String getMappedBy() {
		return mappedBy;
	}

	public void setMappedBy(String mappedBy) {
		this.mappedBy = mappedBy;
	}

	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @param property the property to set
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * @return the propertyClass
	 */
	public Class getPropertyClass() {
		return propertyClass;
	}

	/**
	 * @param propertyClass the propertyClass to set
	 */
	public void setPropertyClass(Class propertyClass) {
		this.propertyClass = propertyClass;
	}

	public String getJoinColumn() {
		return joinColumn;
	}

	public void setJoinColumn(String joinColumn) {
		this.joinColumn = joinColumn;
	}

	public int getRelation() {
		return relation;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Relation, type: ");
		// Values outside the five constants print no type name, so relation 7 yields "Relation,
		// type: , property: ...".
		if (relation == NONE)
			buffer.append("None");
		else if (relation == ONE_TO_ONE)
			buffer.append("OneToOne");
		else if (relation == ONE_TO_MANY)
			buffer.append("OneToMany");
		else if (relation == MANY_TO_ONE)
			buffer.append("ManyToOne");
		else if (relation == MANY_TO_MANY)
			buffer.append("ManyToMany");
		
		buffer.append(", property: ");
		buffer.append(this.property);
		buffer.append(", property classs:");
		// Class values are appended through String conversion, so an unset class shows as "null".
		buffer.append(this.propertyClass);
		buffer.append(", mapped by: ");
		buffer.append(this.mappedBy);
		buffer.append(", mapped class: ");
		buffer.append(this.mappedClass);
		buffer.append(", join column: ");
		buffer.append(this.joinColumn);
		
		return buffer.toString();
	}
	
}
