/*
 * Tests that TableMappingUtil turns the JPA annotations on entity getters into a TableMapping,
 * builds primary keys and key strings from entity values, and makes random UUIDs of a bounded
 * length. Shop is a local fixture whose getters only carry annotations. Item, Tag and Visit come
 * from the main code, and the tests rely on how they are annotated. Every test shares the one
 * instance from getInstance, and repeated builds for a class are expected to return the same
 * mapping object.
 */
package com.dralenia.api.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dralenia.api.db.DBObject;
import com.dralenia.api.db.Item;
import com.dralenia.api.db.Tag;
import com.dralenia.api.db.Visit;
import com.dralenia.api.db.mapping.CompositeKey;
import com.dralenia.api.db.mapping.TableField;
import com.dralenia.api.db.mapping.TableMapping;
import com.dralenia.api.db.mapping.TableMappingRelation;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.junit.Test;

public class TableMappingUtilTest {
	/**
	 * The unique constraint lists column names, which the util must resolve to mapped fields.
	 */
	@Table(name = "shop", catalog = "sales", uniqueConstraints = @UniqueConstraint(columnNames = { "owner", "shop_name" }))
	public static class Shop extends DBObject {
		@Id
		@Column(name = "shop_id")
		public Integer getId() {
			return 1;
		}

		@Column(name = "shop_name", length = 40, nullable = false, unique = true)
		public String getName() {
			return null;
		}

		// A bare @Column is expected to take the property name, so this maps to column "owner".
		@Column
		public String getOwner() {
			return null;
		}

		@Column(precision = 12, scale = 2)
		public BigDecimal getBalance() {
			return null;
		}

		@Column(name = "opened")
		@Temporal(TemporalType.DATE)
		public java.util.Date getOpened() {
			return null;
		}

		@OneToMany(mappedBy = "shop")
		public List<Item> getItems() {
			return null;
		}

		@ManyToOne
		@JoinColumn(name = "main_tag_id")
		public Tag getMainTag() {
			return null;
		}
	}

	private TableMappingUtil util = TableMappingUtil.getInstance();

	@Test
	public void readsTableColumnsRelationsAndUniqueConstraints() throws SQLException {
		TableMapping mapping = util.buildTableMapping(Shop.class);
		assertSame(mapping, util.buildTableMapping(Shop.class));
		assertEquals("shop", util.getTableName(Shop.class));
		assertEquals("sales", mapping.getDbName());
		// The five are id, name, owner, balance and opened, while items and mainTag are expected
		// only under getRelation.
		assertEquals(5, mapping.getFields().size());

		TableField name = mapping.getField("name");
		assertEquals("shop_name", name.getFieldName());
		assertEquals(40, name.getLength());
		assertFalse(name.isNullable());
		assertTrue(name.isUnique());
		assertEquals("owner", mapping.getField("owner").getFieldName());
		assertEquals(12, mapping.getField("balance").getPrecision());
		assertEquals(2, mapping.getField("balance").getScale());
		// TemporalType.DATE is expected to map to java.sql.Date.
		assertEquals(java.sql.Date.class, mapping.getField("opened").getTemporalType());
		assertEquals("shop_id", ((TableField) mapping.getIdField()).getFieldName());
		assertFalse(mapping.isAutoGenIDField());

		TableMappingRelation items = mapping.getRelation().get("items");
		assertEquals(TableMappingRelation.ONE_TO_MANY, items.getRelation());
		assertEquals(Item.class, items.getMappedClass());
		assertEquals("shop", items.getMappedBy());
		TableMappingRelation mainTag = mapping.getRelation().get("mainTag");
		assertEquals(TableMappingRelation.MANY_TO_ONE, mainTag.getRelation());
		assertEquals("main_tag_id", mainTag.getJoinColumn());

		assertEquals(1, mapping.getUniqueConstraints().size());
		assertEquals(2, mapping.getUniqueConstraints().get(0).size());
		// The "shop_name" entry resolves to the same TableField returned for the name property.
		assertTrue(mapping.getUniqueConstraints().get(0).contains(name));
	}

	@Test
	public void readsGeneratorsAndCompositeKeys() throws SQLException {
		// Item is expected to have a generated id, and Tag a 12-character UUID id with a "uuid"
		// generic generator.
		TableField itemId = (TableField) util.buildTableMapping(Item.class).getIdField();
		assertTrue(itemId.isAutoGenId());
		TableField tagId = (TableField) util.buildTableMapping(Tag.class).getIdField();
		assertTrue(tagId.isAutoUUID());
		assertEquals(12, tagId.getLength());
		assertEquals("uuid", tagId.getGenericGenerator().strategy());

		TableMapping visit = util.buildTableMapping(Visit.class);
		// Visit's id is a composite key under property "key" with two parts, and the other two
		// properties count as non-key fields.
		CompositeKey key = (CompositeKey) visit.getIdField();
		assertEquals("key", key.getProperty());
		assertEquals(2, key.getKeyGroup().size());
		assertEquals("member_id", visit.getIdFields().get("memberId").getFieldName());
		assertEquals(2, visit.getNoIdFields().size());
		assertEquals(java.sql.Timestamp.class, visit.getField("visitedAt").getTemporalType());
	}

	@Test
	public void primaryKeysAndTheirStrings() throws SQLException {
		// The first two constructor arguments fill the key parts, 3 and "C1".
		Visit visit = new Visit(3, "C1", null, null);
		CompositeKey key = (CompositeKey) util.buildPrimaryKey(visit);
		assertEquals(3, key.getKeyGroup().get(0).getFieldValue());
		assertEquals("C1", key.getKeyGroup().get(1).getFieldValue());
		// A key with unset parts builds to null, and so does the key string of an Item without an
		// id.
		assertNull(util.buildPrimaryKey(new Visit()));
		assertNull(util.buildPrimaryKeyString(new Item()));

		Item item = new Item();
		item.setId(3);
		Tag tag = new Tag();
		tag.setId("3");
		// The id 3 and the string "3" must give different strings, so a key string holds more than
		// the bare value.
		assertNotEquals(util.buildPrimaryKeyString(item), util.buildPrimaryKeyString(tag));
		// Changing a non-key value keeps the key string, and changing a key part changes it.
		assertEquals(util.buildPrimaryKeyString(visit), util.buildPrimaryKeyString(new Visit(3, "C1", "other", null)));
		assertNotEquals(util.buildPrimaryKeyString(visit), util.buildPrimaryKeyString(new Visit(3, "C2", null, null)));
	}

	@Test
	public void uuidsAreCutToTheirLength() {
		// 8 cuts the UUID to 8 characters, while 0 or anything above 32 gives the full 32.
		assertEquals(8, util.genUUID(8).length());
		assertEquals(32, util.genUUID(0).length());
		assertEquals(32, util.genUUID(40).length());
		assertNotEquals(util.genUUID(32), util.genUUID(32));
	}
}
