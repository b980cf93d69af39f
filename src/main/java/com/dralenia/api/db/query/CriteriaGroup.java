/*
 * Collects criteria and connectives in insertion order and renders them as one parenthesised SQL
 * expression. Adding a criterion right after another inserts the group's default connective first,
 * so criteria added without explicit conditions still alternate with connectives.
 */
package com.dralenia.api.db.query;

import java.util.LinkedList;

public class CriteriaGroup implements QueryInterface{
	private LinkedList<QueryInterface> queryGroup = new LinkedList<QueryInterface>();
	/**
	 * Connective inserted automatically between consecutive criteria; AND unless the constructor
	 * is given another.
	 */
	private Condition defaultCondition = Condition.AND;
	
	public CriteriaGroup(){
		
	}
	public CriteriaGroup(Condition defaultCondition){
		this.defaultCondition = defaultCondition;
	}
	
	public void addCriteria(String fieldName, String criteria, Object value){
		addCriteria(new Criteria(fieldName, criteria, value));
	}
	public void addEQ(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.EQ, value));
	}
	public void addGTE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.GTE, value));
	}
	public void addGT(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.GT, value));
	}
	public void addLTE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LTE, value));
	}
	public void addLT(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LT, value));
	}

	public void addIN(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.IN, value));
	}
	public void addLIKE(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.LIKE, value));
	}
	public void addNotEQ(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.NOT_EQ, value));
	}
	public void addNotIN(String fieldName, Object value){
		addCriteria(new Criteria(fieldName, Criteria.NOT_IN, value));
	}
	public void addCriteria(Criteria criteria){
		// contains relies on equals, which Criteria does not override, so only the very same
		// instance is skipped; two separately built identical criteria are both kept.
		if (queryGroup.contains(criteria)) return;// same criteria already exist
		// Example: after addEQ("a",1) the list is [a, EQ]; addGT("b",2) finds a Criteria at the
		// end and inserts the default, giving [a EQ, AND, b GT], whereas calling addOR() first
		// leaves OR in that slot.
		if (queryGroup.size() > 0 && !(queryGroup.toArray()[queryGroup.size()-1] instanceof Condition))
			this.addCondition(this.defaultCondition);
		queryGroup.add(criteria);
	}
	public void addCondition(Condition condition){
		queryGroup.add(condition);
	}
	public void addOR(){
		queryGroup.add(Condition.OR);
	}
	public void addAND(){
		queryGroup.add(Condition.AND);
	}
	
	
	
	
	/**
	 * Elements are appended with no separator between them; the padded operators and connectives
	 * supply the spacing.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(" (");
		Object[] objs =  queryGroup.toArray();
		for (int i=0; i< objs.length; i++){
			buf.append(objs[i].toString());
		}
		buf.append(")");
		return buf.toString();
	}

}
