package com.ixvatro.common.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last added elements up to a fixed capacity; adding to a full buffer drops the oldest.
 * Iterates from the oldest to the newest.
 */
public class RingBuffer<T> implements Iterable<T> {
	private final int capacity;
	private final ArrayDeque<T> elements;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayDeque<T>(capacity);
	}

	public void add(T element) {
		if (elements.size() == capacity)
			elements.removeFirst();
		elements.addLast(element);
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}
}
