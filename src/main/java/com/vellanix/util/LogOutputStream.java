package com.vellanix.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends everything written to the given file, which is kept open in append mode. Writes go
 * straight to the file with no buffering.
 */
public class LogOutputStream extends OutputStream {
    private FileOutputStream mosFile;

    public LogOutputStream(String strFile) throws IOException {
        mosFile = new FileOutputStream(strFile, true);
    }

    public void write(int b) throws IOException {
        mosFile.write(b);
    }

    public void write(byte[] bt, int iOffset, int iLength) throws IOException {
        mosFile.write(bt, iOffset, iLength);
    }

    public void flush() throws IOException {
        mosFile.flush();
    }

    public void close() throws IOException {
        mosFile.close();
    }
}
