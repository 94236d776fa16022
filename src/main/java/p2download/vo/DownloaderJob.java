/*
 * One queued download of baseUrl/fileName into the destFile directory. The artifact constructor
 * uses the artifact's mapped path as the file name, so "plugins/a_1.0.0.jar" is fetched from
 * baseUrl plus that path.
 */
package p2download.vo;

/**
 * 一个下载任务：baseUrl/fileName 保存到 destFile 目录下的 fileName
 */
public class DownloaderJob {
    private String baseUrl;
    private String destFile;
    private String fileName;
    private String fullUrl;
    /**
     * 0 = info, 1 = warn, 2 = error
     */
    private int logLevel = 0;
    private ArtifactVO artifactVO;

    public DownloaderJob(String baseUrl, String destFile, String fileName) {
        this.baseUrl = baseUrl;
        this.destFile = destFile;
        this.fileName = fileName;
    }

    public DownloaderJob(String baseUrl, String destFile, ArtifactVO artifactVO) {
        // artifactVO must not be null. A null target path would give a null fileName, and
        // AbstratParser queues only artifacts that have one.
        this(baseUrl, destFile, artifactVO.getTargetPath());
        this.artifactVO = artifactVO;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDestFile() {
        return destFile;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Non-null only for jobs built from an artifact; plain file jobs leave it null.
     */
    public ArtifactVO getArtifactVO() {
        return artifactVO;
    }
}
