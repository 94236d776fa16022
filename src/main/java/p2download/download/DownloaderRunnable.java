/*
 * Downloads one file for a DownloaderJob unless an acceptable copy already exists. downloadFile
 * builds the source URL and target path. It keeps an existing file when it is non-empty (plain
 * jobs) or passes checksum or size verification against the artifact's properties. Otherwise it
 * optionally probes the URL with HEAD, then fetches into a .downloadtemp file that is renamed into
 * place. Verification prefers an MD5 property, then SHA-256, then a second MD5 key, then sizes.
 */
package p2download.download;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import p2download.vo.DownloaderJob;

public class DownloaderRunnable implements Runnable {

    private static final Log log = LogFactory.get();
    private DownloaderJob djob;
    private boolean checkFile;
    private boolean checkHEAD;
    private int timeout = -1;

    public DownloaderRunnable(DownloaderJob djob, boolean checkFile, boolean checkHEAD, int timeout) {
        this.djob = djob;
        this.checkFile = checkFile;
        this.checkHEAD = checkHEAD;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("正在下载任务");
        downloadFile(djob);
        Thread.currentThread().setName("下载任务结束");
    }

    protected File downloadFile(DownloaderJob data) {
        String destFile = data.getDestFile();
        String fileName = data.getFileName();
        String url = data.getFullUrl();

        if (url == null || "".equals(url)) {
            String baseUrl = data.getBaseUrl();

            url = baseUrl.endsWith("/") ? baseUrl + fileName : baseUrl + "/" + fileName;
        }

        // The target path is joined the same way, so destFile with or without a trailing slash
        // names the same file.
        File file = FileUtil.file(destFile.endsWith("/") ? destFile + fileName : destFile + "/" + fileName);
        int logLevel = data.getLogLevel();
        if (FileUtil.exist(file)) {
            if (data.getArtifactVO() != null) {
                // With MD5 checking off, any existing artifact file is kept, even an empty one; a
                // failed verification falls through and the file is downloaded again.
                if (!checkFile) {
                    return file;
                }
                if (verifyFile(file, data.getArtifactVO().getProperty())) {
                    return file;
                }
            } else if (file.length() > 0L) {
                return file;
            }
        }
        // The HEAD probe only gates the download: a non-success status or a missing Content-Length
        // returns null without fetching, and the length value itself is not compared.
        if (checkHEAD) {
            // 发送 HEAD 请求获取文件信息
            HttpRequest request = HttpUtil.createRequest(Method.HEAD, url);
            HttpResponse response = request.execute();
            // 检查响应的状态码，确保请求成功
            if (!response.isOk()) {
                logLevel(logLevel, "HEAD下载失败，无法请求：{}, 保存路径：{}", url, destFile);
                return null;
            }
            // 获取文件的大小（Content-Length 头信息）
            String contentLengthStr = response.header("Content-Length");
            if (contentLengthStr == null) {
                logLevel(logLevel, "HEAD下载失败,没有Content-Length返回值：{}, 保存路径：{}", url, destFile);
                return null;
            }
        }

        long size = downloadFile(url, file.getAbsolutePath(), logLevel);
        // Null signals failure to callers, including a download that produced zero bytes.
        return size > 0L ? file : null;
    }

    // 0 = info, 1 = warn, 2 = error
    private void logLevel(int logLevel, String format, Object... arguments) {
        // Levels other than 0, 1 and 2 log nothing.
        if (logLevel == 0) {
            log.info(format, arguments);
        } else if (logLevel == 1) {
            log.warn(format, arguments);
        } else if (logLevel == 2) {
            log.error(format, arguments);
        }
    }

    /**
     * Only the first matching key is checked: a file with both download.md5 and a SHA-256 entry is
     * judged by MD5 alone.
     */
    private boolean verifyFile(File file, Map<String, String> property) {
        if (property.containsKey("download.md5")) {
            return verifyFile(file, property, "download.md5", "md5");
        } else if (property.containsKey("download.checksum.sha-256")) {
            return verifyFile(file, property, "download.checksum.sha-256", "sha-256");
        } else if (property.containsKey("download.checksum.md5")) {
            return verifyFile(file, property, "download.checksum.md5", "md5");
        } else if (property.containsKey("download.size") || property.containsKey("artifact.size")) {
            long size = FileUtil.size(file);

            // -1 stands for an absent property and can't equal a real file length. A match on
            // either size passes, e.g. with download.size 100 and artifact.size 120, a 120-byte
            // file is accepted.
            long downloadSize = -1L;
            long artifactSize = -1L;
            if (property.containsKey("download.size")) {
                downloadSize = Long.parseLong(property.get("download.size"));
            }
            if (property.containsKey("artifact.size")) {
                artifactSize = Long.parseLong(property.get("artifact.size"));
            }
            return (size == downloadSize || size == artifactSize);
        }

        // With no checksum or size properties, only an empty file fails.
        if (FileUtil.size(file) == 0L) {
            return false;
        }

        return true;
    }

    /**
     * Any exception while hashing is printed and counted as a failed check; an unrecognised type
     * also yields false.
     */
    private boolean verifyFile(File file, Map<String, String> property, String key, String type) {
        if (property.containsKey(key)) {
            try {
                if ("md5".equals(type)) {
                    return verifyFileIntegrityMD5(file.getAbsolutePath(), property.get(key));
                } else if ("sha-256".equals(type)) {
                    return verifyFileIntegritySHA256(file.getAbsolutePath(), property.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public long downloadFile(String url, String destFile, int logLevel) {
        try {

            // A stale temp file from an earlier failed run is removed first. Downloading into the
            // temp name and renaming with overwrite means the final name only appears once the
            // transfer has finished, replacing any older copy.
            FileUtil.del(destFile + ".downloadtemp");
            File file = FileUtil.file(destFile + ".downloadtemp");
            long size = HttpUtil.downloadFile(url, file, timeout);
            FileUtil.rename(file, FileUtil.getName(destFile), true);
            log.info("下载成功：{}, 文件大小：{}, 下载路径:{}", url, size, destFile);
            return size;
        } catch (Exception e) {
            // Any failure deletes the partial temp file and returns -1, logged at the job's chosen
            // level.
            FileUtil.del(destFile + ".downloadtemp");

            if (logLevel == 0) {
                log.info("下载失败：{}, 保存路径：{}", url, destFile);
            } else if (logLevel == 1) {
                log.warn("下载失败：{}, 保存路径：{}", url, destFile);
            } else if (logLevel == 2) {
                log.error("下载失败：{}, 保存路径：{}", url, destFile);
            }
        }
        return -1L;
    }

    private String calculateFileHashSHA256(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Reading byte by byte through the DigestInputStream feeds every byte to the digest, so
        // the loop itself needs no body.
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filePath), md)) {
            while (dis.read() != -1) {
            }
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Masking with 255 makes the byte unsigned, so -1 prints as ff; each byte gives two
            // lowercase hex digits.
            sb.append(String.format("%02x", b & 255));
        }

        return sb.toString();
    }

    private boolean verifyFileIntegritySHA256(String filePath, String expectedHash) throws IOException, NoSuchAlgorithmException {
        String fileHash = calculateFileHashSHA256(filePath);
        // Plain equals is case-sensitive, so an expected hash written in uppercase hex does not
        // match.
        return fileHash.equals(expectedHash);
    }

    public String calculateFileHash(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filePath), md)) {
            while (dis.read() != -1) {
            }
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 255));
        }

        return sb.toString();
    }

    public boolean verifyFileIntegrityMD5(String filePath, String expectedHash) throws IOException, NoSuchAlgorithmException {
        String fileHash = calculateFileHash(filePath);
        return fileHash.equals(expectedHash);
    }

}
