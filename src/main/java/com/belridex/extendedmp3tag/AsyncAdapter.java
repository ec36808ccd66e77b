/*
 * Receives the outcome of an AsyncAutoTag run once it has finished.
 */
package com.belridex.extendedmp3tag;

public interface AsyncAdapter {
    void onPostExecute(IAsyncAutoTagResult result);
}
