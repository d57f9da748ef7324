package tw.com.bralavia.blers232.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "PIIM";

    public static void v(String content) {
        log(Log.VERBOSE, content);
    }

    /**
     * 將訊息內容顯示至logcat
     *
     * @param content 欲顯示之訊息內容
     */
    public static void d(String content) {
        log(Log.DEBUG, content);
    }

    /**
     * 將訊息內容顯示至logcat
     *
     * @param content 欲顯示之訊息內容
     */
    public static void i(String content) {
        log(Log.INFO, content);
    }

    public static void e(String content) {
        log(Log.ERROR, content);
    }

    public static void e(Exception e) {
        log(Log.ERROR, Log.getStackTraceString(e));
    }

    public static void e(Exception e, String content) {
        e(content);
        e(e);
    }

    /**
     * The exception is created only to read the call stack. Frames 0 and 1 are this method and the
     * public method that called it, so the scan starts at 2 and passes over this class's frames.
     */
    private static void log(int logLevel, String content) {
        String className = "";
        StackTraceElement[] t = new Exception("").getStackTrace();
        // Use the first caller inside the app's packages as the log tag
        for (int i = 2; i < t.length; i++) {
            StackTraceElement ste = t[i];
            if (ste.getClassName().contains("tw.com.bralavia.") && !ste.getClassName().equals(LogUtil.class.getName())) {
                className = ste.getClassName().substring(ste.getClassName()
                        .lastIndexOf(".")) + "(" + ste.getLineNumber() + ")";
                break;
            }
        }
        // Prefixing "" turns a null content into the text "null".
        Log.println(logLevel, className, "" + content);
    }
}
