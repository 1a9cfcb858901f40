/*
 * Throttles progress reports so updateProgress returns true at most about once every 100 ms, and
 * always when current equals total, so the final update is not dropped.
 */
package com.draleno.requests;

public class RequestProgress {

    /**
     * 间隔时间毫秒数
     * */
    private final long PROGRESS_TIME_INTERVAL = 100;
    private long lastTime = 0;


    public RequestProgress() {

    }

    /**
     * 进度更新
     * @param current 当前进度
     * @param total 下载或上传总量
     * @return 是否需要更新进度
     * */
    public boolean updateProgress(long current, long total) {
        long currentTime = System.currentTimeMillis();
        // With lastTime 0, the first call passes; a call 50 ms after a pass returns false unless
        // current equals total.
        if ((currentTime - this.lastTime) > PROGRESS_TIME_INTERVAL || current == total) {
            lastTime = currentTime;
            return true;
        }
        return false;
    }

}
