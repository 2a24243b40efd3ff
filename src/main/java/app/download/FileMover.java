/*
 * Copies a single file, a whole directory tree, or an input stream to a target location on its own
 * thread, leaving the source in place. run chooses the path: a stream goes straight to
 * writeStream. A file goes through moveFile, which opens it and hands the stream to writeStream. A
 * directory goes through moveDir, which walks the tree and calls moveFile for each file. Failures
 * are logged and passed to listener.onError without stopping the run, and onComplete is called at
 * the end of run even after errors.
 */
package app.download;

import android.os.Environment;

import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileMover extends Thread
{
    public FileMoveListener listener;

    public File targetFile;

    public File sourceFile;

    /**
     * Set only by the stream constructor; writeStream closes it after one pass, so an instance can
     * copy it only once.
     */
    public InputStream inputStream;

    public FileMover(File sourceFile, File targetFile, FileMoveListener listener)
    {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.listener = listener;
    }

    public FileMover(InputStream inputStream, File targetFile, FileMoveListener listener)
    {
        this.inputStream = inputStream;
        this.targetFile = targetFile;
        this.listener = listener;
    }

    /**
     * Mirrors the tree recursively, so source/a.txt and source/sub/b.txt become targetDir/a.txt
     * and targetDir/sub/b.txt; an unreadable directory reports onError and only that subtree is
     * skipped.
     */
    private void moveDir(File sourceDir, File targetDir)
    {
        File[] files = sourceDir.listFiles();
        if (files == null)
        {
            if (listener != null)
            {
                listener.onError(new IOException("无法读取目录" + sourceDir));
            }
            return;
        }
        if (!targetDir.exists())
        {
            targetDir.mkdirs();
        }
        for (int i = 0; i < files.length; i++)
        {
            File sourceFile = files[i];
            if (sourceFile.isFile())
            {
                File targetFile = new File(targetDir, sourceFile.getName());
                moveFile(sourceFile, targetFile);
            }
            else
            {
                File targetFile = new File(targetDir, sourceFile.getName());
                moveDir(sourceFile, targetFile);
            }
        }
    }

    /**
     * The opened stream is not closed here because writeStream closes it in its finally block.
     */
    private void moveFile(File sourceFile, File targetFile)
    {
        try
        {
            FileInputStream inputStream = new FileInputStream(sourceFile);
            writeStream(inputStream, targetFile);
        }
        catch (FileNotFoundException e)
        {
            if (listener != null)
            {
                listener.onError(e);
            }
            Logger.logException(String.format("移动文件异常，文件不存在", sourceFile.getAbsoluteFile(), targetFile.getAbsoluteFile()), e);
        }
    }

    private void writeStream(InputStream inputStream, File targetFile)
    {
        if (inputStream == null)
        {
            Logger.logError("moveFile输入流为空");
            return;
        }
        if (targetFile == null)
        {
            Logger.logError("未定义输出路径");
            return;
        }
        // The check runs for every target path; when storage is not mounted, the stream is closed
        // and only a log entry is written, with no onError call.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Logger.logError("SD不存在,或者没有读写权限");
            try
            {
                inputStream.close();
            }
            catch (IOException ignored)
            {
            }
            return;
        }
        File dir = new File(targetFile.getParent());
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // Any existing target is removed and recreated, so the result holds only the bytes from
        // this copy.
        if (targetFile.exists())
        {
            targetFile.delete();
        }
        // no source file when copying from a stream
        Object source = sourceFile != null ? sourceFile.getAbsoluteFile() : null;
        BufferedOutputStream bos = null;
        try
        {
            targetFile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(targetFile, false));
            // Only len bytes are written on each pass because the last read may fill the buffer
            // partly; a 5000-byte input reads 2048, 2048, then 904.
            byte[] b = new byte[2048];
            int len;
            while ((len = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, len);// 写入文件
            }
            // Closing inside the try flushes the buffer there, so a failed flush reaches onError;
            // the finally block closes again for the case where the loop threw.
            bos.close();
        }
        catch (IOException e)
        {
            if (listener != null)
            {
                listener.onError(e);
            }
            Logger.reportError(String.format("移动文件从%s到%s异常", source, this.targetFile.getAbsoluteFile()) + "   " + e.getMessage());
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    Logger.logException(String.format("移动文件从%s到%s,关闭输出流异常", source, this.targetFile.getAbsoluteFile()), e);
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    Logger.logException(String.format("移动文件从%s到%s,关闭输入流异常", source, this.targetFile.getAbsoluteFile()), e);
                }
            }
        }
    }

    /**
     * Listener callbacks run on this thread, not on the caller's thread.
     */
    @Override public void run()
    {
        // Each constructor sets only one of inputStream and sourceFile, so one branch runs per
        // instance.
        if (inputStream!=null)
        {
            writeStream(inputStream, targetFile);
        }
        if (sourceFile != null)
        {
            if(sourceFile.isFile())
            {
                moveFile(this.sourceFile, targetFile);
            }
            // A sourceFile that does not exist is neither a file nor a directory, so nothing is
            // copied but onComplete still fires.
            if (sourceFile.isDirectory())
            {
                moveDir(this.sourceFile, targetFile);
            }
        }
        if(listener!=null)
        {
            listener.onComplete(targetFile);
        }
    }
}
