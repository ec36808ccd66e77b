/*
 * Single-method callback the loading dialog invokes on a back press or a touch-down.
 */
package com.belridex.extendedmp3tag;

interface LoadingDialogCallback {
    void onCancel();
}
