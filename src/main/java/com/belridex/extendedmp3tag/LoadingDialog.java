/*
 * Shows a title-less progress dialog as soon as it is built, lets a caller update its hint text
 * and reports cancellation. Back presses and touch-downs reaching the dialog notify the callback
 * before default handling.
 */
package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private TextView textView;
    private LoadingDialogCallback callback;

    LoadingDialog(Context context) {
        super(context);
        // Showing in the constructor creates the content, so textView is set before any
        // onUpdateText call.
        show();
    }

    void setCallback(LoadingDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);

        textView = findViewById(R.id.loadingTextHint);
    }

    public void onUpdateText(String message) {
        // If the layout hid the hint, the first message reveals it.
        if(textView.getVisibility() == View.GONE)
            textView.setVisibility(View.VISIBLE);

        textView.setText(message);
    }

    @Override
    public void onBackPressed() {
        if(callback != null)
            callback.onCancel();

        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event notifies, so one tap gives one onCancel. The event still goes to
        // default handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(callback != null)
                callback.onCancel();
        }
        return super.onTouchEvent(event);
    }
}
