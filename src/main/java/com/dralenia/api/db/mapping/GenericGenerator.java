/*
 * Runtime-retained method annotation describing a value generator by name, strategy, length and
 * generator; all four elements have no defaults and must be given.
 */
package com.dralenia.api.db.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Inherited
@Retention(RetentionPolicy.RUNTIME)

public @interface GenericGenerator {
	String name();
	String strategy();
	int length();
	String generator();
}
