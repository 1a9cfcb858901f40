/*
 * Stand-in for the Tencent VOD player's config (a native player, not served by any registry
 * here): holds the HTTP headers TXVodPlayer hands on to android.media.MediaPlayer.
 */
package com.tencent.rtmp;

import java.util.Map;

public class TXVodPlayConfig {

    private Map<String, String> mHeaders;

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    Map<String, String> getHeaders() {
        return mHeaders;
    }
}
