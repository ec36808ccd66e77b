package com.belridex.extendedmp3tag;

import java.io.File;

/**
 * A failure of the music scan together with the file or folder it happened on.
 */
class ExceptionFileTuple {
    final Exception exception;
    final File file;

    ExceptionFileTuple(Exception exception, File file) {
        this.exception = exception;
        this.file = file;
    }
}
