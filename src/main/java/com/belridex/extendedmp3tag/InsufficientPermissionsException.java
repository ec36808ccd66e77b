/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.belridex.extendedmp3tag;

public class InsufficientPermissionsException extends Exception {
    public InsufficientPermissionsException() {
        super();
    }
}
