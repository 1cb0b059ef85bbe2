package com.brareno.badge.model;

/**
 * A scheduled badge count and the absolute time it is due, saved so it can be scheduled again
 * after boot.
 */
public class BadgeSaveData {

	private int count;
	private long aliveTime;

	public BadgeSaveData(int count, long aliveTime) {
		this.count = count;
		this.aliveTime = aliveTime;
	}

	public int getCount() {
		return count;
	}

	public long getAliveTime() {
		return aliveTime;
	}
}
