/*
 * Carries the MP3s found by a scan and the problems met along the way, and turns those problems
 * into messages for the user. toastExceptions shows one short toast per problem. Corrupt files are
 * the exception: they are gathered and passed together to a single CorruptFileDialog.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.widget.Toast;

import com.beaglebuddy.mp3.MP3;

import java.util.LinkedList;

class AsyncFindMusicResult {

    final LinkedList<MP3> mp3s;
    final LinkedList<ExceptionFileTuple> exceptionFileTuples;

    public AsyncFindMusicResult(LinkedList<MP3> mp3s, LinkedList<ExceptionFileTuple> exceptionFileTuples) {
        this.mp3s = mp3s;
        this.exceptionFileTuples = exceptionFileTuples;
    }

    public void toastExceptions(Context context) {
        LinkedList<CorruptFileException> corruptFileExceptions = new LinkedList<>();
        //show toasts for problems
        for (ExceptionFileTuple exceptionFileTuple : exceptionFileTuples) {
            final boolean isDirectory = exceptionFileTuple.file.isDirectory();
            // Folders show their full path and files only their name. isDirectory is false for a
            // path that does not exist, so a missing folder is treated as a file here.
            final String fileDirectoryInfo = isDirectory ? exceptionFileTuple.file.getPath() : exceptionFileTuple.file.getName();
            String prefix;

            if (exceptionFileTuple.exception instanceof InsufficientPermissionsException) {
                prefix = isDirectory ? context.getResources().getString(R.string.error_no_folder_acc) : context.getResources().getString(R.string.error_no_file_acc);
            } else if (exceptionFileTuple.exception instanceof CorruptFileException) {
                corruptFileExceptions.add((CorruptFileException) exceptionFileTuple.exception);
                continue;
            } else
                prefix = exceptionFileTuple.file.exists() ?
                        (isDirectory ? context.getResources().getString(R.string.error_folder) : context.getResources().getString(R.string.error_file)) :
                        (isDirectory ? context.getResources().getString(R.string.error_folder_not_exists) : context.getResources().getString(R.string.error_file_not_exists));

            // Exceptions other than permission and corruption choose their message by whether the
            // path still exists. For example, an unwritable folder /sdcard/Music yields the
            // error_no_folder_acc text, a space, and then "/sdcard/Music".
            Toast.makeText(context, String.format("%s %s", prefix, fileDirectoryInfo), Toast.LENGTH_SHORT).show();
        }

        // The dialog is built once for all corrupt files, and only when there is at least one.
        if (corruptFileExceptions.size() > 0) {
            //show corrupt file dialog
            new CorruptFileDialog(context, corruptFileExceptions);
        }
    }
}
