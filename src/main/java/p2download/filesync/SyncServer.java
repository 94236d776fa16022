/*
 * Server side of the file sync. It starts a hutool SimpleServer on the configured port with
 * /download, /fileinfo and /uploadfile actions, the URLs SyncClient calls. Every action is built
 * on the same BASE_PATH, so client and server relative paths must resolve under it. runImpl
 * returns right after starting the server and logging the port.
 */
package p2download.filesync;

import cn.hutool.http.HttpUtil;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import p2download.AbstractApp;
import p2download.AppParameter;
import p2download.filesync.action.DownloadActionExt;
import p2download.filesync.action.FileInfoActionExt;
import p2download.filesync.action.UploadfileActionExt;

public class SyncServer extends AbstractApp {

    @Override
    public String getAppName() {
        return "SyncServer";
    }

    @Override
    public String getDescription() {
        return "文件同步服务端";
    }

    public SyncServer() {
        addDefaultParameter("port", "8887", "文件同步端口", false);
        addDefaultParameter("BASE_PATH", null, "基础路径，基于基础路径开始比较", true);
    }

    private static final Log log = LogFactory.get();

    @Override
    protected void runImpl(AppParameter appParameter) {
        // 系统属性 SyncServer.host 指定监听地址，未设置时监听所有地址
        String host = System.getProperty("SyncServer.host");
        int port = appParameter.getInteger("port");
        // Without the property, HttpUtil.createServer binds only by port. With it, SimpleServer
        // binds the given host and port.
        SimpleServer server = null == host ? HttpUtil.createServer(port) : new SimpleServer(host, port);
        // Each action receives the raw BASE_PATH string. The client, by contrast, converts its own
        // copy to an absolute path.
        server.addAction("/download", new DownloadActionExt(appParameter.get("BASE_PATH")));
        server.addAction("/fileinfo", new FileInfoActionExt(appParameter.get("BASE_PATH")));
        server.addAction("/uploadfile", new UploadfileActionExt(appParameter.get("BASE_PATH")));
        // 启动服务
        server.start();
        // Logs the port as the parameter string, not the parsed integer.
        log.info("✅ 服务端已启动，监听端口: " + appParameter.get("port"));
    }

}
