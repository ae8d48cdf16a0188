/*
 * Runs a host OS command and forwards its output, errors and termination to a listener and to
 * ProcessEngine script functions. The constructors only store the command and directory; start()
 * launches the process, trying three command forms, then takes its streams, and generate() starts
 * one reader thread each for stdout and stderr and sets ENABLED. standardOutput, standardError and
 * threadTerminated notify the listener and, when engine is set, every engine function named
 * onProcessOutput, onProcessError or onProcessEnd. Input sent before ENABLED is set is stocked and
 * written by start(). The engine call units are built once per event kind and reused with new
 * argument values.
 */
package fenrolio.system.kernel.process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import fenrolio.process.ProcessEngine;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringUnit;

/**
 * ホストOSのプロセスを実行します。var ip = new SystemNativeProcess( 実行命令 );ip.start();のように使います。
 */
public class SystemNativeProcess {

    /**
     * プロセスイベントを発するインターフェイスへの参照を保持します。
     */
    public SystemNativeProcessListener listener = null;

    /**
     * プロセスイベントをエンジン経由で発する際のエンジンへの参照を保持します。
     */
    public ProcessEngine engine;

    /**
     * プロセスIDを保持します。
     */
    public int id;

    /**
     * java.lang.Runtime への参照を保持します。
     */
    public Runtime runtime = null;

    /**
     * Java の Process へのアクセスを保持します。
     */
    public Process process = null;

    /**
     * プロセスの標準出力を読み込むストリームを保持します。
     */
    public InputStream inputStream = null;

    /**
     * プロセスの標準入力へ書き込むストリームを保持します。
     */
    public OutputStream outputStream = null;

    /**
     * ホストOSの標準エラーを保持します。
     */
    public InputStream errorStream = null;

    /**
     * ホストOSの標準出力を監視するスレッドの参照を保持します。
     */
    public SystemNativeProcessThread stdOutThread = null;

    /**
     * ホストOSの標準エラーを監視するスレッドの参照を保持します。
     */
    public SystemNativeProcessThread stdErrorThread = null;

    /**
     * プロセスが正しく開始されている場合trueで初期化されます。
     */
    public boolean ENABLED = false;
    public String[] commandBuff = new String[1];

    /**
     * プロセスの稼働が確認されないとき、ストックされた入力を提供します。
     */
    public String inputStock = null;

    /**
     * 実行された命令が失敗した場合falseで初期化されます。
     */
    public boolean COMMAND_ENABLED = true;

    /**
     * コンストラクタ
     */
    public SystemNativeProcess(String[] command_args) {
        // Passing null as the directory makes the process start in the JVM's current working
        // directory.
        this(command_args, null);
    }

    /**
     * Kept as given and read by start(); the field holds the caller's array object itself, not a
     * copy.
     */
    String[] commandStock = null;
    File currentDirStock = null;

    /**
     * Nothing is launched here; start() does that.
     */
    public SystemNativeProcess(String[] command_args, File currentDir) {
        commandStock = command_args;
        currentDirStock = currentDir;
    }

    /**
     * 標準出力ストリームの内容を破棄します。
     */
    public void clearOutput() {
        // Does nothing before generate() has created the reader threads.
        if (stdOutThread != null) {
            stdOutThread.clear();
        }
    }

    /**
     * 標準エラーストリームの内容を破棄します。
     */
    public void clearError() {
        if (stdErrorThread != null) {
            stdErrorThread.clear();
        }
    }

    /**
     * 標準出力ストリームの内容を追記せずに現在の内容を初期化します。
     */
    public void flushOutput() {
        if (stdOutThread != null) {
            stdOutThread.flush();
        }
    }

    /**
     * 標準エラーストリームの内容を追記せずに現在の内容を初期化します。
     */
    public void flushError() {
        if (stdErrorThread != null) {
            stdErrorThread.flush();
        }
    }

    /**
     * ホストOSのプロセスを開始します。既に開始されている場合はプロセスを破棄します。メインスレッドはこの命令の完了を待ちません。
     * 配列のまま実行できない場合は、連結した文字列、または空白で分割した命令で再試行します。
     */
    public void start() {
        // Any later call to start() only destroys the process and returns; it starts no new one.
        if (process != null) {
            this.destroy();
            return;
        }

        String commands[] = commandStock;
        File currentDir = currentDirStock;


        // java runtimeのインスタンスを取得
        this.runtime = Runtime.getRuntime();

        // The first try passes each element as one argument, with no shell parsing; any exception
        // is dropped and process stays null.
        try {
            //コンストラクタで受け取ったパラメータをもとにProcessオブジェクトを初期化

            this.process = this.runtime.exec(commands, null, currentDir);

        } catch (Exception e) {
        }

        // The second try joins the elements with single spaces, e.g. ["ls","-l","/tmp"] becomes
        // "ls -l /tmp", which Runtime.exec(String) splits again on whitespace; the last element is
        // appended after the loop so no trailing space is left.
        if (this.process == null) {
            String exec_command = "";
            for (int i = 0; i < commands.length - 1; i++) {

                exec_command = exec_command + commands[i] + " ";
            }
            // With an empty array the string stays "", Runtime.exec rejects it and the exception
            // is dropped.
            if (1 <= commands.length) {
                exec_command = exec_command + commands[commands.length - 1];
            }

            try {
                this.process = this.runtime.exec(exec_command, null, currentDir);
            } catch (Exception e) {
            }

        }

        // The third try is only for a one-element command: tabs become spaces and the text is
        // split at each space, e.g. "ls\t-l" gives ["ls","-l"]; the replaced text is written back
        // into commandStock, since commands is that same array.
        if (this.process == null && commands.length == 1) {
            commands[0] = commands[0].replaceAll("\t", " ");

            String splitCommands[] = commands[0].split(" ");

            try {
                this.process = this.runtime.exec(splitCommands, null, currentDir);
            } catch (Exception e) {
            }

        }

        // When all tries fail, COMMAND_ENABLED is false and ENABLED stays false, so getOutput and
        // getError return "" and input keeps being stocked.
        if (this.process == null) {
            COMMAND_ENABLED = false;
            return;
        } else {
            COMMAND_ENABLED = true;
        }

        try {
            //各ストリームを取得生成
            this.inputStream = this.process.getInputStream();
            // In Java naming, getInputStream is the process's stdout and getOutputStream feeds its
            // stdin.
            this.errorStream = this.process.getErrorStream();
            this.outputStream = this.process.getOutputStream();
            //stdoutとstderrを読み出すスレッドも生成
            this.generate();

            // Runs after generate() has set ENABLED, so standardInput writes the stock to the
            // process instead of adding it back to inputStock.
            if (inputStock != null) {
                this.standardInput(inputStock);
                inputStock = null;
            }

        } catch (Exception e) {
        }

    }

    /**
     * プロセスの処理完了イベントを実装したクラスを追加登録します。
     */
    public void addSystemNativeProcessListener(SystemNativeProcessListener listener) {
        // Replaces any earlier listener; only one is held at a time.
        this.listener = listener;
    }

    /**
     * プロセスを破棄します。
     */
    public void destroy() {
        this.process.destroy();
    }

    /**
     * インスタンスのリソースを破棄します。
     */
    public void dispose() {
        // With engine null, later standardOutput, standardError and threadTerminated calls skip
        // the engine path.
        this.engine = null;
        this.listener = null;

        // A disposeResource error on an argument unit is ignored, so every slot is still cleared.
        if (this.terminateArgUnit != null) {
            for (int i = 0; i < terminateArgUnit.length; i++) {
                try {
                    terminateArgUnit[i].disposeResource();
                } catch (Exception e) {
                }
                this.terminateArgUnit[i] = null;
            }
        }

        if (this.terminateKernel != null) {
            for (int i = 0; i < terminateKernel.length; i++) {
                this.terminateKernel[i] = null;
            }
        }

        if (this.terminateUnit != null) {
            for (int i = 0; i < terminateUnit.length; i++) {
                this.terminateUnit[i] = null;
            }
        }

        if (this.outputArgUnit != null) {
            for (int i = 0; i < outputArgUnit.length; i++) {
                try {
                    outputArgUnit[i].disposeResource();
                } catch (Exception e) {
                }
                this.outputArgUnit[i] = null;
            }
        }

        if (this.outputKernel != null) {
            for (int i = 0; i < outputKernel.length; i++) {
                this.outputKernel[i] = null;
            }
        }

        if (this.outputUnit != null) {
            for (int i = 0; i < outputUnit.length; i++) {
                this.outputUnit[i] = null;
            }
        }

        if (this.errorArgUnit != null) {
            for (int i = 0; i < errorArgUnit.length; i++) {
                try {
                    errorArgUnit[i].disposeResource();
                } catch (Exception e) {
                }
                this.errorArgUnit[i] = null;
            }
        }

        if (this.errorKernel != null) {
            for (int i = 0; i < errorKernel.length; i++) {
                this.errorKernel[i] = null;
            }
        }

        if (this.errorUnit != null) {
            for (int i = 0; i < errorUnit.length; i++) {
                this.errorUnit[i] = null;
            }
        }

        if (this.stdOutThread != null) {
            this.stdOutThread.dispose();
        }

        if (this.stdOutThread != null) {
            this.stdErrorThread.dispose();
        }

        // Each stream is closed in its own try, so an IOException on one still lets the others be
        // closed.
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            if (this.errorStream != null) {
                this.errorStream.close();
                this.errorStream = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.stdOutThread = null;
        this.stdErrorThread = null;

        try {
            // Closing bw also closes the osw it wraps; both fields are nulled afterwards.
            if (this.bw != null) {
                this.bw.close();
            }
            if (this.osw != null) {
                this.osw.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
        }

        this.bw = null;
        this.osw = null;

        this.commandBuff = null;

    }

    /**
     * プロセスが終了イベントを処理します。
     */
    public void threadTerminated() {
        // The listener is told first, then the engine functions; each is skipped when unset.
        if (this.listener != null) {
            SystemNativeProcessEvent e = new SystemNativeProcessEvent(this);
            listener.systemNativeProcessTerminated(e);
        }
        if (engine != null) {
            terminateEventCall(this.id);
        }
    }

    /**
     * プロセスのエラーイベントを処理します。
     */
    public void standardError(String message) {
        if (this.listener != null) {
            SystemNativeProcessEvent e = new SystemNativeProcessEvent(this);
            listener.systemNativeProcessStandardError(e);
        }
        if (engine != null) {
            errorEventCall(this.id, message);
        }
    }

    /**
     * プロセスの通常出力イベントを処理します。
     */
    public void standardOutput(String message) {
        // The message text goes only to the engine functions; the listener event carries just this
        // instance.
        if (this.listener != null) {
            SystemNativeProcessEvent e = new SystemNativeProcessEvent(this);
            listener.systemNativeProcessStandardOutput(e);
        }
        if (engine != null) {
            outputEventCall(this.id, message);
        }
    }
    private OutputStreamWriter osw = null;
    private BufferedWriter bw = null;

    /**
     * ホストOSの標準入力ストリームに対して文字列を送信します。
     */
    public void standardInput(String str) {

        if (this.ENABLED) {
            try {
                // The writers are created on first use and then reused, encoding with the
                // platform's default charset.
                if (osw == null) {
                    osw = new OutputStreamWriter(this.outputStream);
                }
                if (bw == null) {
                    bw = new BufferedWriter(osw);
                }
                // The text is written as given, with no line separator added, so a caller sending
                // a line must include it.
                bw.write(str);
                // Flushing at once hands the text to the process now rather than when the buffer
                // fills.
                bw.flush();
                osw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Before start(), or after a failed start, text accumulates: "a" then "b\n" leave
            // "ab\n", which start() writes once the process runs.
            if (inputStock == null) {
                inputStock = "";
            }
            inputStock = inputStock + str;
        }
    }

    /**
     * 実行中のスレッドからこのプロセスの完了を待ちます。
     */
    public void waitFor() {
        // Returns at once when no process was started.
        if (!this.ENABLED) {
            return;
        }
        try {
            this.process.waitFor();
            // Joining both reader threads after the process exits means they have ended before
            // this returns.
            this.stdOutThread.join();
            this.stdErrorThread.join();
        } catch (java.lang.InterruptedException e) {
            // The interrupt is kept for the caller, as the wait ended early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 標準出力ストリームから渡される文字列を取得します。
     */
    public String getOutput() {
        if (!ENABLED) {
            return "";
        }
        // Returns whatever the stdout reader thread's toString reports.
        return this.stdOutThread.toString();
    }

    /**
     * 標準エラーストリームから渡される文字列を取得します。
     *
     */
    public String getError() {
        if (!ENABLED) {
            return "";
        }
        return this.stdErrorThread.toString();
    }

    /**
     * 処理完了時の返却値を取得します。
     */
    public int getExitValue() {
        // Process.exitValue throws IllegalThreadStateException while the process is still running,
        // so waitFor() should come first; start() must have launched a process.
        return this.process.exitValue();
    }

    /**
     * The reader threads are constructed and, once both exist, started here.
     */
    public void generate() {
        this.stdOutThread = new SystemNativeProcessThread(this, inputStream,
                SystemNativeProcessThread.STANDARD_OUTPUT);
        this.stdErrorThread = new SystemNativeProcessThread(this, errorStream,
                SystemNativeProcessThread.STANDARD_ERROR);
        // Set before the threads start, so that standardInput, getOutput and waitFor treat the
        // process as running from here on.
        this.ENABLED = true;
        this.stdOutThread.start();
        this.stdErrorThread.start();
    }

    boolean terminateEventInited = false;
    ProcessUnit[] terminateArgUnit;
    FunctionCallKernel[] terminateKernel;
    FunctionCallUnit[] terminateUnit;

    /**
     * Built on first use: one IntegerUnit argument and one FunctionCallUnit per onProcessEnd
     * function, all sharing the same argument array. The flag is set even when no function exists,
     * so the lookup is not repeated and a function added to the engine later is not picked up.
     * Needs engine to be set, which threadTerminated checks.
     */
    void terminateEvent() {
        if (!terminateEventInited) {

            terminateArgUnit = new ProcessUnit[1];
            terminateArgUnit[0] = new IntegerUnit(id, engine);

            // A null result is treated as having no handlers.
            terminateKernel = engine.getAllFunctionCallKernel("onProcessEnd");
            if (terminateKernel != null) {

                terminateUnit = new FunctionCallUnit[terminateKernel.length];
                for (int ti = 0; ti < terminateKernel.length; ti++) {
                    terminateUnit[ti] = new FunctionCallUnit(terminateArgUnit, terminateKernel[ti], engine);
                    terminateUnit[ti].setProcessKernel(terminateKernel[ti]);
                }
            }

            terminateEventInited = true;
        }
    }

    public void terminateEventCall(int t_id) {
        terminateEvent();
        if (terminateKernel == null) {
            return;
        } else {
            // Overwrites the id captured at build time; every unit sees the new value because they
            // share terminateArgUnit.
            terminateArgUnit[0].setIntegerValue(t_id);

            for (int ti = 0; ti < terminateKernel.length; ti++) {
                // Handlers run one after another on the calling thread, in the order the engine
                // returned them.
                terminateUnit[ti].process();
            }
        }
    }

    boolean outputEventInited = false;
    ProcessUnit[] outputArgUnit;
    FunctionCallKernel[] outputKernel;
    FunctionCallUnit[] outputUnit;

    void outputEvent() {
        if (!outputEventInited) {

            // Two arguments in fixed order: the process id, then the output text.
            outputArgUnit = new ProcessUnit[2];
            outputArgUnit[0] = new IntegerUnit(id, engine);
            outputArgUnit[1] = new StringUnit("", engine);

            outputKernel = engine.getAllFunctionCallKernel("onProcessOutput");
            if (outputKernel != null) {

                outputUnit = new FunctionCallUnit[outputKernel.length];
                for (int ti = 0; ti < outputKernel.length; ti++) {
                    outputUnit[ti] = new FunctionCallUnit(outputArgUnit, outputKernel[ti], engine);
                    outputUnit[ti].setProcessKernel(outputKernel[ti]);
                }
            }

            outputEventInited = true;
        }
    }

    public void outputEventCall(int t_id, String str) {
        outputEvent();
        if (outputKernel == null) {
            return;
        } else {

            //1つの要素の中には順序の決まったProcessUnitが含まれる
            outputArgUnit[0].setIntegerValue(t_id);
            // Both values are overwritten in the shared array before each run, so every handler
            // sees this line's text through the same units.
            outputArgUnit[1].setStringValue(str);
            for (int ti = 0; ti < outputKernel.length; ti++) {
                outputUnit[ti].process();
            }
        }
    }

    boolean errorEventInited = false;
    ProcessUnit[] errorArgUnit;
    FunctionCallKernel[] errorKernel;
    FunctionCallUnit[] errorUnit;

    /**
     * Same one-time build as outputEvent, for the onProcessError functions.
     */
    void errorEvent() {
        if (!errorEventInited) {

            errorArgUnit = new ProcessUnit[2];
            errorArgUnit[0] = new IntegerUnit(id, engine);
            errorArgUnit[1] = new StringUnit("", engine);

            errorKernel = engine.getAllFunctionCallKernel("onProcessError");
            if (errorKernel != null) {
                errorUnit = new FunctionCallUnit[errorKernel.length];
                for (int ti = 0; ti < errorKernel.length; ti++) {
                    errorUnit[ti] = new FunctionCallUnit(errorArgUnit, errorKernel[ti], engine);
                    errorUnit[ti].setProcessKernel(errorKernel[ti]);
                }
            }

            errorEventInited = true;
        }
    }

    public void errorEventCall(int t_id, String str) {
        errorEvent();
        if (errorKernel == null) {
            return;
        } else {

            //1つの要素の中には順序の決まったProcessUnitが含まれる
            errorArgUnit[0].setIntegerValue(t_id);
            // The shared argument units are refilled before the handlers run, as in
            // outputEventCall.
            errorArgUnit[1].setStringValue(str);
            for (int ti = 0; ti < errorKernel.length; ti++) {
                errorUnit[ti].process();
            }
        }
    }
}
