package com.dralenia.api.db.query;

/**
 * All classes for construction query criteria should implement this interface
 *
 */
public interface QueryInterface {
}
