package com.ixvatro.common.util;

/**
 * A pair of values returned together.
 */
public class TwoReturnValues<A, B> {
	public A firstValue;
	public B secondValue;
}
