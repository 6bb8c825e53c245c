/*
 * Checked security exception that also records an ExceptionType, so callers can tell input faults
 * from system faults.
 */
package com.pelvinex.dmpd.encryption.exception;

import java.security.GeneralSecurityException;

public class JWTUtilityException extends GeneralSecurityException{

    private static final long serialVersionUID = -3675972798503694061L;
    /**
     * Set once by each constructor and stored as given, even when null.
     */
    private final ExceptionType type;


    public JWTUtilityException(String errorMsg, ExceptionType type) {
        super(errorMsg);
        this.type = type;
    }

    public JWTUtilityException(String errorMsg, ExceptionType type, Throwable cause) {
        super(errorMsg,cause);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }
   }
