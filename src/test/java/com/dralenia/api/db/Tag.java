/*
 * Maps the tag table with a string key generated on save, a one-decimal score and a smallint use
 * count.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.mapping.GeneratedValue;
import com.dralenia.api.db.mapping.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

// An entity with a generated uuid id
@Table(name = "tag")
public class Tag extends DBObject {
	private String id;
	private String label;
	private double score;
	private short uses;

	public Tag() {
	}

	public Tag(String label) {
		this.label = label;
	}

	@Id
	@GeneratedValue(generator = "tag_uuid")
	@GenericGenerator(name = "tag_uuid", strategy = "uuid", length = 12, generator = "tag_uuid")
	@Column(name = "tag_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "label")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Scale 1 matches the decimal(4,1) column.
	 */
	@Column(name = "score", scale = 1)
	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	@Column(name = "uses")
	public short getUses() {
		return uses;
	}

	public void setUses(short uses) {
		this.uses = uses;
	}
}
