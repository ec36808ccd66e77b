package com.belridex.extendedmp3tag;

/**
 * Told after every change of the artwork pages: the page to show and the new page count.
 */
interface CustomPagerAdapterActions {
    void onAddPage(int position, int count);

    void onRemovePage(int position, int count);
}
