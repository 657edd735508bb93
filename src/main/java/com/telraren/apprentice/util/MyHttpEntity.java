/*
 * Sends a wrapped HTTP entity through a stream filter that counts each byte written and reports
 * the running percentage to a listener. writeTo reads the total length once, then each write
 * passes the bytes on and updates the count; the listener is called on the thread that writes the
 * request.
 */
package com.telraren.apprentice.util;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an entity and reports the percentage written while it is sent.
 */
public class MyHttpEntity extends HttpEntityWrapper
{
    public interface ProgressListener
    {
        void transferred(float progressPercent);
    }

    private final ProgressListener progressListener;

    public MyHttpEntity(HttpEntity wrapped, ProgressListener progressListener)
    {
        super(wrapped);
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException
    {
        // Taken from the wrapped entity; a negative value means the length is unknown.
        final long total = getContentLength();

        super.writeTo(new FilterOutputStream(outstream)
        {
            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                // Writing the whole block directly avoids FilterOutputStream's byte-by-byte
                // default, which would also count each byte twice through write(int).
                out.write(b, off, len);
                report(len);
            }

            @Override
            public void write(int b) throws IOException
            {
                out.write(b);
                report(1);
            }

            private void report(int count)
            {
                transferred += count;
                // Without a positive length nothing is reported; with 512 of 2048 bytes sent the
                // listener gets 25.0.
                if (total > 0)
                    progressListener.transferred(transferred * 100f / total);
            }
        });
    }
}
