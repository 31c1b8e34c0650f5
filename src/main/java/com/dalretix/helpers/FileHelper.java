package com.dalretix.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    /**
     * Copies the whole stream into the file in 1 KiB chunks, then closes both streams, including
     * the caller's input stream. A failed copy is thrown to the caller.
     */
    public static void copyInputStreamToFile( InputStream in, File file ) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while((len=input.read(buf))>0){
                out.write(buf,0,len);
            }
        }
    }
}
