/*
 * Drives the Swing configuration window end to end. It seeds data.json with a SyncServer port,
 * opens AppGui on the event thread, and finds tabs, fields and buttons by walking the component
 * tree. Dialogs are answered through clickAndCloseDialog, and slower results are polled with
 * await. After each test the console streams are restored, every window is disposed and data.json
 * is deleted, so tests do not see each other's state.
 */
package p2download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppGuiTest {
    /**
     * The settings file the test seeds before opening the GUI and reads back after each save.
     */
    private final File data = FileUtil.file("data.json");
    /**
     * Captured when the test instance is built, before anything in the test can replace them, so
     * closeWindows can put them back.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @AfterEach
    void closeWindows() throws Exception {
        System.setOut(out);
        System.setErr(err);
        EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        FileUtil.del(data);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 s in all. It returns the first non-null value,
     * or null on timeout. Callers turn a true/false check into this form by returning null for
     * false.
     */
    private static <T> T await(Callable<T> found) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Depth-first search for the first component of the given type. When text is given it is
     * compared as a JButton label, so pass text only together with JButton.class.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T inner = find((Container) component, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Gives the visible JFrame with exactly this title, or null. Used both to fetch a window and
     * to check that none opened.
     */
    private static Window shown(String title) {
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame
                && title.equals(((JFrame) w).getTitle())).findFirst().orElse(null);
    }

    /** Clicks the button and closes the message dialog it opens, returning the message. */
    private static Object clickAndCloseDialog(JButton button) throws Exception {
        // The click is queued rather than waited on, so the test thread stays free to poll for the
        // dialog and close it.
        EventQueue.invokeLater(button::doClick);
        JDialog dialog = await(() -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
        // The dialog's JOptionPane holds the message shown to the user.
        Object message = find(dialog, JOptionPane.class, null).getMessage();
        EventQueue.invokeAndWait(dialog::dispose);
        return message;
    }

    private static JTextField field(JPanel tab, String name) {
        // Matches the component name against the parameter name; gives null when the tab has no
        // such field.
        return AppGui.findAllTextFields(tab).stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    @Test
    void tabsShowDefaultsAndLastValuesAndRunChecksRequiredSavesAndShowsTheOutput(@TempDir File base) throws Exception {
        // A currently unused port is saved as SyncServer's port, so the tab is expected to show
        // this saved value instead of a default.
        String port = String.valueOf(TestServer.freePort());
        FileUtil.writeUtf8String("{\"SyncServer\":{\"port\":\"" + port + "\"}}", data);
        System.setProperty("SyncServer.host", "127.0.0.1");
        EventQueue.invokeAndWait(AppGui::new);

        JFrame frame = (JFrame) shown("动态配置界面");
        JTabbedPane tabs = find(frame, JTabbedPane.class, null);
        List<String> titles = IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList());
        assertEquals(new HashSet<>(Arrays.asList("EclipseP2Downloader", "EclipseP2Downloaders", "SyncServer", "SyncClient")),
                new HashSet<>(titles));
        JPanel downloader = (JPanel) tabs.getComponentAt(titles.indexOf("EclipseP2Downloader"));
        // outputDir was not saved, so its text comes from the parameter's default.
        assertEquals("download", field(downloader, "outputDir").getText());
        JPanel server = (JPanel) tabs.getComponentAt(titles.indexOf("SyncServer"));
        assertEquals(port, field(server, "port").getText());

        // A first run with BASE_PATH empty must stop at the required-field message and open no
        // console window.
        JButton run = find(server, JButton.class, "运行");
        assertEquals("请填写必填项：BASE_PATH", clickAndCloseDialog(run));
        assertNull(shown("SyncServer - 控制台日志"));

        // With BASE_PATH filled, the run saves the inputs, which the JSON read-back checks. It
        // then opens a console window, whose text area is polled until the started message
        // appears.
        field(server, "BASE_PATH").setText(base.getPath());
        assertEquals("已自动保存输入！", clickAndCloseDialog(run));
        JSONObject saved = JSONUtil.readJSONObject(data, StandardCharsets.UTF_8);
        assertEquals(base.getPath(), saved.getJSONObject("SyncServer").getStr("BASE_PATH"));
        JTextArea log = find((JFrame) await(() -> shown("SyncServer - 控制台日志")), JTextArea.class, null);
        assertTrue(await(() -> log.getText().contains("服务端已启动") ? true : null) != null, log.getText());

        // Saving all inputs writes one key per tab, so the saved keys equal the tab titles.
        assertEquals("已保存所有输入！", clickAndCloseDialog(find(frame, JButton.class, "保存输入")));
        assertEquals(new HashSet<>(titles), JSONUtil.readJSONObject(data, StandardCharsets.UTF_8).keySet());
    }
}
