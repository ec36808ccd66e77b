/*
 * Exception carrying a message, error code and file, also usable as an auto-tag result; showDialog
 * wraps it in a one-item list for the report dialog.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;

import java.io.File;
import java.util.LinkedList;

public class CorruptFileException extends Exception implements IAsyncAutoTagResult {
    public String message;
    public int error_code;
    public File file;

    public CorruptFileException(String message) { this.message = message; }

    public void showDialog(Context context) {
        LinkedList<CorruptFileException> exceptionList = new LinkedList<>();
        exceptionList.add(this);
        new CorruptFileDialog(context, exceptionList);
    }
}
