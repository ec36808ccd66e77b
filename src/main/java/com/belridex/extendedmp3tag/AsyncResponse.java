/*
 * Receives the iTunesEntry results of a search, along with progress as current and total counts.
 */
package com.belridex.extendedmp3tag;

import java.util.LinkedList;

interface AsyncResponse {
    void processFinish(LinkedList<iTunesEntry> results);

    void processUpdate(Integer current, Integer total);
}
