/*
 * Offers to send the files behind a list of CorruptFileException objects as a report. The
 * constructor stores the list and context and shows the dialog at once, which runs onCreate to
 * inflate the layout and wire its two buttons. One button cancels. The other builds a
 * multi-attachment send intent from each exception's file, message and error code, starts it and
 * dismisses the dialog.
 */
package com.belridex.extendedmp3tag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CorruptFileDialog extends Dialog {
    public List<CorruptFileException> corruptFileExceptions;
    public Context context;

    /**
     * Lets the click listeners reach this dialog, the same as CorruptFileDialog.this.
     */
    private CorruptFileDialog dialogRef = this;

    public CorruptFileDialog(Context context, List<CorruptFileException> corruptFileExceptions){
        super(context);
        this.corruptFileExceptions = corruptFileExceptions;
        this.context = context;

        // show() runs onCreate, so the fields must be assigned before it.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_corrupt_file);

        Button buttonCancelUpload = findViewById(R.id.buttonCancelUploadCorruptFile);
        buttonCancelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRef.cancel();
            }
        });

        Button buttonBeginUpload = findViewById(R.id.buttonBeginUploadCorruptFile);
        buttonBeginUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> files = new ArrayList<>();
                StringBuilder body = new StringBuilder();
                for (CorruptFileException cfe : corruptFileExceptions) {

                    // The authority must match a FileProvider declared as the application ID plus
                    // ".provider", and each exception's file must be set and lie under that
                    // provider's paths.
                    files.add(FileProvider.getUriForFile(dialogRef.context, BuildConfig.APPLICATION_ID + ".provider", cfe.file));

                    // Each exception adds two lines, e.g. " - Report Message: x" then "Report
                    // Error Code: 0".
                    body.append(" - Report Message: ").append(cfe.message).append("\n");
                    body.append("Report Error Code: ").append(cfe.error_code).append("\n");
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                intent.putExtra(Intent.EXTRA_SUBJECT, "[mp3 iTag] Corrupt Files Report");
                intent.putExtra(Intent.EXTRA_TEXT, body.toString());
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
                // Without this grant the receiving app could not open the content URIs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/mpeg");
                dialogRef.context.startActivity(intent);

                // Shown as soon as the intent is started, whether or not anything is sent.
                Toast.makeText(dialogRef.context, "Thanks!", Toast.LENGTH_LONG).show();
                dialogRef.dismiss();
            }
        });
    }
}
