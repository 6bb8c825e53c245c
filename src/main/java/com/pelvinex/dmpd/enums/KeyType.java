/*
 * Two key families; toString returns the exact constant name.
 */
package com.pelvinex.dmpd.enums;

public enum KeyType {
	
	RSA_KEY,
	ECC_KEY;
	
	@Override
    public String toString() {
        return name();
    }

}
