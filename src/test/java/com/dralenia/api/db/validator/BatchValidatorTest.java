/*
 * Checks that BatchValidator.add calls isExists to compare a new item with each item it kept, and
 * drops the new item when isExists reports a match.
 */
package com.dralenia.api.db.validator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class BatchValidatorTest {
	// Two words are duplicates when they are equal but for case
	private static class WordValidator extends BatchValidator<String> {
		/**
		 * Holds the first argument of each isExists call.
		 */
		ArrayList<String> compared = new ArrayList<String>();

		public boolean isExists(String first, String second) {
			compared.add(first);
			return first.equalsIgnoreCase(second);
		}

		public Class<String> getValidatorClass() {
			return String.class;
		}
	}

	@Test
	public void addKeepsNoDuplicateByIsExists() {
		WordValidator validator = new WordValidator();
		validator.add("apple");
		validator.add("pear");
		validator.add("APPLE");
		// "APPLE" was dropped as a copy of "apple", so "plum" is compared once with each of the
		// two kept words.
		validator.compared.clear();
		validator.add("plum");
		assertEquals(2, validator.compared.size());
		assertEquals(true, validator.compared.contains("apple"));
		assertEquals(true, validator.compared.contains("pear"));
	}
}
