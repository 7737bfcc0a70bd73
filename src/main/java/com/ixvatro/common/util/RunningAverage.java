package com.ixvatro.common.util;

import java.util.ArrayDeque;

/**
 * The mean of the last values added, up to a fixed count.
 */
public class RunningAverage {
	private final int size;
	private final ArrayDeque<Double> values = new ArrayDeque<Double>();
	private double sum = 0;

	public RunningAverage(int size) {
		this.size = size;
	}

	public void addValue(double value) {
		if (values.size() == size)
			sum -= values.removeFirst();
		values.addLast(value);
		sum += value;
	}

	/** @return the mean of the kept values, 0 when there are none. */
	public double get() {
		return values.isEmpty() ? 0 : sum / values.size();
	}

	public void reset() {
		values.clear();
		sum = 0;
	}
}
