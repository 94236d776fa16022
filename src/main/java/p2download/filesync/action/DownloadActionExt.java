/*
 * Serves a file from below a fixed root directory. doAction takes the path value from the raw
 * query string. resolve turns that value into a File and rejects any whose canonical form lies
 * outside the root. The handler then answers 404 for a missing path or a directory, and otherwise
 * writes the file using its own name as the download name.
 */
package p2download.filesync.action;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;
import cn.hutool.http.server.action.Action;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.nio.file.Paths;

/**
 * 文件下载响应
 *
 */
public class DownloadActionExt implements Action {
	private static final Log log = LogFactory.get();
	/**
	 * Root that every requested path is resolved against and confined to; resolve canonicalises it
	 * again on each call.
	 */
	private final File rootDir;
	
	/**
	 * 文件下载构造，在下载路径为文件夹时返回404
	 *
	 * @param rootDir 文件根目录，下载目录不能超出此目录之外
	 */
	public DownloadActionExt(String rootDir) {
		this(new File(rootDir));
	}
	
	/**
	 * 文件下载构造，在下载路径为文件夹时返回404
	 *
	 * @param rootDir 文件根目录，下载目录不能超出此目录之外
	 */
	public DownloadActionExt(File rootDir) {
		this.rootDir = rootDir;
	}
	
	@Override
	public void doAction(HttpServerRequest request, HttpServerResponse response) {
			// 从未解码的查询串取路径：getParam 先解码整个查询串，文件名中的 & 会截断路径
			final String path = HttpUtil.decodeParamMap(request.getURI().getRawQuery(), request.getCharset()).get("path");
			
			log.info("客户端请求下载：{},  {}", request.getMethod(), path);
			final File file = resolve(path);

			String fileName = file.getName();
			if (!file.exists()) {
				log.info("响应：{},  {},未找到:{}", request.getMethod(), path, fileName);
				response.send(404);
			} else if (file.isDirectory()) {
				log.info("响应：{},  {},路径为文件夹，无法下载:{}", request.getMethod(), path, fileName);
				response.send(404);
			} else {
				log.info("响应：{},  {},文件:{}", request.getMethod(), path, fileName);
				response.write(file,fileName);
				response.sendOk();
			}
	}

	private File resolve(String path) {
		final File file = FileUtil.file(rootDir, path);
		// Path.startsWith compares whole name elements after canonicalisation, so with root /data
		// the path ../etc/x becomes /etc/x and throws, and /data2/x is rejected too although its
		// text begins with /data.
		if (!Paths.get(FileUtil.getCanonicalPath(file)).startsWith(Paths.get(FileUtil.getCanonicalPath(rootDir)))) {
			throw new IllegalArgumentException("New file is outside of the parent dir: " + path);
		}
		return file;
	}
}
