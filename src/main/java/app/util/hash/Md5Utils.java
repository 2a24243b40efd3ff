/*
 * Computes MD5 digests of a path, file or stream as text. The path and file methods open the file
 * and pass the stream on; md5OfStream asks digestStream for base 16 and zero-pads it. Failures
 * give null, not an exception.
 */
package app.util.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {
	
	/**
	 * 获取文件的MD5值
	 */
	public static String md5OfFile(File file) {
		// Directories and missing paths return null before opening is tried.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		return md5OfStream(in);
	}
	
	/**
	 * 获取输入流的MD5值，读取后关闭输入流
	 */
	public static String md5OfStream(InputStream in) {
		
		// Hex, padded to 32 digits as md5sum prints it.
		String hex = digestStream(in, 16);
		return hex == null ? null : String.format("%32s", hex).replace(' ', '0');
	}
	
	/**
	 * 按指定进制返回输入流的MD5值，读取后关闭输入流
	 */
	public static String digestStream(InputStream in, int radix) {
        if (in == null) {
            return null;
        }
        byte buffer[] = new byte[1024];
        int len;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            
            in.close();
        } catch (Exception e) {
        	e.printStackTrace();
            try {
                in.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // Signum 1 reads the digest as non-negative; toString drops leading zeros, so a digest
        // starting with byte 0x0F gives 31 hex digits, which md5OfStream pads back.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(radix);
    }
	
	/**
	 * 获取路径对应文件的MD5值
	 */
	public static String md5OfPath(String path) {
		// Null or empty paths return null.
		if (path == null || path.isEmpty()) {
			return null;
		}
		
		return md5OfFile(new File(path));
	}
	
}
