/*
 * Parses one job on a parser-pool thread. It records the job URL in the repository dir and tries
 * each parser on the original URL. If mirror switching is enabled, it then rewrites the job to
 * each known mirror in turn and retries. The first parser that succeeds ends the run; if none
 * does, the original URL is logged and appended to proxyError.txt under the root dir.
 */
package p2download.context;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import p2download.parser.AbstratParser;
import p2download.vo.Job;

public class ParseRunnable implements Runnable {
    private DownloadContext context;
    private Job job;
    private static final Log log = LogFactory.get();

    public ParseRunnable(DownloadContext context, Job job) {
        this.job = job;
        this.context = context;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("正在解析任务");
        String url = job.getUrl();
        log.info("开始解析：{}", url);
        FileUtil.writeString(url, job.getRepositoryDir() + File.separator + "url.txt", "utf-8");
        if (parseAndDownload()) {
            return;
        }
        // Mirrors are tried in the context's longest-first order; changeMirrorUrl mutates the same
        // job, so later attempts and the failure log see the last mirror's path.
        if (context.isAutochangeMirrorUrl() && null != context.getMirrors()) {
            for (String m : context.getMirrors()) {
                job.changeMirrorUrl(m);
                log.info("切换镜像库解析：{},下载路径:{}", job.getUrl(), job.getPath());
                if (parseAndDownload()) {
                    return;
                }
            }
        }
        //解析失败
        log.error("无法解析：{},下载路径:{}", url, job.getPath());
        if (null != context.getRootDir() && FileUtil.exist(context.getRootDir())) {
            File proxyErrorFile = FileUtil.file(context.getRootDir(), "proxyError.txt");
            if (!proxyErrorFile.exists()) {
                FileUtil.writeString(url, proxyErrorFile, "UTF-8");
            } else {
                FileUtil.appendLines(Arrays.asList(url), proxyErrorFile, "UTF-8");
            }
        }
    }

    private boolean parseAndDownload() {
        // An IOException from one parser is printed, and the next parser still gets the job.
        for (AbstratParser abstratParser : context.getParsers()) {
            try {
                if (abstratParser.parseAndDownload(job)) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
