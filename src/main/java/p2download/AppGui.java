/*
 * Swing window that builds one tab per AbstractApp subclass found on the class path, with one text
 * field per registered parameter. Each field's component name is set to the parameter name, and
 * that name is the key that links the field to its Parameter, to the AppParameter passed to run,
 * and to data.json. The constructor's order matters: initialize builds the tabs, loadLastValues
 * then overwrites the default texts with stored ones, and only then is the frame shown. data.json
 * is resolved against the working directory and maps tab title to an object of field name and
 * text.
 */
package p2download;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AppGui {
    private JFrame frame;
    private JTabbedPane tabbedPane;

    // 程序主入口
    public static void main(String[] args) {
        // 在事件调度线程中运行界面代码
        EventQueue.invokeLater(() -> {
            try {
                new AppGui();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 界面构造函数
    public AppGui() {
        // loadLastValues finds tabs by iterating tabbedPane, so it only works after initialize has
        // added them.
        initialize();
        loadLastValues();
        frame.setVisible(true);
    }

    // 初始化界面
    private void initialize() {
        frame = new JFrame("动态配置界面");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // ========== 设置窗口大小 ==========
        frame.setSize(900, 600); // 初始大小
        frame.setMinimumSize(new Dimension(700, 400)); // 最小大小，防止缩得太小
        // 窗口居中显示
        frame.setLocationRelativeTo(null);

        tabbedPane = new JTabbedPane();
        frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // 1. 扫描得到所有程序
        List<AbstractApp> appList = scanApps();

        // 2. 为每个程序添加一个页面
        for (AbstractApp app : appList) {
            addTabPage(app);
        }

        // 保存按钮
        JButton saveButton = new JButton("保存输入");
        saveButton.addActionListener(e -> {
            saveAllValues();
            JOptionPane.showMessageDialog(frame, "已保存所有输入！");
        });

        // 保存按钮放在窗口底部（可调整位置）
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(saveButton);
        frame.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    // 扫描包内所有 AbstractApp 子类并实例化
    private List<AbstractApp> scanApps() {
        List<AbstractApp> apps = new ArrayList<>();
        // Every scanned subtype of AbstractApp except AbstractApp itself is built through its
        // no-argument constructor. A class that cannot be built this way, such as an abstract one,
        // only gets a printed stack trace and no tab.
        for (Class<?> clazz : ClassUtil.scanPackage()) {
            if (AbstractApp.class.isAssignableFrom(clazz) && !AbstractApp.class.equals(clazz)) {
                try {
                    apps.add((AbstractApp) clazz.getDeclaredConstructor().newInstance());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return apps;
    }

    // 根据程序添加一个页面
    private void addTabPage(AbstractApp app) {
        // 页面标题使用程序名
        String tabName = app.getAppName();
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every add. Each add reads its current values, so
        // each row only sets gridx and gridy, and gridwidth stays 1 until the rows after the loop
        // change it.
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        int row = 0;

        // 为每个参数添加一个输入框
        for (Parameter param : app.getDefaultParameter()) {
            // 标签
            JLabel label = new JLabel(param.getName() + ": ");
            gbc.gridx = 0;
            gbc.gridy = row;
            panel.add(label, gbc);

            // 输入框
            JTextField textField = new JTextField();
            // 为输入框设置name（用于保存和恢复）
            textField.setName(param.getName());
            // 设置输入框的 tooltip（hover提示）
            textField.setToolTipText(param.getDescription());

            // 设置输入框默认值
            if (param.getDefaultValue()!= null && !param.getDefaultValue().isEmpty()) {
                textField.setText(param.getDefaultValue());
            }

            gbc.gridx = 1;
            panel.add(textField, gbc);

            // 如果是必填项，添加红色标记
            if (param.isRequired()) {
                JLabel requiredLabel = new JLabel("*");
                requiredLabel.setForeground(Color.RED);
                gbc.gridx = 2;
                panel.add(requiredLabel, gbc);
            }

            row++;
        }

        // 填充剩余空间，添加一个运行按钮
        gbc.gridy = row;
        gbc.gridx = 0;
        gbc.gridwidth = 3; // 跨多列
        gbc.weighty = 1.0; // 占用剩余的纵向空间
        panel.add(Box.createVerticalStrut(20), gbc);

        JButton runButton = new JButton("运行");

        // On each click the fields are collected again from the panel, in the order they were
        // added. Each field is matched back to its Parameter by name. If two parameters share a
        // name, findFirst picks the first spec for both fields, and the later field's text wins in
        // the saved JSON and in the AppParameter.
        runButton.addActionListener(e -> {
            // 查找本页面中的 JTextField
            List<JTextField> fields = findAllTextFields(panel);
            boolean allFilled = true;

            // 校验 required 字段是否已填写
            for (JTextField tf : fields) {
                // 找到对应的 Parameter（根据name匹配）
                Parameter parameter = app.getDefaultParameter().stream()
                        .filter(p -> p.getName().equals(tf.getName()))
                        .findFirst().orElse(null);
                // A text field whose name matches no parameter is not validated.
                if(null==parameter){
                    continue;
                }
                if (parameter.isRequired()) {
                    // The text is trimmed only for this check, so an entry of only spaces counts
                    // as empty. Untrimmed text is what gets saved and passed on.
                    if (tf.getText().trim().isEmpty()) {
                        allFilled = false;
                        // 弹出提示
                        JOptionPane.showMessageDialog(
                                frame,
                                "请填写必填项：" + tf.getName(),
                                "输入错误",
                                JOptionPane.WARNING_MESSAGE
                        );
                        // 第一个不满足就中断
                        break;
                    }
                }
            }

            // Only the first empty required field is reported. Nothing is saved or run.
            if (!allFilled) {
                // 校验没通过，不继续执行后续逻辑
                return;
            }

            System.out.println("【" + tabName + "】点击了运行按钮，获取以下字段：");
            // 如果校验通过，再输出字段日志
            for (JTextField tf : fields) {
                System.out.println("Name: " + tf.getName() + ", Value: " + tf.getText());
            }

            // 自动保存输入
            saveCurrentValuesFromPanel(tabName, fields);
            JOptionPane.showMessageDialog(frame, "已自动保存输入！");

            JTextArea logArea = new JTextArea(20, 60);
            logArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(logArea);

            JFrame logFrame = new JFrame(tabName+" - 控制台日志");
            logFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            logFrame.getContentPane().add(scrollPane, BorderLayout.CENTER);

            logFrame.pack();
            logFrame.setLocationRelativeTo(frame);
            logFrame.setVisible(true);

            // Each click opens a new log window and calls ConsoleRedirector again with that
            // window's area, before the worker thread starts.
            ConsoleRedirector.redirectSystemOutput(logArea);

            // Text is copied unchanged. An empty optional field goes in as an empty string, not as
            // a missing key.
            AppParameter appParameter = new AppParameter();
            for (JTextField tf : fields) {
                appParameter.put(tf.getName(), tf.getText());
            }
            // The app runs off the event dispatch thread, so the window stays responsive. An
            // exception is only printed.
            Thread t = new Thread(() -> {
                try {
                    app.run(appParameter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            t.start();
        });

        // 将运行按钮放在下方居中
        gbc.gridy = row + 1;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(runButton, gbc);

        // 添加到选项卡
        tabbedPane.addTab(tabName, panel);
    }

    // 只保存当前标签页数据到 data.json
    private void saveCurrentValuesFromPanel(String tabName, List<JTextField> fields) {
        // 1. 组装当前标签页数据
        JSONObject currentTabData = new JSONObject();
        for (JTextField field : fields) {
            currentTabData.put(field.getName(), field.getText());
        }

        // 2. 读取已存在的 data.json，如果不存在则新建
        JSONObject fullJson = new JSONObject();
        String filePath = "data.json";
        if (FileUtil.exist(filePath)) {
            fullJson = JSONUtil.readJSONObject(FileUtil.file(filePath), CharsetUtil.CHARSET_UTF_8);
        }

        // 3. 用当前标签页数据覆盖或写入新的 tab 数据
        fullJson.put(tabName, currentTabData);

        // 4. 将结果重新写回 data.json
        FileUtil.writeUtf8String(fullJson.toString(), FileUtil.file(filePath));
    }

    // 全部页面的保存功能
    private void saveAllValues() {
        // Builds the file from scratch out of the open tabs, so entries for tab titles that no
        // longer exist are dropped.
        JSONObject fullJson = new JSONObject();

        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            String tabName = tabbedPane.getTitleAt(i);
            // The cast holds because addTabPage only ever adds a JPanel as tab content.
            JPanel panel = (JPanel) tabbedPane.getComponentAt(i);
            List<JTextField> fields = findAllTextFields(panel);

            JSONObject tabData = new JSONObject();
            for (JTextField field : fields) {
                tabData.put(field.getName(), field.getText());
            }
            fullJson.put(tabName, tabData);
        }
        // 写入到同一个文件 data.json（保存全部）
        FileUtil.writeUtf8String(fullJson.toString(), FileUtil.file("data.json"));
    }

    /**
     * Depth-first search in component order. A JTextField is itself a Container, but the first
     * branch catches it, so the search never descends into one.
     */
    public static List<JTextField> findAllTextFields(Container container) {
        List<JTextField> result = new ArrayList<>();

        // 遍历当前容器的所有子组件
        for (Component comp : container.getComponents()) {
            // 如果是 JTextField 类型，则加入列表
            if (comp instanceof JTextField) {
                result.add((JTextField) comp);
            }
            // 如果是容器，则递归寻找其内部组件
            else if (comp instanceof Container) {
                result.addAll(findAllTextFields((Container) comp));
            }
        }

        return result;
    }

    /**
     * A missing or unreadable file leaves an empty object, and every field keeps its default.
     */
    private void loadLastValues() {
        String filePath = "data.json";
        JSONObject fullJson = JSONUtil.createObj();
        if (FileUtil.exist(filePath)) {
            try {
                fullJson = JSONUtil.readJSONObject(FileUtil.file(filePath), CharsetUtil.CHARSET_UTF_8);
            } catch (Exception e) {
                System.err.println("无法加载 data.json：" + e.getMessage());
            }
        }

        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            String tabName = tabbedPane.getTitleAt(i);
            JPanel panel = (JPanel) tabbedPane.getComponentAt(i);
            List<JTextField> fields = findAllTextFields(panel);

            // 从 JSON 中读取该标签页对应的数据
            JSONObject tabData = fullJson.getJSONObject(tabName);
            // A tab title with no stored object returns null and is skipped. Within a stored tab,
            // only keys that are present overwrite the field, and a stored empty string does clear
            // the default.
            if (tabData != null) {
                for (JTextField field : fields) {
                    String fieldName = field.getName();
                    // 若JSON中存在，则回显；否则就保持默认值
                    if (tabData.containsKey(fieldName)) {
                        String valueFromJson = tabData.getStr(fieldName);
                        field.setText(valueFromJson);
                    }
                }
            }
        }
    }
}
