/*
 * Lists the two JWT forms, each storing a matching string.
 */
package com.pelvinex.dmpd.token;

public enum JWTType {
    JWE("JWE"),
    JWS("JWS");
    private final String type;

    JWTType(String type) {
        this.type = type;
    }
}
