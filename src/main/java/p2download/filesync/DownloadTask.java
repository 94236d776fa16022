/*
 * Downloads one URL into a sibling file with a .downloadtemp suffix and renames it onto the
 * destination only after the transfer ends, so a partial download never replaces the existing
 * file. A static set of destination paths, shared by all instances, ensures only one task per
 * destination runs at a time. A second task for the same destination returns at once.
 */
package p2download.filesync;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask implements Runnable {
    private static final Log log = LogFactory.get();
    // 正在下载的目标文件：同一文件的第二个任务直接结束，不再删除共用的临时文件
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    /**
     * Passed unchanged to HttpUtil.downloadFile, and never changed in this class.
     */
    private int timeout = -1;
    private String url;
    private String destFile;

    public DownloadTask(String url, String destFile) {
        this.url = url;
        this.destFile = destFile;
    }

    @Override
    public void run() {
        if (!RUNNING.add(destFile)) {
            return;
        }
        try {
            // A temp file left by an earlier interrupted run is deleted first, so the new download
            // starts from an empty file.
            FileUtil.del(destFile+".downloadtemp");
            File file = FileUtil.file(destFile+".downloadtemp");
            long size = HttpUtil.downloadFile(url, file, timeout);
            // The rename keeps the same directory and takes the destination's file name. Override
            // is true, so an existing destination file is replaced.
            FileUtil.rename(file, FileUtil.getName(destFile),true);
            log.info("下载成功：{}, 文件大小：{}, 下载路径:{}", url, size, destFile);
        } catch (Exception e) {
            // On any failure only the temp file is removed. The previous destination file, if any,
            // stays as it was.
            FileUtil.del(destFile+".downloadtemp");
            log.error("下载失败：{}, 保存路径：{}", url, destFile);
        } finally {
            // The destination is released even after a failure, so a later scan can try it again.
            RUNNING.remove(destFile);
        }
    }
}
