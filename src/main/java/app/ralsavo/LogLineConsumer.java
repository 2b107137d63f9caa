/*
 * Tags each line of a child process's output, adds it to RalsaVoManager's shared log buffer and
 * echoes it to Logcat, serving as the per-line callback that readStream passes to forEachLine.
 */
package app.ralsavo;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * 逐行接收进程输出：写入日志缓冲区（超过 16384 字符时丢弃前一半）并输出到 Logcat
 */
public final class LogLineConsumer extends Lambda implements Function1 {
    public final String tag;

    public LogLineConsumer(String tag) {
        super(1);
        this.tag = tag;
    }

    public final void appendLine(String line) {
        String formatted = "[" + tag + "] " + line;
        StringBuilder stringBuilder = RalsaVoManager.getLogBuffer();
        synchronized (stringBuilder) {
            StringBuilder buffer = RalsaVoManager.getLogBuffer();
            buffer.append(formatted);
            buffer.append('\n');
            // The length is checked after each append. At 16400 characters the first 8200 are
            // deleted, and the cut can fall in the middle of an old line.
            if (RalsaVoManager.getLogBuffer().length() > 16384) {
                RalsaVoManager.getLogBuffer().delete(0, RalsaVoManager.getLogBuffer().length() / 2);
            }
        }
        Log.d("RalsaVoManager", formatted);
    }

    @Override
    public Object invoke(Object object) {
        String it = (String)object;
        this.appendLine(it);
        return Unit.INSTANCE;
    }
}
