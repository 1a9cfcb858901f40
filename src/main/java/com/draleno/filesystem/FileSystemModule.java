/*
 * Exposes file operations to JavaScript as callback methods. On failure a callback gets one error
 * message string; on success it gets no arguments, or null followed by the result. Methods that
 * write first call ensureParentDir, so missing parent directories are created. Paths are used as
 * given; getConstants publishes the app's internal and external files and cache directories as
 * bases to build them from. The module also reports free space, guesses MIME types from file
 * contents and starts the package installer for an APK through a FileProvider.
 */
package com.draleno.filesystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class FileSystemModule extends ReactContextBaseJavaModule {
    /**
     * A single matcher is created with the module and reused by every mimeType call.
     */
    private ContentInfoUtil util = new ContentInfoUtil();

    public FileSystemModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        File sdcardDir      = getReactApplicationContext().getFilesDir();
        File sdcardCacheDir = getReactApplicationContext().getCacheDir();
        File exDir          = getReactApplicationContext().getExternalFilesDir(null);
        File exCacheDir     = getReactApplicationContext().getExternalCacheDir();

        // Built-in storage
        String sdcardPath = null == sdcardDir ? "" : sdcardDir.getAbsolutePath();
        // Built-in storage cache directory
        String sdcardCachePath = null == sdcardCacheDir ? "" : sdcardCacheDir.getAbsolutePath();
        // External storage
        String externalPath = null == exDir ? "" : exDir.getAbsolutePath();
        // External storage cache directory
        String externalCachePath = null == exCacheDir ? "" : exCacheDir.getAbsolutePath();

        Map<String, Object> constants = new HashMap<>();

        constants.put("DocumentDir", sdcardPath);
        constants.put("CacheDir", sdcardCachePath);
        constants.put("ExtDocumentDir", externalPath);
        constants.put("ExtCacheDir", externalCachePath);

        return constants;
    }

    /**
     * Returns true when the parent already exists or mkdirs creates it, and false when mkdirs
     * fails or throws. filePath is expected to contain a directory part, such as an absolute path.
     */
    private boolean ensureParentDir(String filePath) {
        File dest = new File(filePath);
        File parent = dest.getParentFile();

        boolean res = true;

        if (!parent.exists()) {
            res = false;

            try {
                res = parent.mkdirs();
            } catch (Exception e) {
                // Ignore exceptions, execution continues
            }
        }

        return res;
    }

    @ReactMethod
    public void createFile(String filePath, String fileContent, Callback callback) {
        if (!ensureParentDir(filePath)) {
            callback.invoke("create parent dir failed at path " + filePath);
            return;
        }

        boolean res = false;

        try {
            // Creating file
            File file = new File(filePath);
            // If file exists delete it before create
            if (file.exists() && file.isFile()) {
                // createNewFile returns false for a file that already exists, so without this
                // delete every overwrite would be reported as a failure.
                file.delete();
            }

            res = file.createNewFile();

            // Empty content skips the stream and leaves the zero-length file from createNewFile.
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            if (fileContent.getBytes().length > 0) {
                try (FileOutputStream fileOS = new FileOutputStream(file)) {
                    fileOS.write(fileContent.getBytes());
                }
            }

            // res only reflects creation. Write errors raise exceptions and reach the catch
            // instead.
            if (res) {
                callback.invoke();
            } else {
                callback.invoke("create file failed at path " + filePath);
            }
        } catch (Exception e) {
            callback.invoke("create file failed at path " + filePath);
        }
    }

    @ReactMethod
    public void createBinaryFile(String filePath, String fileContent, Callback callback) {
        if (!ensureParentDir(filePath)) {
            callback.invoke("create parent dir failed at path " + filePath);
            return;
        }

        boolean res = false;

        try {
            // Creating file
            File file = new File(filePath);
            // If file exists delete it before create
            if (file.exists() && file.isFile()) {
                file.delete();
            }

            res = file.createNewFile();

            if (fileContent.getBytes().length > 0) {
                try (FileOutputStream fileOS = new FileOutputStream(file)) {
                    fileOS.write(fileContent.getBytes(StandardCharsets.ISO_8859_1));
                }
            }

            if (res) {
                callback.invoke();
            } else {
                callback.invoke("create file failed at path " + filePath);
            }
        } catch (Exception e) {
            callback.invoke("create file failed at path " + filePath);
        }
    }

    @ReactMethod
    public void writeFile(String filePath, String fileContent, Callback callback) {
        // Same as createFile, so writing replaces any existing content instead of appending.
        createFile(filePath, fileContent, callback);
    }

    @ReactMethod
    public void appendFile(String filePath, String fileContent, Callback callback) {
        if (!ensureParentDir(filePath)) {
            callback.invoke("create parent dir failed at path " + filePath);
            return;
        }

        try {
            // Create file
            File file = new File(filePath);
            // An existing file is kept as is; the append-mode stream below then writes after its
            // current end.
            if (!file.exists()) {
                file.createNewFile();
            }

            if (fileContent.getBytes().length > 0) {
                try (FileOutputStream fileOS = new FileOutputStream(file, true)) {
                    fileOS.write(fileContent.getBytes());
                }
            }

            // Reported as success even when fileContent is empty, in which case only the file's
            // existence is ensured.
            callback.invoke();
        } catch (Exception e) {
            callback.invoke("create file failed at path " + filePath);
        }
    }

    @ReactMethod
    public void readFile(String filePath, Callback callback) {
        try {
            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                callback.invoke("file is not exists at path " + filePath);
                return;
            }

            // The buffer is sized from the file length at this moment. The bytes are decoded as
            // UTF-8, matching what createFile writes on Android.
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                // Reading contents to byte array
                fis.read(bytes);
            }
            // Transform byte array to string
            callback.invoke(null, new String(bytes, "UTF-8"));
        } catch (Exception e) {
            callback.invoke("read file failed at path " + filePath);
        }
    }

    /**
     * Depth-first removal: files are deleted, subdirectories are emptied recursively, and then the
     * directory itself is deleted. Individual failures are ignored, because unlink checks the
     * result by testing whether the path still exists.
     */
    private void deleteDirWithFile(File dir) {
        if (null == dir || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirWithFile(file);
            }
        }

        // File.delete only removes an empty directory, which is why the children go first.
        dir.delete();
    }

    @ReactMethod
    public void unlink(String filePath, Callback callback) {
        File file = new File(filePath);

        if (file.exists()) {

            if (file.isDirectory()) {
                deleteDirWithFile(file);
            } else {
                file.delete();
            }
        }

        // A path that never existed also counts as success. Any leftover entry, even after partial
        // deletion, is reported as an error.
        if (!file.exists()) {
            callback.invoke();
        } else {
            callback.invoke("delete file failed at path " + filePath);
        }
    }

    @ReactMethod
    public void mkdir(String dirPath, Callback callback) {
        File dir = new File(dirPath);

        boolean res = false;

        // An existing path, even an existing directory, leaves res false and is reported as a
        // failure.
        if (!dir.exists()) {
            res = dir.mkdirs();
        }

        if (res) {
            callback.invoke();
        } else {
            callback.invoke("create directory failed at path " + dirPath);
        }
    }

    @ReactMethod
    public void ls(String dirPath, Callback callback) {
        File dir = new File(dirPath);

        if (!dir.exists() || !dir.isDirectory()) {
            callback.invoke(dirPath + " is not exist or is not a folder");
            return;
        }

        // Only entry names are returned, not full paths, and File.list guarantees no order.
        String[] list = dir.list();

        WritableArray res = new WritableNativeArray();
        for (String item : list) {
            res.pushString(item);
        }

        callback.invoke(null, res);
    }

    @ReactMethod
    public void mv(String sourcePath, String destPath, Callback callback) {
        File source = new File(sourcePath);
        File dest   = new File(destPath);

        // renameTo may fail between different file systems, such as internal and external storage.
        // Its false result becomes the error callback.
        boolean res = source.renameTo(dest);

        if (res) {
            callback.invoke();
        } else {
            callback.invoke("move file failed from path " + sourcePath + " to dest " + destPath);
        }
    }

    @ReactMethod
    public void cp(String sourcePath, String destPath, Callback callback) {
        File fromFile = new File(sourcePath);
        File toFile = new File(destPath);

        if (!fromFile.exists() || !fromFile.isFile()) {
            callback.invoke("source file is not exist or is not a file");
            return;
        }

        try {
            // The destination's parent directory must already exist, because cp does not call
            // ensureParentDir.
            if (toFile.exists()) {
                toFile.delete();
                toFile.createNewFile();
            }

            try (FileInputStream fis = new FileInputStream(fromFile);
                 FileOutputStream fos = new FileOutputStream(toFile)) {
                // Copies in 2 KB chunks until read returns -1 at end of file. Only len bytes of
                // each chunk are written, so a short last chunk adds no stale bytes.
                byte[] bt = new byte[1024 * 2];
                int len;
                while ((len = fis.read(bt)) > 0) {
                    fos.write(bt, 0, len);
                }

                fos.flush();
            }
            callback.invoke();
        } catch (Exception e) {
            callback.invoke("copy file failed from path " + sourcePath + " to dest "+ destPath);
        }
    }

    @ReactMethod
    public void exists(String filePath, Callback callback) {
        File file= new File(filePath);
        // isDir is added only when the path exists, so JS receives {exists:false} or {exists:true,
        // isDir:...}.
        boolean exist = file.exists();

        boolean isDir = false;

        if (exist) {
            isDir = file.isDirectory();
        }

        WritableMap statResult = new WritableNativeMap();
        statResult.putBoolean("exists", exist);
        if (exist) {
            statResult.putBoolean("isDir", isDir);
        }
        callback.invoke(null, statResult);
    }

    @ReactMethod
    public void stat(String path, Callback callback) {
        File f = new File(path);
        if (!f.exists()) {
            callback.invoke(path + " is not exists");
            return;
        }

        long size      = f.length();
        String name    = f.getName();
        String filePath    = f.getPath();
        boolean isDir  = f.isDirectory();

        WritableMap statResult = new WritableNativeMap();
        // Bridge maps have no long type. A double holds whole byte counts exactly up to 2^53.
        statResult.putDouble("size", size);
        statResult.putString("filename", name);
        statResult.putString("path", filePath);
        statResult.putBoolean("isDir", isDir);

        callback.invoke(null, statResult);
    }

    /**
     * Returns the same fields as stat for every entry of dirPath, as an array in the order
     * File.list gives them.
     */
    @ReactMethod
    public void lstat(String dirPath, Callback callback) {
        File dir = new File(dirPath);

        if (!dir.exists() || !dir.isDirectory()) {
            callback.invoke(dirPath + " is not exist or is not a folder");
            return;
        }

        String[] list = dir.list();

        WritableArray res = new WritableNativeArray();

        for (String item : list) {
            // File normalizes doubled separators, so a dirPath with a trailing slash such as "/a/"
            // still yields "/a/b".
            File f = new File(dirPath + '/' + item);

            if (dir.exists()) {
                long size   = f.length();
                String name = f.getName();
                String p    = f.getPath();
                boolean isDir = f.isDirectory();

                WritableMap statResult = new WritableNativeMap();
                statResult.putDouble("size", size);
                statResult.putString("filename", name);
                statResult.putString("path", p);
                statResult.putBoolean("isDir", isDir);
                res.pushMap(statResult);
            }
        }

        callback.invoke(null, res);
    }

    @ReactMethod
    public void space(Callback callback) {
        // Measures the partition that holds the data directory, that is, the app's internal
        // storage.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        WritableMap statResult = new WritableNativeMap();

        // The byte-count getters exist only from API 18; older versions report 0 for both values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long free      = statFs.getFreeBytes();
            long total     = statFs.getTotalBytes();
            statResult.putDouble("free", free);
            statResult.putDouble("total", total);
        } else {
            statResult.putDouble("free", 0);
            statResult.putDouble("total", 0);
        }

        callback.invoke(null, statResult);
    }

    // #region MIME类型支持
    @ReactMethod
    public void mimeType(String filePath, Callback callback) {
        // Default result. It is kept when findMatch finds no signature and returns null, making
        // getMimeType throw, or when reading the file fails.
        String mimeType = "application/octet-stream";

        try {
            ContentInfo match = util.findMatch(filePath);
            mimeType = match.getMimeType();
        } catch (Exception e) {
        }

        // Lowercased so callers can compare the type with plain string equality.
        callback.invoke(null, mimeType.toLowerCase());
    }
    // #endregion

    @ReactMethod
    public void installApk(String filePath, Callback callback) {
        if (filePath.isEmpty()) {
            callback.invoke("path is empty");
            return;
        }

        String packageName = getReactApplicationContext().getApplicationInfo().packageName;

        File file = new File(filePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Starting an activity from the application context rather than an activity needs
                // FLAG_ACTIVITY_NEW_TASK; in this branch it is added only from API 28.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            Uri apkUri = FileProvider.getUriForFile(getReactApplicationContext(),
                    packageName + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        getReactApplicationContext().startActivity(intent);

        // Called once the installer launch is requested, not when installation finishes.
        callback.invoke();
    }

    @Override
    public String getName() {
        return "FileSystem";
    }
}
