/*
 * Stand-in for the Tencent VOD player's listener (a native player, not served by any registry
 * here): TXVodPlayer reports its play events through it.
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {

    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
