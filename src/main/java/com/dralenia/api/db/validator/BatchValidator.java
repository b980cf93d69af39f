/*
 * Keeps a set of objects and drops any added object that the subclass's isExists matches against
 * one already kept.
 */
package com.dralenia.api.db.validator;

import java.util.HashSet;

public abstract class BatchValidator<T> {
	private HashSet<T> objectSet = new HashSet<T>();
	public abstract boolean isExists(T first, T second);	
	public abstract Class<T> getValidatorClass();

	public void add(T t) {
		for (T kept : objectSet) {
			// Checks each kept object one by one, so every add takes time linear in the set size.
			if (isExists(kept, t)) return;
		}
		objectSet.add(t);
	}
}
