/*
 * Fixed outcomes of AsyncAutoTag; a CorruptFileException is returned as the remaining kind of
 * result.
 */
package com.belridex.extendedmp3tag;

enum AsyncAutoTagResult implements IAsyncAutoTagResult {
    TooManySearches,
    InternalError,
    Canceled,
    Finish
}
