package p2download.filesync;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;

public class DownloadTask implements Runnable {
    private static final Log log = LogFactory.get();
    private int timeout = -1;
    private String url;
    private String destFile;

    public DownloadTask(String url, String destFile) {
        this.url = url;
        this.destFile = destFile;
    }

    @Override
    public void run() {
        try {
            FileUtil.del(destFile+".downloadtemp");
            File file = FileUtil.file(destFile+".downloadtemp");
            long s = HttpUtil.downloadFile(url, file, timeout);
            FileUtil.rename(file, FileUtil.getName(destFile),true);
            log.info("下载成功：{}, 文件大小：{}, 下载路径:{}", url, s, destFile);
        } catch (Exception e) {
            FileUtil.del(destFile+".downloadtemp");
            log.error("下载失败：{}, 保存路径：{}", url, destFile);
        }
    }
}
