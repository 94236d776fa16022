/*
 * Command-line entry point. If no console is attached, the GUI is scheduled as well, and argument
 * handling still continues on the main thread. The arguments become an AppParameter, every
 * AbstractApp subclass found on the class path is instantiated, and the one whose getAppName
 * equals the AppName argument is run synchronously. With no AppName, it prints every program with
 * its parameters instead. The usage example shows the argument form: AppName=P2LibServer
 * port=8080.
 */
package p2download;

import cn.hutool.core.util.ClassUtil;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * 主程序入口
 */
public class ManApp {
    /**
     * 用命令行打开包
     * java -jar p2download.jar AppName=P2LibServer port=8080
     */
    public static void main(String[] args) throws InstantiationException, IllegalAccessException {
        // System.console() returns null when there is no interactive terminal, for example when
        // output is redirected. The result is stored as the string "true" or "false".
        boolean isGuiMode = System.console() == null;
        System.setProperty("isGuiMode",String.valueOf(isGuiMode));
        if (isGuiMode) {
            // GUI mode：启动图形界面
            EventQueue.invokeLater(() -> {
                try {
                    new AppGui();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            // Console-only mode
            System.out.println("Running in console mode. No GUI will be shown.");
        }

        AppParameter appParameter = new AppParameter(args);
        String appName = appParameter.getAppName();
        List<AbstractApp> apps = new ArrayList<>();
        for (Class<?> clazz : ClassUtil.scanPackage()) {
            if (AbstractApp.class.isAssignableFrom(clazz) && !AbstractApp.class.equals(clazz)) {
                // Unlike the GUI scan, an exception from a class that cannot be instantiated is
                // not caught here and ends main.
                apps.add((AbstractApp) clazz.newInstance());
            }
        }

        if (null != appName && !"".equals(appName)) {
            for (AbstractApp abstractApp : apps) {
                // The first program with a matching name is run, and main returns when it
                // finishes.
                if (appName.equals(abstractApp.getAppName())) {
                    abstractApp.run(appParameter);
                    return;
                }
            }

            System.out.println("程序入口不存在，请修改：" + appName);
        } else {
            System.out.println("需要程序入口参数，请设置：AppName");
            System.out.println("例子： java -jar p2download.jar AppName=P2LibServer port=8080");
            System.out.println("支持的程序");

            for (AbstractApp app : apps) {
                System.out.println("程序：" + app.getAppName() + ",描述：[" + app.getDescription() + "]");
                for (Parameter parameter : app.getDefaultParameter()) {
                    System.out.println("     参数：" + parameter.getName() + ",描述：[" + parameter.getDescription() + "],默认值： " + parameter.getDefaultValue() + ",是否必须：" + parameter.isRequired());
                }
            }
        }
    }
}
