/*
 * Shows a yes/no dialog with no title bar, built from the dialog_start_autotag layout, and reports
 * the choice to the AskRewardsDialogAction given in the constructor. Each button first dismisses
 * the dialog and then calls onYes or onNo.
 */
package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AskRewardsDialog extends Dialog {
    private Button buttonYesStartAutoTag, buttonNoStartAutoTag;
    private AskRewardsDialogAction askRewardsDialogAction;

    AskRewardsDialog(Context context, AskRewardsDialogAction askRewardsDialogAction) {
        super(context);
        this.askRewardsDialogAction = askRewardsDialogAction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_start_autotag);

        buttonYesStartAutoTag = findViewById(R.id.buttonYesStartAutoTag);
        buttonNoStartAutoTag = findViewById(R.id.buttonNoStartAutoTag);

        //click event handler
        buttonYesStartAutoTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                askRewardsDialogAction.onYes();
            }
        });
        buttonNoStartAutoTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                askRewardsDialogAction.onNo();
            }
        });
        // This only blocks taps outside the dialog; Back can still cancel it, and then neither
        // callback runs.
        this.setCanceledOnTouchOutside(false);
    }
}
