package com.draleno.requests;

import okhttp3.Call;

/**
 * One running task: its call, the caller's key, the url, the local file path (empty for uploads)
 * and the task type ("TASK_TYPE_DOWNLOAD" or "TASK_TYPE_UPLAOD").
 */
public class RequestInfo {
  private final Call call;
  private final String key;
  private final String url;
  private final String path;
  private final String type;

  public RequestInfo(Call call, String key, String url, String path, String type) {
    this.call = call;
    this.key = key;
    this.url = url;
    this.path = path;
    this.type = type;
  }

  public Call getCall() {
    return call;
  }

  public String getPath() {
    return path;
  }

  /**
   * The very string the task was created with, so cancel can compare it by reference.
   */
  public String getType() {
    return type;
  }
}
