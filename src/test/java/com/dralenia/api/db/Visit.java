/*
 * Maps the visit table, whose primary key is two columns held in a VisitKey, plus a note and a
 * date-time.
 */
package com.dralenia.api.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

// An entity with a composite key and a temporal column
@Table(name = "visit")
public class Visit extends DBObject {
	private VisitKey key;
	private String note;
	private Date visitedAt;

	public Visit() {
	}

	public Visit(int memberId, String room, String note, Date visitedAt) {
		this.key = new VisitKey(memberId, room);
		this.note = note;
		this.visitedAt = visitedAt;
	}

	/**
	 * The key's two columns, member_id and room, come from the VisitKey getters' annotations.
	 */
	@EmbeddedId
	public VisitKey getKey() {
		return key;
	}

	public void setKey(VisitKey key) {
		this.key = key;
	}

	@Column(name = "note")
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "visited_at")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getVisitedAt() {
		return visitedAt;
	}

	public void setVisitedAt(Date visitedAt) {
		this.visitedAt = visitedAt;
	}
}
