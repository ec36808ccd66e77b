/*
 * Callbacks to refresh the list row at a given index and to dismiss.
 */
package com.belridex.extendedmp3tag;

public interface AsyncRefreshListView {
    void refresh(int index);

    void dismiss();
}
