package com.ixvatro.common.http;

/**
 * A Runnable that a priority queue orders by its priority (lower values first).
 */
public abstract class PriorityRunnable implements Runnable {
	protected Integer priority = 0;

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
