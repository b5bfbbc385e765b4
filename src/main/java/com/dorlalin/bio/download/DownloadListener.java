package com.dorlalin.bio.download;

import java.io.File;

/**
 * 下载进度回调；progress 为 0 到 100 的百分比。
 */
public interface DownloadListener {
  /**
   * 下载进度  
   * @param progress 进度的百分比值
   * @param downloadedBytes 已下载的总数(字节数)
   * @param totalBytes 总 的数据数(字节数)
   */
  void onProgress(int progress, long downloadedBytes, long totalBytes);
  /**
   * 下载成功    
   * @param file 下载文件
   */
  void onFinish(File file);
  /**
   * 下载失败  
   * @param errMsg 错误信息
   */
  void onFailed(String errMsg);
}
