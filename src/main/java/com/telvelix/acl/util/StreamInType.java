/*
 * Wraps an InputStream with a MIME type and file name so Retrofit can send it as a body or read it
 * as typed input. All three stream methods share one stream, so reading it in one place moves its
 * position for the others.
 */
package com.telvelix.acl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StreamInType implements TypedInput, TypedOutput {
    private String mime;
    private InputStream streamIn;
    private String fileName;

    public StreamInType(String mime, String fileName, InputStream streamIn) {
        this.mime = mime;
        this.streamIn = streamIn;
        this.fileName = fileName;
    }

    @Override
    public InputStream in() throws IOException {
        return streamIn;
    }

    @Override
    public String fileName() {
        return fileName;
    }

    @Override
    public String mimeType() {
        return mime;
    }

    /**
     * available() counts bytes readable without blocking, which need not be the whole stream; an
     * IOException yields 0.
     */
    @Override
    public long length() {
        try {
            return streamIn.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Copies in 1 KB chunks from the stream's current position until read returns -1, leaving
        // both streams open.
        InputStream in = in();
        byte[] buffer = new byte[1024];
        int len = in.read(buffer);
        while (len != -1) {
            out.write(buffer, 0, len);
            len = in.read(buffer);
        }
    }
}
