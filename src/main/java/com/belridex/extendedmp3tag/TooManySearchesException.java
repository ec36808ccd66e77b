/*
 * Checked exception with no message or data; only its type tells callers what went wrong.
 */
package com.belridex.extendedmp3tag;

public class TooManySearchesException extends Exception {
}
