/*
 * Receives the AsyncFindMusic result, both after a normal finish and after cancellation.
 */
package com.belridex.extendedmp3tag;

interface AsyncFindMusicCallback {
    void callback(AsyncFindMusicResult result);
}
