/*
 * Copies an input stream into a file at the given path. It returns that file on success, or null
 * if the stream is null or writing fails.
 */
package com.dorlalin.bio.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {
  private FileUtil() {
  }

  /**
   * 写文件 
   * @param destFileName 目标文件路径   
   * @param is 输入流   
   * @return File
   */
  public static File writeFile(String destFileName, InputStream is) {
    if (is == null) {
      return null;
    }
    File desFile = new File(destFileName);
    // Try-with-resources closes both the new file and the caller's stream even on failure, and an
    // existing file at the path is overwritten.
    try (FileOutputStream outputStream = new FileOutputStream(desFile); InputStream inputStream = is) {
      byte[] data = new byte[1024];
      int len = 0;
      // The loop reads up to 1024 bytes at a time and writes only the len bytes actually read, and
      // -1 marks the end of the stream.
      while ((len = inputStream.read(data)) != -1) {
        outputStream.write(data, 0, len);
      }
      outputStream.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    // 出现 IO 异常时已返回 null，不完整或不存在的文件不会被当作写完的文件返回。
    return desFile;
  }
}
