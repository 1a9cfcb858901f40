/*
 * Error codes for request tasks: every code is negative, the specific failures run from -1 to -6,
 * and -99 covers unknown errors.
 */
package com.draleno.requests;

public class RequestsError {


    /**
     * 任务未找到
     */
    public static final int ERR_TASK_NOT_FOUND = -1;

    /**
     * 任务创建失败
     */
    public static final int ERR_TASK_CREATE_FAILED = -2;

    /**
     * 任务正在进行中;
     */
    public static final int ERR_TASK_RUNNING = -3;

    /**
     * 任务恢复执行失败;
     */
    public static final int ERR_TASK_RESUME = -4;

    /**
     * 保存文件失败;
     */
    public static final int ERR_TASK_SAVE_FILE = -5;

    /**
     * 任务执行网络异常
     */
    public static final int ERR_TASK_NETWORK = -6;

    /**
     * 任务执行未知错误
     */
    public static final int ERR_TASK_UNKNOWN = -99;

    /**
     * The package-private constructor keeps code outside the package from creating instances;
     * callers use the static constants.
     */
    RequestsError() {

    }


}
