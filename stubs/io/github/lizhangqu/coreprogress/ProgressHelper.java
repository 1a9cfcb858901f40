/*
 * Replacement for coreprogress's ProgressHelper (a library no registry here serves): wraps an
 * OkHttp request body so a ProgressListener hears of its bytes as they are written.
 */
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressHelper {

    /**
     * The returned body has the original's type and length and writes the original. Each write
     * (OkHttp may write a body again on a retry) reports start, progress and finish anew.
     */
    public static RequestBody withProgress(final RequestBody body, final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long startNanos = System.nanoTime();
                listener.onProgressStart(total);
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long mWritten = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        mWritten += byteCount;
                        float percent = total > 0 ? 100f * mWritten / total : 0f;
                        long elapsedNanos = System.nanoTime() - startNanos;
                        float speed = elapsedNanos > 0 ? mWritten * 1e9f / elapsedNanos : 0f;
                        listener.onProgressChanged(mWritten, total, percent, speed);
                    }
                });
                body.writeTo(counting);
                counting.flush();
                listener.onProgressFinish();
            }
        };
    }
}
