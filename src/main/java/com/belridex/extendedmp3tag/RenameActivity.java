/*
 * Lets the user edit a rename format string, with three preset formats offered as radio buttons.
 * Picking a button copies its preset into the text field. Confirming typed text with Done checks
 * the button whose preset equals it, or clears the selection. The format arrives in the
 * "renameFormatString" extra and is returned the same way with RESULT_OK, both on navigating up
 * and on back.
 */
package com.belridex.extendedmp3tag;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RenameActivity extends AppCompatActivity {
    private String standardFormat, moreFormat, simpleFormat;
    /**
     * True while checkCorrectRadioButton changes the selection, so the change listener does not
     * overwrite the text field.
     */
    private boolean programmaticCheck = false;

    RadioGroup radioGroupExamples;
    EditText editTextFormatString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_rename);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Navigating up returns the edited text the same way onBackPressed does.
                intent.putExtra("renameFormatString", editTextFormatString.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        radioGroupExamples = findViewById(R.id.radioGroupExamples);

        Intent intent = getIntent();
        String currentFormat = intent.getStringExtra("renameFormatString");
        Resources res = getResources();

        simpleFormat = res.getString(R.string.rename_checkbox_simple_format);
        standardFormat = res.getString(R.string.rename_checkbox_standard_format);
        moreFormat = res.getString(R.string.rename_checkbox_more_format);

        editTextFormatString = findViewById(R.id.editTextFormatString);
        // A missing extra shows an empty field.
        editTextFormatString.setText(currentFormat == null ? "" : currentFormat);
        editTextFormatString.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkCorrectRadioButton(v.getText().toString());
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });

        radioGroupExamples.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // ignore changes triggered by checkCorrectRadioButton
                if(programmaticCheck) {
                    // The flag is cleared on the first event it absorbs.
                    programmaticCheck = false;
                    return;
                }

                // Text is replaced only when it differs from the preset. For example, tapping
                // Standard while the field already holds the standard format leaves it untouched.
                // A cleared selection (id -1) matches no case.
                switch(checkedId) {
                    case R.id.radioButtonExampleSimple:
                        if(!editTextFormatString.getText().toString().equals(simpleFormat))
                            editTextFormatString.setText(simpleFormat);
                        break;
                    case R.id.radioButtonExampleStandard:
                        if(!editTextFormatString.getText().toString().equals(standardFormat))
                            editTextFormatString.setText(standardFormat);
                        break;
                    case R.id.radioButtonExampleMore:
                        if(!editTextFormatString.getText().toString().equals(moreFormat))
                            editTextFormatString.setText(moreFormat);
                        break;
                }
            }
        });

        // Selects the button for the incoming format. A null or empty format selects the simple
        // preset without changing the empty field.
        checkCorrectRadioButton(currentFormat);
    }

    /**
     * Compares exactly and case-sensitively. Any other text clears the selection, and clearing
     * fires no change event when no button was checked.
     */
    private void checkCorrectRadioButton(String format) {
        programmaticCheck = true;

        if(format == null || format.equals("") || format.equals(simpleFormat))
            radioGroupExamples.check(R.id.radioButtonExampleSimple);
        else if(format.equals(standardFormat))
            radioGroupExamples.check(R.id.radioButtonExampleStandard);
        else if(format.equals(moreFormat))
            radioGroupExamples.check(R.id.radioButtonExampleMore);
        else
            radioGroupExamples.clearCheck();

        // check() fires no change for a selection that stays, so the flag must not outlive it.
        programmaticCheck = false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("renameFormatString", editTextFormatString.getText().toString());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
