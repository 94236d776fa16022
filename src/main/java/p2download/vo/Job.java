/*
 * A repository to parse: its URL, the output root and, once set, its relative path. Together these
 * give where its files are stored and how its URL is rebuilt on a mirror.
 */
package p2download.vo;

import cn.hutool.core.util.StrUtil;

/**
 * 一个待解析的仓库：url 和保存路径
 */
public class Job {
    private String url;
    private String outputDir;
    /**
     * outputDir 下的相对路径，由 DownloadContext.parsePath 设置
     */
    private String path;
    private boolean parseFlag = false;

    public Job(String url, String outputDir) {
        this.url = url;
        this.outputDir = outputDir;
    }

    public String getUrl() {
        return url;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 本仓库文件的保存目录：outputDir/path
     */
    public String getRepositoryDir() {
        // Example: outputDir "download" and path "simple" give "download/simple". A null or empty
        // path gives "download".
        return StrUtil.isEmpty(path) ? outputDir : outputDir + "/" + path;
    }

    /**
     * 切换到镜像库，路径不变
     */
    public void changeMirrorUrl(String mirror) {
        url = StrUtil.addSuffixIfNot(mirror, "/") + StrUtil.nullToEmpty(path);
    }

    public boolean isParseFlag() {
        return parseFlag;
    }

    public void setParseFlag(boolean parseFlag) {
        this.parseFlag = parseFlag;
    }
}
