/*
 * Reports as JSON whether a path under a fixed root exists and whether it is a file or a
 * directory. For regular files it adds the size, the modification time and an optional MD5. The
 * path comes from the raw query and passes resolve's containment check before any disk access. The
 * md5 method streams the file through a digest only when the md5 parameter asks for it.
 */
package p2download.filesync.action;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.ContentType;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;
import cn.hutool.http.server.action.Action;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * <pre>
 * 	获取文件详细信息，包含文件是否存在、是否是文件夹，如果是文件，则还会返回文件大小、最后更改时间及md5（参数md5为true时计算，否则为空）
 * path:根目录下的相对位置 
 * 		{
 * 			exists:true, 
 *			isFile:true, 
 *			isDirectory:false,
 *			size:133232,
 *			lastModified:1586125155079,
 *			md5:""
 * 		}
 * </pre>
 */
public class FileInfoActionExt implements Action {
	private static final Log log = LogFactory.get();
	private final File rootDir;
	
	/**
	 * 文件信息查询构造
	 *
	 * @param rootDir 文件根目录，查询路径不能超出此目录之外
	 */
	public FileInfoActionExt(String rootDir) {
		this(new File(rootDir));
	}
	
	/**
	 * 文件信息查询构造
	 *
	 * @param rootDir 文件根目录，查询路径不能超出此目录之外
	 */
	public FileInfoActionExt(File rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public void doAction(HttpServerRequest request, HttpServerResponse response) {

		// 从未解码的查询串取路径：getParam 先解码整个查询串，文件名中的 & 会截断路径
		final String path = HttpUtil.decodeParamMap(request.getURI().getRawQuery(), request.getCharset()).get("path");
		// Only the exact lowercase value true enables hashing; any other value or a missing one
		// stores an empty md5 string.
		final String md5 = request.getParam("md5");

		log.info("客户端查询文件信息： {}", path);
		
		File file = resolve(path);

		JSONObject result = new JSONObject();
		// Directories get only exists, isFile and isDirectory; size, lastModified (milliseconds
		// since the epoch, from File.lastModified) and md5 are set only for regular files.
		if (!file.exists()) {
			result.set("exists", false);
		} else {
			result.set("exists", true);
			result.set("isFile", file.isFile());
			result.set("isDirectory", file.isDirectory());
			if (file.isFile()) {
				result.set("size", file.length());
				result.set("lastModified", file.lastModified());
				if ("true".equals(md5))
					result.set("md5", md5(file.getAbsolutePath()));
				else
					result.set("md5","");
			}
		}
		
		response.write(result.toString(), ContentType.JSON.toString());
		response.sendOk();
	}

	private File resolve(String path) {
		final File file = FileUtil.file(rootDir, path);
		// Canonical paths are compared element by element, so ../ escapes and sibling folders that
		// share a name prefix with the root both throw.
		if (!Paths.get(FileUtil.getCanonicalPath(file)).startsWith(Paths.get(FileUtil.getCanonicalPath(rootDir)))) {
			throw new IllegalArgumentException("New file is outside of the parent dir: " + path);
		}
		return file;
	}

	/**
	 * 以流的方式计算文件md5
	 * @param filePath 文件路径
	 * @return md5十六进制字符串，失败时返回null
	 */
	public String md5(final String filePath) {

	   try {
		   MessageDigest md = MessageDigest.getInstance("MD5");
		   // Every byte read through DigestInputStream also updates md, so reading to end of
		   // stream is all that is needed before digest().
		   try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filePath), md)) {
			   //以流的方式读取文件,此处不做任何操作
			   while (dis.read() != -1);
			   }
		  //读取完毕后得到摘要
		   byte[] digest = md.digest();
		    StringBuilder sb = new StringBuilder();
			    for (byte b : digest) {
			    	// Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as ff;
			    	// the 16 MD5 bytes give 32 lowercase hex characters.
			    	sb.append(String.format("%02x", (b & 0xff)));
		   }
		    return sb.toString();
	   } catch (Exception e) {
		    // Any failure, such as a missing or unreadable file, yields null instead of
		    // propagating an exception.
		    return null;
	   }
	}
}
