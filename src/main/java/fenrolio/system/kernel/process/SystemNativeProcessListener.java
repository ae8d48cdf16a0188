package fenrolio.system.kernel.process;

import java.util.EventListener;

/**
 * SystemNativeProcess のイベントを受け取るインターフェイスです。
 */
public interface SystemNativeProcessListener extends EventListener {

    /**
     * プロセスが終了した際に呼ばれます。
     */
    public void systemNativeProcessTerminated(SystemNativeProcessEvent e);

    /**
     * プロセスが標準エラーへ出力した際に呼ばれます。
     */
    public void systemNativeProcessStandardError(SystemNativeProcessEvent e);

    /**
     * プロセスが標準出力へ出力した際に呼ばれます。
     */
    public void systemNativeProcessStandardOutput(SystemNativeProcessEvent e);
}
