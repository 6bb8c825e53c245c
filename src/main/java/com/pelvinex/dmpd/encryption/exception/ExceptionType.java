/*
 * Categories used to tag a JWTUtilityException.
 */
package com.pelvinex.dmpd.encryption.exception;

public enum ExceptionType {
    INPUT_ERROR,
    SYSTEM_ERROR;

    @Override
    public String toString() {
        // Returns the bare constant name.
        return this.name();
    }

}
