package com.ixvatro.efa.social.disruptions.data;

/**
 * The error part every answer of the community disruption service may carry ("Code", "Error").
 * Code 0 means no error.
 */
public abstract class Response {

	private int errorCode = 0;
	private String errorMessage = null;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
