/*
 * Writes SDK log lines through android.util.Log, with output allowed or blocked by the run mode
 * from AppConfig. log puts a clock time in front of each line and tags it with the class and
 * method found on the current thread's stack. logException prints an exception's header and then
 * each stack frame as a separate log line. Each public entry point reaches isLoggingEnabled first,
 * so release builds produce no output and skip the stack inspection.
 */
package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.config.RunMode;

/**
 * アプリケーションのログ出力。
 * Androidではandroid.util.Logに同じ。
 */
public class AppLogger {
    /**
     * ログレベル定義
     */
    protected enum LogLevel {
        verbose,
        debug,
        info,    // 情報
        warn,    // 警告
        error
    }

    /**
     * デバッグ用のログを出力します。
     * @param tag タグ名
     * @param msg メッセージ
     * @return 書き込んだバイト数を返します。
     */
    public static int debug(final String tag, final String msg) {
        return write(LogLevel.debug, tag, msg, null);
    }

    /**
     * デバッグ用のログを出力します。
     * ログのprefixには現在時刻とコード行が出力されます。
     * @param msg メッセージ
     */
    public static void log(String msg) {
        msg = "[" + AppUtils.getTimestamp() + "] " + msg;
        debug(getCallerTag(), msg);
    }

    /**
     * エラー用のログを出力します。
     * @param tag タグ名
     * @param msg メッセージ
     * @return 書き込んだバイト数を返します。
     */
    public static int error(final String tag, final String msg) {
        return write(LogLevel.error, tag, msg, null);
    }

    /**
     * ログを出力可能かどうかを確認します。
     * デベロップ(開発)モードはログ出力可、リリース可はログ出力不可、サンドボックス:ログ出力可となります。
     * @return ログ出力可能な場合はtrue、そうでない場合はfalseを返します。
     */
    protected static boolean isLoggingEnabled() {
        // RELEASE always disables logging, DEVELOP and SANDBOX always enable it, and any other
        // mode falls back to the debug flag.
        if (AppConfig.getRunMode() == RunMode.RELEASE) {
            return false;
        }
        if (AppConfig.getRunMode() == RunMode.DEVELOP) {
            return true;
        }
        if (AppConfig.getRunMode() == RunMode.SANDBOX) {
            return true;
        }
        return AppConfig.isDebugMode();
    }

    /**
     * ログを書き込む
     */
    protected static int write(LogLevel level, String tag, String msg, Throwable error) {
        // Returns 0 when nothing is written; otherwise it returns the byte count that Log gave
        // back.
        if (!isLoggingEnabled()) {
            return 0;
        }
        switch (level) {
            case debug:
                if (error == null) {
                    return Log.d(tag, msg);
                }
                return Log.d(tag, msg, error);
            case info:
                // SANDBOX has already passed isLoggingEnabled, so info lines in SANDBOX appear
                // only when debug mode is on; every other enabled mode writes them.
                if (AppConfig.isDebugMode() || AppConfig.getRunMode() != RunMode.SANDBOX) {
                    if (error == null) {
                        return Log.i(tag, msg);
                    }
                    return Log.i(tag, msg, error);
                }
                break;
            case warn:
                if(error == null) {
                    return Log.w(tag, msg);
                }
                return Log.w(tag, msg, error);
            case error:
                if(error == null) {
                    return Log.e(tag, msg);
                }
                return Log.e(tag, msg, error);
        }
        // verbose has no case and ends here, as does an info line suppressed above, so both return
        // 0.
        return 0;
    }

    /**
     * 呼び出し元のクラス.関数名を出力する。
     * @return 呼び出し元のクラス.関数名
     */
    public static String getCallerTag() {
        // Index 5 steps past the frames of the stack-trace call itself and of getCallerLocation,
        // getCallerTag and log, so the tag names the frame beyond log.
        return getCallerLocation(5);
    }

    /**
     * 呼び出し箇所を出力する。
     * @param stackCount スタックの深さ
     * @return 呼び出し箇所の文字。クラス名.関数名が出力される
     */
    public static String getCallerLocation(int stackCount) {
        if (!isLoggingEnabled()) {
            return "";
        }
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        StackTraceElement trace = null;
        if (traces.length == 0) {
            trace = null;
        } else if (traces.length <= stackCount) {
            trace = traces[traces.length - 1];
        } else {
            trace = traces[stackCount];
        }
        if (trace == null) {
            return "";
        }
        // Keeps only the simple class name: class jp.example.Foo with method bar gives "Foo.bar".
        // A name without dots stays whole, because lastIndexOf returns -1 and the substring starts
        // at 0.
        return trace.getClassName().substring(trace.getClassName().lastIndexOf(".") +1) + "." + trace.getMethodName();
    }

    public static void logException(final Throwable e) {
        logStackTrace(e);
    }

    protected static void logStackTrace(final Throwable e) {
        if (!isLoggingEnabled()) {
            return;
        }
        StackTraceElement[] stackTrace = e.getStackTrace();
        // Each line goes through log, so every line of the trace carries its own timestamp and
        // caller tag.
        log(e.getClass().getName() + ": " + e.getMessage());
        for (StackTraceElement traceElement : stackTrace) {
            String className = traceElement.getClassName();
            String methodName = traceElement.getMethodName();
            String fileName = traceElement.getFileName();
            int lineNumber = traceElement.getLineNumber();

            StringBuilder sb = new StringBuilder();
            sb.append("   at ");
            sb.append(className);
            if (!TextUtils.isEmpty(methodName)) {
                sb.append(".");
                sb.append(methodName);
            }
            sb.append("(");
            // A frame without a file name prints as "(unknown source)", and the line number
            // appears only next to a file name, as in "   at Foo.bar(Foo.java:42)".
            if (!TextUtils.isEmpty(fileName)) {
                sb.append(fileName);
                sb.append(":");
                sb.append(lineNumber);
            } else {
                sb.append("unknown source");
            }
            sb.append(")");
            log(sb.toString());
        }
    }
}
