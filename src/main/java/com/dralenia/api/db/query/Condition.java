/*
 * Provides the SQL connectives IN, NOT IN, AND and OR as space-padded keywords; the private
 * constructor limits instances to these four shared constants, and toString returns the keyword so
 * CriteriaGroup can concatenate it between criteria.
 */
package com.dralenia.api.db.query;

public class Condition implements QueryInterface {
	private static final String condition_in =" IN ";
	private static final String condition_not_in =" NOT IN ";
	private static final String condition_and =" AND ";
	private static final String condition_or =" OR ";
	public static Condition IN = new Condition(condition_in);
	public static Condition NOT_IN =new Condition(condition_not_in);
	public static Condition AND = new Condition(condition_and);
	public static Condition OR = new Condition(condition_or);
	private String condition = " AND ";
	
	private Condition(String condition){
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	public String toString() {
		
		return condition;
	}

}
