/*
 * Runs as a daemon reader over one stream of a host process. By kind, it hands each line to the
 * owner's standardOutput or standardError, and keeps it in a StringBuffer that toString, clear and
 * flush may act on from other threads. The owner's process and stdErrorThread fields are read once
 * the stream ends, so both must be set by then.
 */
package fenrolio.system.kernel.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ホストOSのプロセスの標準出力または標準エラーを1行ずつ読み込み、その内容を保持してプロセスへ通知します。
 * 標準出力を読むスレッドは、読み終えた後にプロセスの終了と標準エラーのスレッドを待ち、終了を一度だけ通知します。
 */
public class SystemNativeProcessThread extends Thread {

    /**
     * 標準出力を読み込む種別です。
     */
    public static final int STANDARD_OUTPUT = 0;

    /**
     * 標準エラーを読み込む種別です。
     */
    public static final int STANDARD_ERROR = 1;

    /**
     * The process the text is reported to; null after dispose.
     */
    private volatile SystemNativeProcess owner;

    private final InputStream stream;

    private final int kind;

    /**
     * 読み込まれた内容を保持します。
     */
    private final StringBuffer text = new StringBuffer();

    /**
     * コンストラクタ
     */
    public SystemNativeProcessThread(SystemNativeProcess owner, InputStream stream, int kind) {
        this.owner = owner;
        this.stream = stream;
        this.kind = kind;
        // A process still running when the host ends must not keep the JVM alive.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        // The platform default charset, as the process's standard input writer uses.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append(System.getProperty("line.separator"));
                // Copied once into a local so a concurrent dispose cannot null the field between
                // the check and the call; after dispose the line just read is still kept in text,
                // but reading stops.
                SystemNativeProcess process = owner;
                if (process == null) {
                    return;
                }
                if (kind == STANDARD_OUTPUT) {
                    process.standardOutput(line);
                } else {
                    process.standardError(line);
                }
            }
        } catch (IOException e) {
        }
        // An IOException ends reading the same way as end of stream, so termination is still
        // reported.
        SystemNativeProcess process = owner;
        if (kind == STANDARD_OUTPUT && process != null) {
            // An interrupt skips the remaining waits, but threadTerminated is still called.
            try {
                process.process.waitFor();
                process.stdErrorThread.join();
            } catch (InterruptedException e) {
            }
            process.threadTerminated();
        }
    }

    /**
     * 読み込まれた内容を破棄します。
     */
    public void clear() {
        text.setLength(0);
    }

    /**
     * 追記せずに現在の内容を初期化します。
     */
    public void flush() {
        text.setLength(0);
    }

    /**
     * 通知先の参照を破棄します。以後に読み込まれた内容は通知されません。
     */
    public void dispose() {
        owner = null;
    }

    /**
     * 読み込まれた内容を返します。
     */
    @Override
    public String toString() {
        return text.toString();
    }
}
