/*
 * Checked exception that carries a message, an ExceptionType category and a separate root-cause
 * string. The two-argument and Throwable constructors reuse the message as the root cause; the
 * three-string constructor lets callers supply a different one.
 */
package com.pelvinex.dmpd.encryption.exception;

public class TokenException extends Exception {
	private static final long serialVersionUID = 6036661554944935373L;
	
	private String rootCause;
	private ExceptionType type;
	
	public TokenException(String errorMsg, ExceptionType type){
		super(errorMsg);
		this.rootCause=errorMsg;
		this.type=type;
	}
	
	public TokenException(String errorMsg, ExceptionType type, String rootCause){
		super(errorMsg);
		this.rootCause=rootCause;
		this.type=type;
	}
	
	public TokenException(String errorMsg, ExceptionType type, Throwable cause){
		super(errorMsg, cause);
		this.rootCause=errorMsg;
		this.type=type;
	}
	
	public String getRootCause() {
		return rootCause;
	}

	public ExceptionType getType() {
		return type;
	}

}
