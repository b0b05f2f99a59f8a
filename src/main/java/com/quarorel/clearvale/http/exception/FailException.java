package com.quarorel.clearvale.http.exception;

/**
 * This exception means the request get the fail response from server
 *
 */
public class FailException extends Exception {
	/**
	 * Stays 0 when built with the no-argument or message constructor. Only the int constructor
	 * sets it.
	 */
	private int statusCode;
	
	public FailException() {
		super();	
	}  

	public FailException(int statusCode) {
		super();	
        this.statusCode = statusCode;
	}
	
    public FailException(String detailMessage) {
        super(detailMessage);
    }
    
    public int getStatusCode() {
		return statusCode;
	}
}
