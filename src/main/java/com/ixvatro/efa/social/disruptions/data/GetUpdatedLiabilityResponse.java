package com.ixvatro.efa.social.disruptions.data;

/** The answer to a request for a report's current liability. */
public class GetUpdatedLiabilityResponse extends Response {

	private float liability;

	public float getLiability() {
		return liability;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}
}
