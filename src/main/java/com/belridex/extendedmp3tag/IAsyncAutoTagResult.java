package com.belridex.extendedmp3tag;

/**
 * Marks what an AsyncAutoTag hands back: an AsyncAutoTagResult or a CorruptFileException.
 */
public interface IAsyncAutoTagResult {
}
