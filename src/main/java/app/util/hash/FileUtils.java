/*
 * Gathers file helpers: a chained copy (with, then copy, then start) that runs a FileMover thread
 * and reports one result, a delete with several aliases, UTF-8 text and JSON reading and writing,
 * and a byte-to-megabyte conversion. Read and write failures are logged and become empty results
 * instead of being thrown.
 */
package app.util.hash;

import app.download.FileMoveListener;
import app.download.FileMover;
import app.util.Logger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    public interface CopyCallback {
        void onSuccess();

        void onError(String res);
    }

    public String source;
    public String target;

    /**
     * Every call gives a new object, so each copy keeps its own source and target.
     */
    public static FileUtils with(Context context) {
        return new FileUtils();
    }

    /**
     * Only stores the paths; nothing is copied until start.
     */
    public FileUtils copy(String source, String target) {
        this.source = source;
        this.target = target;
        return this;
    }

    /** Copies a file or a folder on its own thread, then reports once. */
    public void start(final CopyCallback callback) {
        new FileMover(new File(source), new File(target), new FileMoveListener() {
            // The last error message seen. The callback fires only from onComplete, which calls
            // onError with this message if one was recorded and onSuccess otherwise.
            String error;

            @Override
            public void onComplete(File file) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }

            @Override
            public void onError(Exception e) {
                // String.valueOf turns a null message into the text "null", so error is still set
                // and the failure isn't lost.
                error = String.valueOf(e.getMessage());
            }

            @Override
            public void onFinish() {
            }
        }).start();
    }

    /** Deletes a file, or a folder with what it holds when recursive is set. */
    public static boolean delete(File file, boolean recursive) {
        // listFiles is null for a plain file, so only folders recurse; children's results are
        // ignored, and only the top item's delete decides the return value.
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        // With recursive off, a non-empty folder isn't removed, and false comes back.
        return file.delete();
    }

    public static boolean deleteFile(File file, boolean recursive) {
        return delete(file, recursive);
    }

    public static boolean deleteFiles(File dir, boolean recursive) {
        return delete(dir, recursive);
    }

    public static boolean deleteDirectory(File dir) {
        return delete(dir, true);
    }

    public static String readAll(BufferedReader reader) {
        StringBuilder text = new StringBuilder();
        try {
            // Reads in 2048-char chunks until end of stream; on an IOException the text read so
            // far is returned.
            char[] buffer = new char[2048];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                text.append(buffer, 0, len);
            }
        } catch (IOException e) {
            Logger.logException("读取文本异常", e);
        }
        return text.toString();
    }

    /** The file's JSON, or an empty object when it can't be read or parsed. */
    public static JSONObject readJson(File file) {
        // The reader is closed on every path; a missing file, an I/O error, an empty file or
        // invalid JSON all give a new empty object, indistinguishable from "{}".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return new JSONObject(readAll(reader));
        } catch (IOException | JSONException e) {
            Logger.logException("读取json异常" + file, e);
            return new JSONObject();
        }
    }

    public static void writeFile(String text, File file) {
        // Creates the parent folders first; the file is overwritten, not appended, and write
        // errors are only logged.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Logger.logException("写入文件异常" + file, e);
        }
    }

    public static float toMegabytes(int bytes) {
        // Binary megabytes: 1048576 bytes gives 1.0, and 5242880 gives 5.0.
        return bytes / 1024f / 1024f;
    }
}
