/*
 * Event names for the request task lifecycle: creation, lookup, pause, resume, cancellation,
 * completion and errors, plus separate download and upload progress events. Each value is the same
 * string as its constant name, so a listener can match the received string against these
 * constants.
 */
package com.draleno.requests;

public class RequestsEvent {

    /**
     * 任务已创建
     * */
    public static final String EVENT_CREATED = "EVENT_CREATED";

    /**
     * 任务已找到
     * */
    public static final String EVENT_FOUND = "EVENT_FOUND";

    /**
     * 任务已取消
     * */
    public static final String EVENT_CANCELLED = "EVENT_CANCELLED";


    /**
     * 任务执行完毕
     * */
    public static final String EVENT_COMPLETE = "EVENT_COMPLETE";

    /**
     * 任务错误
     * */
    public static final String EVENT_ERROR = "EVENT_ERROR";

    /**
     * 任务暂停
     * */
    public static final String EVENT_PAUSED = "EVENT_PAUSED";


    /**
     * 任务恢复
     * */
    public static final String EVENT_RESUMED = "EVENT_RESUMED";


    /**
     * 下载进度
     * */
    public static final String EVENT_DOWNLOAD_PROGRESS = "EVENT_DOWNLOAD_PROGRESS";


    /**
     * 下载恢复
     * */
    public static final String EVENT_DOWNLOAD_RESUME = "EVENT_DOWNLOAD_RESUME";

    /**
     * 上传进度
     * */
    public static final String EVENT_UPLOAD_PROGRESS = "EVENT_UPLOAD_PROGRESS";

    /**
     * Only code in this package can construct the class; other code reads the static constants.
     */
    RequestsEvent(){

    }

}
