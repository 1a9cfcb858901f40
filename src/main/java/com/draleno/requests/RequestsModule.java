/*
 * Bridges HTTP downloads and multipart uploads from React Native JavaScript to OkHttp, and reports
 * each task's progress and outcome through device events named by the exported constants.
 * download, upload and resume build a call, record it in the task map under the caller's key and
 * enqueue it. Each call's callback streams data, emits progress, then emits complete or error and
 * drops its map entry. pause and cancel look the task up in that map and cancel its call, so they
 * only reach tasks whose callback has not finished. A paused download's partial file stays on
 * disk, and resume appends to it by asking the server for the remaining byte range.
 */
package com.draleno.requests;

import android.media.MediaMetadataRetriever;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestsModule extends ReactContextBaseJavaModule {

  /**
   * One client serves every task; cancelling a call ends only that task.
   */
  private final OkHttpClient client = new OkHttpClient();

  /**
   * Maps task keys to running calls so pause and cancel can find them. Entries are added before a
   * call is enqueued and removed when its callback ends. Reusing a key replaces the earlier entry,
   * which the earlier call's callback then leaves alone.
   */
  private Map<String, RequestInfo> requests = Collections.synchronizedMap(new HashMap<String, RequestInfo>());

  /**
   * Option keys read from the JavaScript options map: key names the task, path is the download's
   * target file, headers and params are string-to-string maps, and multipart is an array of file
   * parts.
   */
  private final String RequestOptionsKey = "key";
  private final String RequestOptionsMethod = "method";
  private final String RequestOptionsHeaders = "headers";
  private final String RequestOptionsParams = "params";
  private final String RequestOptionsMultipart = "multipart";
  private final String RequestOptionsPath = "path";

  RequestsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {

    // Each event and task-type name maps to itself, so JavaScript can use the constants instead of
    // literals; the task-type values are the same strings the create methods store with each task.
    HashMap<String, Object> constants = new HashMap<>();

    constants.put("EVENT_UPLOAD_PROGRESS", "EVENT_UPLOAD_PROGRESS");
    constants.put("EVENT_DOWNLOAD_PROGRESS", "EVENT_DOWNLOAD_PROGRESS");
    constants.put("EVENT_DOWNLOAD_RESUME", "EVENT_DOWNLOAD_RESUME");
    constants.put("EVENT_FOUND", "EVENT_FOUND");
    constants.put("EVENT_CREATED", "EVENT_CREATED");
    constants.put("EVENT_PAUSED", "EVENT_PAUSED");
    constants.put("EVENT_RESUMED", "EVENT_RESUMED");
    constants.put("EVENT_CANCELLED", "EVENT_CANCELLED");
    constants.put("EVENT_COMPLETE", "EVENT_COMPLETE");
    constants.put("EVENT_ERROR", "EVENT_ERROR");

    constants.put("TASK_TYPE_NORMAL", "TASK_TYPE_NORMAL");
    constants.put("TASK_TYPE_DOWNLOAD", "TASK_TYPE_DOWNLOAD");
    constants.put("TASK_TYPE_UPLAOD", "TASK_TYPE_UPLAOD");

    return constants;
  }

  /**
   * Emits to the JavaScript device event emitter; it is called from OkHttp callback and progress
   * code as well as from the bridge methods.
   */
  public void sendEvent(String eventName, ReadableMap params) {
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * @return File Length by Byte
   */
  private long getFileLength(String filePath) {
    File file = new File(filePath);

    // A missing file counts as zero bytes, so a resume with no partial file sends no Range header
    // and starts from the beginning.
    return file.exists() ? file.length() : 0;
  }

  /**
   * Removes the task's entry only while it still holds this call.
   */
  private void removeRequest(String taskKey, Call call) {
    // Locking the synchronized map makes the check and the removal one step. A resume that reuses
    // the key puts a new call in the entry, and the old call's callback then finds a different
    // call and leaves the new entry alone.
    synchronized (requests) {
      RequestInfo info = requests.get(taskKey);

      if (info != null && info.getCall() == call) {
        requests.remove(taskKey);
      }
    }
  }

  private String getMimeType(String filePath) {
    // Falls back to application/octet-stream only when the path is null or the retriever throws; a
    // successful read returns whatever the metadata holds.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    if (filePath != null) {
      try {
        retriever.setDataSource(filePath);
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      } catch (Exception ignored) {
      }
    }

    return "application/octet-stream";
  }

  /**
   * Create Download Call
   */
  private Call createDownloadCall(final String url, final ReadableMap options, boolean resume) {
    // Returns null without touching the map when the key or path option is missing or empty or the
    // URL does not parse; callers turn null into an error event.
    if (options.hasKey(RequestOptionsKey) == false || options.hasKey(RequestOptionsPath) == false) {
      return null;
    }

    final String taskKey = options.getString(RequestOptionsKey);
    final String path = options.getString(RequestOptionsPath);

    if (taskKey == null || taskKey.length() == 0 || path == null || path.length() == 0 || url == null || url.length() == 0 || HttpUrl.parse(url) == null) {
      return null;
    }

    // Read before the request is built; it decides the Range header here and, in the callback,
    // where progress starts.
    final long fileLength = getFileLength(path);

    Request.Builder builder = new Request.Builder().url(url).get();

    // process headers
    if (options.hasKey(RequestOptionsHeaders)) {
      ReadableMap headers = options.getMap(RequestOptionsHeaders);
      ReadableMapKeySetIterator headerKeyIterator = headers.keySetIterator();

      while (headerKeyIterator.hasNextKey()) {
        String headerKey = headerKeyIterator.nextKey();

        // header() replaces any earlier value of the same name, and each value must be a string.
        builder.header(headerKey, headers.getString(headerKey));
      }
    }

    // add RANGE option on download resume.
    if (fileLength > 0 && resume) {
      // Set after the caller's headers, so it replaces any Range header they passed. Example: a
      // 1000-byte partial file yields bytes=1000-.
      builder.header("RANGE", "bytes=" + fileLength + "-");
    }

    Request request = builder.build();
    Call call = client.newCall(request);

    // Stored before enqueue so pause or cancel can find the call as soon as download returns; it
    // replaces any entry under the same key.
    requests.put(taskKey, new RequestInfo(call, taskKey, url, path, "TASK_TYPE_DOWNLOAD"));

    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // request failed; a pause or cancel before the response arrives is no error
        if (call.isCanceled()) {
          removeRequest(taskKey, call);
          return;
        }

        WritableMap params = new WritableNativeMap();

        params.putString("key", taskKey);
        params.putString("url", url);

        WritableMap errorParams = new WritableNativeMap();
        errorParams.putInt("code", RequestsError.ERR_TASK_UNKNOWN);
        errorParams.putString("message", e.getMessage());

        params.putMap("error",errorParams);

        sendEvent("EVENT_ERROR", params);

        // delete request object
        removeRequest(taskKey, call);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // save file
        InputStream inputStream = null;
        FileOutputStream fos = null;

        File file = new File(path);

        // Creates missing parent folders so the output stream below can open the file.
        if (file.getParentFile().exists() == false) {
          file.getParentFile().mkdirs();
        }

        // A fresh download discards any old file; on resume the existing bytes are kept to be
        // appended to.
        if (file.exists() && resume == false) {
          file.delete();
          file.createNewFile();
        }

        boolean amiError = false;
        try {
          byte[] buffer = new byte[2048];

          inputStream = response.body().byteStream();
          // An error status, or the whole body (200) answering a Range, is not the file's content.
          if (response.isSuccessful() == false || (resume && fileLength > 0 && response.code() != 206)) {
            // Caught by the generic handler below, so it is reported as ERR_TASK_UNKNOWN with a
            // message such as HTTP 404.
            throw new IOException("HTTP " + response.code());
          }
          // Append mode on resume keeps the partial bytes; otherwise the file is written from its
          // start.
          fos = new FileOutputStream(file, resume);

          int lengthOfRead;
          long currentOfRead = 0;
          long totalLength = response.body().contentLength();

          // On resume the body length covers only the remaining bytes, so both counters are
          // shifted by the partial file. Example: 1000 bytes on disk and a 4000-byte 206 body give
          // progress from 1000 up to 5000.
          if (resume) {
            currentOfRead += fileLength;
            totalLength += fileLength;
          }

          // A progress event goes out only when updateProgress returns true, with current and
          // total in bytes, sent as doubles.
          RequestProgress progress = new RequestProgress();

          while ((lengthOfRead = inputStream.read(buffer)) != -1) {
            fos.write(buffer, 0, lengthOfRead);
            currentOfRead += lengthOfRead;

            if (progress.updateProgress(currentOfRead, totalLength)) {
              // progress update
              WritableMap params = new WritableNativeMap();

              params.putString("key", taskKey);
              params.putString("url", url);
              params.putDouble("current", currentOfRead);
              params.putDouble("total", totalLength);

              sendEvent("EVENT_DOWNLOAD_PROGRESS", params);
            }
          }

          fos.flush();
        }catch (SocketException e) {
          // Any exception marks the task failed so no complete event follows; the error event is
          // skipped when pause or cancel caused the failure.
          amiError = true;
          // connection broken while reading
          if (call.isCanceled() == false) {
            WritableMap params = new WritableNativeMap();

            params.putString("key", taskKey);
            params.putString("url", url);

            WritableMap errorParams = new WritableNativeMap();
            // Broken connections are reported as network errors; every other failure is reported
            // as unknown.
            errorParams.putInt("code", RequestsError.ERR_TASK_NETWORK);
            errorParams.putString("message", e.getMessage());

            params.putMap("error",errorParams);
            sendEvent("EVENT_ERROR", params);
          }
        } catch (Exception e) {
          amiError = true;
          // read or write failed
          if (call.isCanceled() == false) {
            WritableMap params = new WritableNativeMap();

            params.putString("key", taskKey);
            params.putString("url", url);

            WritableMap errorParams = new WritableNativeMap();
            errorParams.putInt("code", RequestsError.ERR_TASK_UNKNOWN);
            errorParams.putString("message", e.getMessage());

            params.putMap("error",errorParams);

            sendEvent("EVENT_ERROR", params);
          }
        } finally {
          // delete request object
          removeRequest(taskKey, call);
          // Runs on every path, so the entry is dropped even after errors, and closing the body
          // stream ends the response.
          if (inputStream != null) {
            inputStream.close();
          }
          if (fos != null) {
            fos.close();
          }
        }

        // Complete is sent only when the whole body was written without an exception.
        if (amiError == false) {
          // EVENT_COMPLETE
          WritableMap params = new WritableNativeMap();

          params.putString("key", taskKey);
          params.putString("url", url);

          sendEvent("EVENT_COMPLETE", params);
        }
      }
    });

    return call;
  }

  /**
   * Create Upload Call
   */
  private Call createUploadCall(final String url, final ReadableMap options) {
    // Like the download, returns null for a missing or empty key or an unparseable URL; no path is
    // needed.
    if (options.hasKey(RequestOptionsKey) == false) {
      return null;
    }

    final String taskKey = options.getString(RequestOptionsKey);

    if (taskKey == null || taskKey.length() == 0 || url == null || url.length() == 0 || HttpUrl.parse(url) == null) {
      return null;
    }

    Request.Builder builder = new Request.Builder().url(url);

    // process headers
    if (options.hasKey(RequestOptionsHeaders)) {
      ReadableMap headers = options.getMap(RequestOptionsHeaders);
      ReadableMapKeySetIterator headerKeyIterator = headers.keySetIterator();

      while (headerKeyIterator.hasNextKey()) {
        String headerKey = headerKeyIterator.nextKey();

        builder.header(headerKey, headers.getString(headerKey));
      }
    }

    // process multipart
    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

    if (options.hasKey(RequestOptionsMultipart)) {
      ReadableArray parts = options.getArray(RequestOptionsMultipart);

      // Each part map needs name and filename, and filename is both the local file read and the
      // file name sent. Parts whose file does not exist are skipped without an error, and file
      // parts carry no content type.
      for (int i = 0; i < parts.size(); i++) {
        ReadableMap part = parts.getMap(i);

        String name = part.getString("name");
        String filename = part.getString("filename");

        File file = new File(filename);

        if (file.exists()) {
          multipartBuilder.addFormDataPart(name, filename, RequestBody.create(null, file));
        }
      }
    }

    // process params
    if (options.hasKey(RequestOptionsParams)) {
      ReadableMap params = options.getMap(RequestOptionsParams);
      ReadableMapKeySetIterator paramsKeyIterator = params.keySetIterator();

      while (paramsKeyIterator.hasNextKey()) {
        String paramsKey = paramsKeyIterator.nextKey();

        // Every params value must be a string; these go in as plain form fields after the file
        // parts.
        multipartBuilder.addFormDataPart(paramsKey, params.getString(paramsKey));
      }
    }

    // create multipart body
    MultipartBody requestBody = null;

    try {
      // OkHttp refuses to build a multipart body with no parts, so a task with no existing file
      // and no params is not created.
      requestBody = multipartBuilder.setType(MultipartBody.FORM).build();
    } catch (Exception e) {
      return null;
    }

    // The wrapper reports bytes as the body is written; this listener has its own RequestProgress,
    // so each upload keeps separate progress state.
    builder.post(ProgressHelper.withProgress(requestBody, new ProgressListener() {
      private RequestProgress progress = new RequestProgress();

      @Override
      public void onProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
        if (progress.updateProgress(numBytes, totalBytes)) {
          // progress update
          WritableMap params = new WritableNativeMap();

          params.putString("key", taskKey);
          params.putString("url", url);
          params.putDouble("current", numBytes);
          params.putDouble("total", totalBytes);

          sendEvent("EVENT_UPLOAD_PROGRESS", params);
        }
      }

      @Override
      public void onProgressStart(long totalBytes) {
        super.onProgressStart(totalBytes);
      }

      @Override
      public void onProgressFinish() {
        super.onProgressFinish();
      }
    }));

    Call call = client.newCall(builder.build());

    // Uploads store an empty path, so cancel has no file to delete for them.
    requests.put(taskKey, new RequestInfo(call, taskKey, url, "", "TASK_TYPE_UPLAOD"));

    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // request failed

        if (call.isCanceled() == false) {
          WritableMap params = new WritableNativeMap();

          params.putString("key", taskKey);
          params.putString("url", url);

          WritableMap errorParams = new WritableNativeMap();
          errorParams.putInt("code", RequestsError.ERR_TASK_UNKNOWN);
          errorParams.putString("message", e.getMessage());

          params.putMap("error",errorParams);

          sendEvent("EVENT_ERROR", params);
        }

        // delete request object
        removeRequest(taskKey, call);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // reqest complete
        WritableMap params = new WritableNativeMap();

        params.putString("key", taskKey);
        params.putString("url", url);

        // An error status is a failed upload.
        if (response.isSuccessful()) {
          sendEvent("EVENT_COMPLETE", params);
        } else {
          WritableMap errorParams = new WritableNativeMap();
          errorParams.putInt("code", RequestsError.ERR_TASK_UNKNOWN);
          errorParams.putString("message", "HTTP " + response.code());

          params.putMap("error",errorParams);

          sendEvent("EVENT_ERROR", params);
        }
        // Closing the response releases the connection; the response body is never read.
        response.close();

        // delete request object
        removeRequest(taskKey, call);
      }
    });

    return call;
  }

  @ReactMethod
  public void download(String url, ReadableMap options) {
    // A non-null result means the call is already enqueued and in the map.
    Call call = createDownloadCall(url, options, false);

    // The event carries the key and URL from the request whether or not creation succeeded.
    String taskKey = options.getString(RequestOptionsKey);

    WritableMap params = new WritableNativeMap();

    params.putString("key", taskKey);
    params.putString("url", url);

    if (call == null) {
      WritableMap errorParams = new WritableNativeMap();
      // ERR_TASK_CREATE_FAILED covers every validation failure; the specific reason is not
      // reported.
      errorParams.putInt("code", RequestsError.ERR_TASK_CREATE_FAILED);
      errorParams.putString("message", "task create failed");

      params.putMap("error",errorParams);

      sendEvent("EVENT_ERROR", params);
    } else {
      // return task key on success
      sendEvent("EVENT_CREATED", params);
    }
  }

  @ReactMethod
  public void upload(String url, ReadableMap options) {
    Call call = createUploadCall(url, options);

    String taskKey = options.getString(RequestOptionsKey);

    WritableMap params = new WritableNativeMap();

    params.putString("key", taskKey);
    params.putString("url", url);

    if (call == null) {
      WritableMap errorParams = new WritableNativeMap();
      errorParams.putInt("code", RequestsError.ERR_TASK_CREATE_FAILED);
      errorParams.putString("message", "task create failed");

      params.putMap("error",errorParams);

      sendEvent("EVENT_ERROR", params);
    } else {
      // return task key on success
      sendEvent("EVENT_CREATED", params);
    }
  }

  @ReactMethod public void pause(String taskKey, com.facebook.react.bridge.Callback callback) {
    // Pause only cancels the call. The partial file stays for resume, and the map entry is removed
    // by the call's callback, which sends no error because the call was cancelled.
    RequestInfo info = requests.get(taskKey);

    if (info == null) {
      // A missing task is reported twice: as an error event and as the callback's first argument.
      WritableMap paramsEvent = new WritableNativeMap();

      paramsEvent.putString("key", taskKey);

      WritableMap errorParams = new WritableNativeMap();
      errorParams.putInt("code", RequestsError.ERR_TASK_NOT_FOUND);
      errorParams.putString("message", "task not found");

      paramsEvent.putMap("error",errorParams);

      sendEvent("EVENT_ERROR", paramsEvent);

      WritableMap params = new WritableNativeMap();

      params.putString("key", taskKey);

      WritableMap errorParams2 = new WritableNativeMap();
      errorParams2.putInt("code", RequestsError.ERR_TASK_NOT_FOUND);
      errorParams2.putString("message", "task not found");

      params.putMap("error", errorParams2);

      callback.invoke(params);

      return;
    }

    Call call = info.getCall();
    call.cancel();

    WritableMap params = new WritableNativeMap();

    params.putString("key", taskKey);

    sendEvent("EVENT_PAUSED", params);

    // Invoking with no arguments signals success to the JavaScript caller.
    callback.invoke();
  }

  @ReactMethod public void resume(String url, ReadableMap options) {
    // Resume reuses the download path with resume set, so an existing partial file gets a Range
    // header and is appended to; if the file is gone, the download starts over.
    Call call = createDownloadCall(url, options, true);

    String taskKey = options.getString(RequestOptionsKey);

    WritableMap params = new WritableNativeMap();

    params.putString("key", taskKey);
    params.putString("url", url);

    if (call == null) {
      WritableMap errorParams = new WritableNativeMap();
      // ERR_TASK_RESUME separates a rejected resume from a rejected new download.
      errorParams.putInt("code", RequestsError.ERR_TASK_RESUME);
      errorParams.putString("message", "task resume failed");

      params.putMap("error",errorParams);

      sendEvent("EVENT_ERROR", params);
    } else {
      // return task key on success
      sendEvent("EVENT_RESUMED", params);
    }
  }

  @ReactMethod public void cancel(String taskKey) {
    // Unlike pause, cancel takes no callback and reports a missing task only through an error
    // event.
    RequestInfo info = requests.get(taskKey);

    if (info == null) {
      WritableMap paramsEvent = new WritableNativeMap();

      paramsEvent.putString("key", taskKey);

      WritableMap errorParams = new WritableNativeMap();
      errorParams.putInt("code", RequestsError.ERR_TASK_NOT_FOUND);
      errorParams.putString("message", "task not found");

      paramsEvent.putMap("error",errorParams);

      sendEvent("EVENT_ERROR", paramsEvent);

      return;
    }

    Call call = info.getCall();

    // The map entry is left for the call's callback to remove once cancellation reaches it.
    call.cancel();

    // Only tasks stored with the download type have their target file deleted; uploads keep their
    // source files.
    if (info.getType() == "TASK_TYPE_DOWNLOAD") {
      File file = new File(info.getPath());

      if (file.exists()) {
        file.delete();
      }
    }

    WritableMap params = new WritableNativeMap();

    params.putString("key", taskKey);

    sendEvent("EVENT_CANCELLED", params);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name in NativeModules.
    return "Requests";
  }
}
