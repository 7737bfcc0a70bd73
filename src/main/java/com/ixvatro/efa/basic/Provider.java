package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A transport provider, named in disruption notes.
 */
public class Provider implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
