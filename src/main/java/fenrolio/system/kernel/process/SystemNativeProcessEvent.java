/*
 * Carries the SystemNativeProcess that raised an event; listeners get it back through getSource.
 */
package fenrolio.system.kernel.process;

import java.util.EventObject;

/**
 * SystemNativeProcess が発するイベントです。発生元のプロセスを保持します。
 */
public class SystemNativeProcessEvent extends EventObject {

    /**
     * コンストラクタ
     */
    public SystemNativeProcessEvent(SystemNativeProcess source) {
        super(source);
    }
}
