/*
 * Registers the parameters for downloading one Eclipse p2 repository. When run, it passes the url
 * and output directory to a DownloadContext, which parses the repository and downloads its files.
 * Each default set in the constructor is what runImpl later reads back through AppParameter. url
 * is registered with a null default.
 */
package p2download.download;

import p2download.AbstractApp;
import p2download.AppParameter;
import p2download.context.DownloadContext;
import p2download.vo.Job;

public class EclipseP2Downloader extends AbstractApp {
	public EclipseP2Downloader() {
		// Each default is stored as a string and parsed by whoever reads it. For example, "5"
		// becomes the download thread count.
		addDefaultParameter("downloadThreadSize", "5", "同时下载的线程数", false);
		addDefaultParameter("url", null, "下载的url，支持简单库和复杂库", true);
		addDefaultParameter("outputDir", "download", "保存的路径", false);
		addDefaultParameter("async", "true", "异步下载", false);
		addDefaultParameter("checkFileMd5", "true", "检查已存在的文件MD5，不同则从新下载", false);
		addDefaultParameter("downloaderTimeout", "-1", "下载超时时间，默认-1无超时，单位毫秒", false);
		addDefaultParameter("checkHEAD", "false", "先使用HEAD检查能否正常请求，再下载", false);
		addDefaultParameter("autochangeMirrorUrl", "true", "自动切换代理库的源尝试解析", false);
		addDefaultParameter("parserForceOverride", "false", "解析时，强制覆盖本地文件", false);
		addDefaultParameter("parserCompareOverrideParser", "false", "解析时，比较覆盖本地文件", false);
	}

	@Override
	public String getAppName() {
		return "EclipseP2Downloader";
	}

	@Override
	protected void runImpl(AppParameter appParameter) {
		// runImpl reads only url and outputDir itself. The other parameters reach DownloadContext
		// through the whole AppParameter passed to its constructor.
		String url = appParameter.get("url");
		String outputDir = appParameter.get("outputDir");
		// 创建任务
		DownloadContext downloadContext = new DownloadContext(appParameter);
		// 设置
		downloadContext.setRootDir(outputDir);
		// 解析和下载
		downloadContext.parseAndDownload(new Job(url, outputDir));
		System.out.println("结束");
	}

	@Override
	public String getDescription() {
		return "下载eclipse 的插件库";
	}

}
