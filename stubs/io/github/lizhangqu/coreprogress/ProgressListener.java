/*
 * Replacement for coreprogress's ProgressListener (a library no registry here serves): told by
 * ProgressHelper how a request body's bytes go out.
 */
package io.github.lizhangqu.coreprogress;

public abstract class ProgressListener {

    /** totalBytes is the body's content length, -1 if unknown. */
    public void onProgressStart(long totalBytes) {
    }

    /** percent is 0..100 (0 while the total is unknown); speed is bytes per second so far. */
    public abstract void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onProgressFinish() {
    }
}
