/*
 * Callbacks for the two buttons of AskRewardsDialog, called after it is dismissed.
 */
package com.belridex.extendedmp3tag;

interface AskRewardsDialogAction {
    void onYes();

    void onNo();
}
