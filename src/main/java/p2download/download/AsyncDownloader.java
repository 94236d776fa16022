/*
 * Turns download requests into DownloaderRunnable tasks, running them on a bounded pool when async
 * is on, or inline on the caller's thread otherwise. Each task captures the MD5-check, HEAD-check
 * and timeout values current when it is queued. A monitor on the pool reads the parser-running
 * flag, which DownloadContext clears, and ends a non-GUI process once parsing has stopped.
 */
package p2download.download;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import p2download.thread.ThreadPoolMonitor;
import p2download.vo.ArtifactVO;
import p2download.vo.DownloaderJob;

public class AsyncDownloader {

    private static final Log log = LogFactory.get();

    private boolean checkFile = true;

    private boolean checkHEAD = false;

    private ThreadPoolExecutor executor;

    private int timeout = -1;

    private boolean async = true;

    /**
     * Volatile: written by the parser pool's monitor callback and read by this pool's callback.
     */
    private volatile boolean parserTasksRunning = true;

    public AsyncDownloader(int downloadThreadSize, boolean async, boolean checkFileMd5) {
        checkFile = checkFileMd5;
        log.info("是否异步下载：{}，创建下载器线程{}个", async, downloadThreadSize);
        this.async = async;
        if (async) {
            // Same sizing as the parser pool but with a 600-second keep-alive; CallerRunsPolicy
            // means a full pool makes the enqueuing parser thread perform the download itself.
            this.executor = new ThreadPoolExecutor(Math.max(1, downloadThreadSize / 2), downloadThreadSize,
                    600, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(downloadThreadSize),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            new ThreadPoolMonitor(executor, 10, TimeUnit.MINUTES, new Predicate<Boolean>() {
                public boolean test(Boolean t) {
                    // While parsers may still add jobs the callback returns false; once the flag
                    // is cleared it exits the JVM unless the system property isGuiMode is "true".
                    if (!parserTasksRunning) {
                        log.warn("下载线程池停止工作");
                        log.info("线程池没有任务。");
                        String property = System.getProperty("isGuiMode", "false");
                        if (!Boolean.valueOf(property)) {
                            System.exit(0);
                        }
                        return true;
                    }
                    return false;
                }
            }, "下载器");
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCheckHEAD(boolean checkHEAD) {
        this.checkHEAD = checkHEAD;
    }

    public void addJob(String baseUrl, String destFile, String fileName, int logLevel) {
        DownloaderJob downloaderJob = new DownloaderJob(baseUrl, destFile, fileName);
        downloaderJob.setLogLevel(logLevel);
        this.addJobToQueue(downloaderJob);
    }

    public void addJob(String baseUrl, String destFile, ArtifactVO artifactVO) {
        DownloaderJob downloaderJob = new DownloaderJob(baseUrl, destFile, artifactVO);
        this.addJobToQueue(downloaderJob);
    }

    public void addJobToQueue(DownloaderJob djob) {
        // Settings are copied here, so later setter calls don't affect runnables already queued.
        DownloaderRunnable downloaderRunnable = new DownloaderRunnable(djob, checkFile, checkHEAD, timeout);
        if (async) {
            executor.execute(downloaderRunnable);
        } else {
            downloaderRunnable.run();
        }
    }

    public void setParserTasksRunning(boolean b) {
        parserTasksRunning = b;
    }

}
