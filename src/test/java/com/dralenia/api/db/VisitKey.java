/*
 * Holds the two primary-key columns of a visit.
 */
package com.dralenia.api.db;

import javax.persistence.Column;

// The composite key of Visit
public class VisitKey {
	/**
	 * Integer, so a key made by the no-arg constructor has a null member id.
	 */
	private Integer memberId;
	private String room;

	public VisitKey() {
	}

	public VisitKey(int memberId, String room) {
		this.memberId = memberId;
		this.room = room;
	}

	@Column(name = "member_id")
	public Integer getMemberId() {
		return memberId;
	}

	public void setMemberId(Integer memberId) {
		this.memberId = memberId;
	}

	@Column(name = "room")
	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}
}
