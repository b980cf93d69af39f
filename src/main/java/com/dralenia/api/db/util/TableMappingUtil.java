/*
 * Reads JPA annotations off bean getters to build a table mapping for each entity class, caches
 * it, and uses it to pull primary key values out of entity instances. buildTableMapping is the
 * entry point: it introspects the class, then hands column and id getters to buildField, turns an
 * embedded id into a composite key, and sends other getters to buildRelation. After that it
 * matches unique constraints by column name. getTableName, buildPrimaryKey and
 * buildPrimaryKeyString all go through buildTableMapping, so the first call for a class does the
 * reflection and later calls reuse the cached mapping.
 */
package com.dralenia.api.db.util;

import com.dralenia.api.db.DBObject;
import com.dralenia.api.db.mapping.CompositeKey;
import com.dralenia.api.db.mapping.GeneratedValue;
import com.dralenia.api.db.mapping.GenericGenerator;
import com.dralenia.api.db.mapping.TableField;
import com.dralenia.api.db.mapping.TableMapping;
import com.dralenia.api.db.mapping.TableMappingRelation;
import com.dralenia.api.db.query.Criteria;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

public class TableMappingUtil {
	/**
	 * Created eagerly and handed out by getInstance, so callers share one cache.
	 */
	private static TableMappingUtil instance = new TableMappingUtil();

	/**
	 * Keyed by entity class and touched only inside the synchronized buildTableMapping; entries
	 * are never removed.
	 */
	private HashMap<Class, TableMapping> mappings = new HashMap<Class, TableMapping>();

	public static TableMappingUtil getInstance() {
		return instance;
	}

	public synchronized TableMapping buildTableMapping(Class c) throws SQLException {
		// A cache hit returns the same mapping object, so changes a caller makes to it are seen by
		// every later caller.
		TableMapping mapping = mappings.get(c);
		if (mapping != null)
			return mapping;

		mapping = new TableMapping();
		Table table = (Table) c.getAnnotation(Table.class);
		// Falls back to the simple class name when @Table is missing or its name is empty; for
		// example, com.x.Order maps to "Order".
		mapping.setTableName(table == null || table.name().equals("") ? c.getSimpleName() : table.name());

		for (PropertyDescriptor pd : getPropertyDescriptors(c)) {
			Method getter = pd.getReadMethod();
			mapping.getPropertiesMap().put(pd.getName(), pd);
			// Annotations are read only from getters, never from fields.
			if (getter.isAnnotationPresent(EmbeddedId.class)) {
				CompositeKey key = new CompositeKey();
				key.setProperty(pd.getName());
				key.setCompositeKeyClass(pd.getPropertyType());
				// Only getters annotated @Column on the embedded key class become key fields, and
				// each is also registered as a mapping field under the key class's property name.
				for (PropertyDescriptor keyPd : getPropertyDescriptors(pd.getPropertyType())) {
					if (keyPd.getReadMethod().isAnnotationPresent(Column.class)) {
						TableField field = buildField(keyPd);
						key.addKeyField(field);
						mapping.addField(field.getProperty(), field);
					}
				}
				mapping.setIdField(key);
			} else if (getter.isAnnotationPresent(Column.class) || getter.isAnnotationPresent(Id.class)) {
				TableField field = buildField(pd);
				mapping.addField(field.getProperty(), field);
				if (getter.isAnnotationPresent(Id.class))
					mapping.setIdField(field);
			} else {
				TableMappingRelation relation = buildRelation(pd);
				if (relation != null)
					mapping.addRelation(relation);
			}
		}

		// The catalog and unique constraints are set only when @Table is present.
		if (table != null) {
			mapping.setDbName(table.catalog());
			ArrayList<ArrayList<TableField>> uniqueConstraints = new ArrayList<ArrayList<TableField>>();
			for (UniqueConstraint constraint : table.uniqueConstraints()) {
				ArrayList<TableField> constraintFields = new ArrayList<TableField>();
				// Matching is against resolved column names, not property names, and is
				// case-sensitive; a name with no match is dropped, so the list can be shorter than
				// declared or even empty.
				for (String columnName : constraint.columnNames()) {
					for (TableField field : mapping.getFields().values()) {
						if (field.getFieldName().equals(columnName))
							constraintFields.add(field);
					}
				}
				uniqueConstraints.add(constraintFields);
			}
			mapping.setUniqueConstraints(uniqueConstraints);
		}

		mappings.put(c, mapping);
		return mapping;
	}

	private ArrayList<PropertyDescriptor> getPropertyDescriptors(Class c) throws SQLException {
		try {
			ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
			// Stopping at Object leaves out getClass. Properties without a getter are skipped
			// because every later step reads the getter's annotations.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null)
					descriptors.add(pd);
			}
			return descriptors;
		} catch (IntrospectionException e) {
			// Wrapped as an SQLException so callers only handle one exception type; only the
			// message is kept, not the cause.
			throw new SQLException("Cannot read the properties of " + c.getName() + ": " + e.getMessage());
		}
	}

	private TableField buildField(PropertyDescriptor pd) {
		Method getter = pd.getReadMethod();
		Column column = getter.getAnnotation(Column.class);
		// Mapping fields carry a null value; buildPrimaryKey creates separate copies that hold
		// real values.
		TableField field = new TableField(pd.getName(), column == null || column.name().equals("") ? pd.getName() : column.name(), null);
		field.setFieldType(getter.getReturnType());
		if (column != null) {
			// Copied only when @Column is present; @Id-only fields keep TableField's own defaults.
			field.setLength(column.length());
			field.setPrecision(column.precision());
			field.setScale(column.scale());
			field.setNullable(column.nullable());
			field.setUnique(column.unique());
		}

		Temporal temporal = getter.getAnnotation(Temporal.class);
		if (temporal != null) {
			// DATE maps to java.sql.Date, TIME to Time, and any other value to Timestamp.
			if (temporal.value() == TemporalType.DATE)
				field.setTemporalType(java.sql.Date.class);
			else if (temporal.value() == TemporalType.TIME)
				field.setTemporalType(Time.class);
			else
				field.setTemporalType(Timestamp.class);
		}

		GeneratedValue generatedValue = getter.getAnnotation(GeneratedValue.class);
		GenericGenerator generator = getter.getAnnotation(GenericGenerator.class);
		// The generator applies only when both annotations sit on the same getter and the names
		// match, for example generator="g" with name="g". The uuid strategy replaces the column
		// length with the generator's length. Strategies other than uuid and identity keep the
		// generator but set neither flag.
		if (generatedValue != null && generator != null && generatedValue.generator().equals(generator.name())) {
			field.setGenericGenerator(generator);
			if (generator.strategy().equalsIgnoreCase("uuid")) {
				field.setAutoUUID(true);
				field.setLength(generator.length());
			} else if (generator.strategy().equalsIgnoreCase("identity")) {
				field.setAutoGenId(true);
			}
		}
		return field;
	}

	private TableMappingRelation buildRelation(PropertyDescriptor pd) {
		Method getter = pd.getReadMethod();
		int type;
		String mappedBy = null;
		if (getter.isAnnotationPresent(OneToOne.class)) {
			type = TableMappingRelation.ONE_TO_ONE;
			// ManyToOne has no mappedBy, so for that case it stays null.
			mappedBy = getter.getAnnotation(OneToOne.class).mappedBy();
		} else if (getter.isAnnotationPresent(OneToMany.class)) {
			type = TableMappingRelation.ONE_TO_MANY;
			mappedBy = getter.getAnnotation(OneToMany.class).mappedBy();
		} else if (getter.isAnnotationPresent(ManyToOne.class)) {
			type = TableMappingRelation.MANY_TO_ONE;
		} else if (getter.isAnnotationPresent(ManyToMany.class)) {
			type = TableMappingRelation.MANY_TO_MANY;
			mappedBy = getter.getAnnotation(ManyToMany.class).mappedBy();
		} else {
			return null;
		}

		Class mappedClass = pd.getPropertyType();
		Type genericType = getter.getGenericReturnType();
		// For List<Order> the mapped class becomes Order; a raw collection, or one whose type
		// argument is not a plain class, keeps the collection type.
		if (Collection.class.isAssignableFrom(mappedClass) && genericType instanceof ParameterizedType) {
			Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			if (elementType instanceof Class)
				mappedClass = (Class) elementType;
		}

		TableMappingRelation relation = new TableMappingRelation(pd.getName(), pd.getPropertyType(), mappedClass, mappedBy);
		relation.setRelation(type);
		JoinColumn joinColumn = getter.getAnnotation(JoinColumn.class);
		if (joinColumn != null)
			relation.setJoinColumn(joinColumn.name());
		return relation;
	}

	public String getTableName(Class c) throws SQLException {
		return buildTableMapping(c).getTableName();
	}

	public Object buildPrimaryKey(DBObject obj) throws SQLException {
		// The id is a TableField, a CompositeKey, or null when the class declares no id; in the
		// last case this method returns null.
		Object idField = buildTableMapping(obj.getClass()).getIdField();
		if (idField instanceof TableField) {
			TableField id = (TableField) idField;
			Object value = BeanUtil.getObjectValue(obj, id.getProperty());
			// A null id yields no key; otherwise a new field carries the value so the cached
			// mapping is left unchanged.
			return value == null ? null : new TableField(id.getProperty(), id.getFieldName(), value);
		} else if (idField instanceof CompositeKey) {
			CompositeKey id = (CompositeKey) idField;
			Object keyObject = BeanUtil.getObjectValue(obj, id.getProperty());
			if (keyObject == null)
				return null;
			CompositeKey key = new CompositeKey();
			key.setProperty(id.getProperty());
			key.setCompositeKeyClass(id.getCompositeKeyClass());
			for (TableField field : id.getKeyGroup()) {
				Object value = BeanUtil.getObjectValue(keyObject, field.getProperty());
				// If any component is null the whole key is null, so a partial composite key is
				// never returned.
				if (value == null)
					return null;
				key.addKeyField(new TableField(field.getProperty(), field.getFieldName(), value));
			}
			return key;
		}
		return null;
	}

	public String buildPrimaryKeyString(DBObject obj) throws SQLException {
		Object key = buildPrimaryKey(obj);
		if (key == null)
			return null;

		TableMapping mapping = buildTableMapping(obj.getClass());
		List<TableField> keyFields = key instanceof CompositeKey ? ((CompositeKey) key).getKeyGroup() : Collections.singletonList((TableField) key);
		StringBuffer buffer = new StringBuffer();
		// Builds "db.table:" followed by one space-prefixed Criteria per key field. Without @Table
		// the catalog is null and the text starts "null.".
		buffer.append(mapping.getDbName() + "." + mapping.getTableName() + ":");
		for (TableField field : keyFields) {
			buffer.append(" " + new Criteria(field.getFieldName(), Criteria.EQ, field.getFieldValue()));
		}
		return buffer.toString();
	}

	public String genUUID(int length) {
		String uuid = UUID.randomUUID().toString().replace("-", "");
		// The UUID without dashes is 32 hex characters. A length from 1 to 31 truncates it, for
		// example 8 gives the first 8 characters; zero, a negative length or 32 and above returns
		// all 32.
		return length > 0 && length < 32 ? uuid.substring(0, length) : uuid;
	}
}
