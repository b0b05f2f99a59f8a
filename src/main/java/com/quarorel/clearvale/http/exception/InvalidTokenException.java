/*
 * Checked exception holding an optional status code; getStatusCode returns 0 unless the int
 * constructor set it.
 */
package com.quarorel.clearvale.http.exception;

public class InvalidTokenException extends Exception {
	private int statusCode;
	
	public InvalidTokenException() {
		super();	
	}  

	public InvalidTokenException(int statusCode) {
		super();	
        this.statusCode = statusCode;
	}
	
    public InvalidTokenException(String detailMessage) {
        super(detailMessage);
    }
    
    public int getStatusCode() {
		return statusCode;
	}
}
