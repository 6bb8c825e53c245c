/*
 * Maps each JWE content-encryption choice to its algorithm identifier string.
 */
package com.pelvinex.dmpd.enums;

public enum JweEncMethod {
	
	 A128GCM("A128GCM"), A256GCM("A256GCM"), A192GCM("A192GCM"),
     /**
      * For the CBC constants the name differs from the value, e.g. A128CBC gives "A128CBC-HS256".
      */
     A128CBC("A128CBC-HS256"), A192CBC("A192CBC-HS384"),
     A256CBC("A256CBC-HS512");

    private final String value;

    JweEncMethod(final String method) {
        value = method;
    }

    @Override
    public String toString() {
        return name();
    }

    public String getValue() {
        return value;
    }

}
