/*
 * Declares three callbacks for finishing, cancelling and refreshing a user interface.
 */
package com.belridex.extendedmp3tag;

public interface RefreshUI {
    void onFinish();
    void onCanceled();
    void refresh();
}
