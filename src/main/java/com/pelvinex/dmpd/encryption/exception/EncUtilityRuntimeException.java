/*
 * Unchecked exception that can carry a message, a cause, or both, so callers need not declare it.
 */
package com.pelvinex.dmpd.encryption.exception;

public class EncUtilityRuntimeException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;
	
	public EncUtilityRuntimeException(String msg) {
		super(msg);
	}
	
	public EncUtilityRuntimeException(String msg, Exception ex) {
		super(msg, ex);
	}
	
	public EncUtilityRuntimeException(Exception ex) {
		super(ex);
	}
	
}
