package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * What a report refers to: Type "Line" with Data "name;direction", or Type "Stop" with Data
 * "id;name;x;y" (map coordinates).
 */
public class Reference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String data;

	public String getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setType(String type) {
		this.type = type;
	}
}
