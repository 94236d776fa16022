/*
 * Saves the multipart part named file to a path under a fixed root. That path is taken from the
 * path parameter and confined to the root by resolve. On success it answers with the plain text
 * OK!. An IOException while writing answers 500 instead.
 */
package p2download.filesync.action;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.multipart.UploadFile;
import cn.hutool.http.ContentType;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;
import cn.hutool.http.server.action.Action;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * <pre>
 * 上传文件接口
 * 
 * </pre>
 */
public class UploadfileActionExt implements Action {
	private static final Log log = LogFactory.get();
	private final File rootDir;
	
	public UploadfileActionExt(String rootDir) {
		this(new File(rootDir));
	}
	
	public UploadfileActionExt(File rootDir) {
		this.rootDir = rootDir;
	}
	
	@Override
	public void doAction(HttpServerRequest request, HttpServerResponse response) {
		final String path = request.getParam("path");
		log.info("客户端上传文件：{},  {}", request.getMethod(), path);
		// Resolution runs before the multipart part is fetched, so a path outside the root throws
		// before anything is written.
		final File localfile = resolve(path);

		UploadFile file = request.getMultipart().getFile("file");

		try {
			file.write(localfile);		//保存到指定位置
			response.write("OK!", ContentType.TEXT_PLAIN.toString());
		} catch (IOException e) {
			e.printStackTrace();
			response.sendError(500,"上传失败");
		}
	}

	private File resolve(String path) {
		final File file = FileUtil.file(rootDir, path);
		if (!Paths.get(FileUtil.getCanonicalPath(file)).startsWith(Paths.get(FileUtil.getCanonicalPath(rootDir)))) {
			throw new IllegalArgumentException("New file is outside of the parent dir: " + path);
		}
		return file;
	}
}
