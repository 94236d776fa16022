/*
 * Sends everything later written to System.out and System.err into a Swing text area, through one
 * shared UTF-8 buffer that is emptied on each flush.
 */
package p2download;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 把控制台输出重定向到文本框
 */
public class ConsoleRedirector {

    public static void redirectSystemOutput(JTextArea textArea) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = new String(toByteArray(), StandardCharsets.UTF_8);
                reset();
                if (!text.isEmpty()) {
                    SwingUtilities.invokeLater(() -> textArea.append(text));
                }
            }
        };
        try {
            PrintStream printStream = new PrintStream(buffer, true, "UTF-8");
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
