package app.ralsavo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dorvetia.nnn.TunnelService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * sing-box 进程管理器
 * 负责 sing-box 二进制程序的完整生命周期管理（启动、停止、状态检查）
 *
 * 架构说明：
 * - sing-box：独立进程，在本机 127.0.0.1:2080 提供代理入口。
 * - tun2socks：进程内 JNI，读取 VPN fd，把流量通过 SOCKS5 转发到 sing-box 的本机入口。
 */
public final class RalsaVoManager {
    /**
     * The single instance; static helpers such as waitForExit call back into it.
     */
    public static final RalsaVoManager INSTANCE = new RalsaVoManager();
    
    // sing-box 进程
    public static Process process = null;
    // 当前正在使用的运行时配置文件
    public static File configFile = null;
    // tun2socks 运行时配置文件
    public static File tun2socksConfigFile = null;
    // 是否已启动
    public static volatile boolean running = false;
    // 匹配配置中的 ASSETS://xxx 资源引用
    public static final Regex ASSETS_PATTERN = new Regex("ASSETS://([^\"]+)");

    // 日志缓冲区（超过约 16KB 时丢弃前一半，用于排查启动失败原因）
    public static final StringBuilder logBuffer = new StringBuilder();
    // 保护 tun2socks JNI 调用（启动/停止取写锁，读取统计取读锁）
    public static final ReentrantReadWriteLock tunnelLock = new ReentrantReadWriteLock();

    /**
     * Returns the shared builder itself, so every caller that mutates or reads it must synchronize
     * on this object, as LogLineConsumer, getLogText and stopService do.
     */
    public static final StringBuilder getLogBuffer() {
        return logBuffer;
    }

    /**
     * 读取进程输出，逐行写入日志缓冲区
     */
    public static final void readStream(Process process, String tag) {
        try {
            Reader reader = new InputStreamReader(process.getInputStream(), Charsets.UTF_8);
            // forEachLine blocks until the stream ends, which happens when the process closes its
            // output. Because startProcess merges stderr into stdout, this one reader captures
            // both streams.
            TextStreamsKt.forEachLine(new BufferedReader(reader, 8192), new LogLineConsumer(tag));
        }
        catch (Exception e) {
            // Read errors end the loop and are only logged; nothing is reported back to
            // startService.
            Log.e("RalsaVoManager", "Error reading " + tag + " output", e);
        }
    }

    /**
     * 在后台线程中持续读取进程输出
     */
    public final void logOutput(Process process, String tag) {
        // Starts one unpooled thread per process, which ends when readStream returns.
        new Thread(() -> readStream(process, tag)).start();
    }

    /**
     * 返回当前日志缓冲区的内容
     */
    public final String getLogText() {
        StringBuilder builder = logBuffer;
        synchronized (builder) {
            // Copying under the lock gives a snapshot that never shows a trim or clear halfway
            // done.
            return builder.toString();
        }
    }

    /**
     * 等待进程退出直到截止时间，然后强制结束进程
     */
    public static final void waitForExit(Process process, long deadline) {
        // The deadline is in elapsedRealtime milliseconds, and the process is polled every 50 ms
        // until it exits or the deadline passes.
        while (process.isAlive() && SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(50L);
                continue;
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so the forced kill happens at
                // once.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached on every path out of the loop, whether by exit, deadline or interrupt, so the
        // 200 ms sleep in forceKill always follows.
        INSTANCE.forceKill(process);
    }

    /**
     * 关闭进程；在主线程上只短暂等待，其余等待转入后台线程
     */
    public final void stopProcess(Process process) {
        // A null argument is expected: stopService passes the static process field, which stays
        // null when nothing has been launched.
        if (process == null) {
            return;
        }

        try {
            // A normal termination request comes first; the forcible kill below is used only if
            // the process outlives the wait.
            process.destroy();
        }
        catch (Exception e) {
            Log.w("RalsaVoManager", "destroy process failed: " + e.getMessage());
        }

        // This is true only when the caller runs on the UI looper's thread.
        boolean isMainThread = Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
        long deadline = 3000L + SystemClock.elapsedRealtime();
        // The main thread waits at most 250 ms here, and any remaining time up to the shared 3000
        // ms deadline is spent on a background thread. Other threads set quickDeadline equal to
        // deadline, so they block for up to the full 3 s.
        long quickDeadline = isMainThread ? SystemClock.elapsedRealtime() + 250L : deadline;

        while (process.isAlive() && SystemClock.elapsedRealtime() < quickDeadline) {
            try {
                Thread.sleep(50L);
                continue;
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // If the process is still alive, the main thread hands off to waitForExit with the
        // original deadline so the UI isn't held. Any other thread kills it immediately.
        if (process.isAlive()) {
            if (isMainThread) {
                new Thread(() -> waitForExit(process, deadline)).start();
            } else {
                forceKill(process);
            }
        }
    }

    /**
     * 查找 sing-box 二进制；若 assets 内存在二进制则自动释放到可执行目录
     */
    public final File findRalsaVoBinary(Context context) {
        File filesDir;
        if (context != null) {
            try {
                // The first choice is the binary shipped as a native library, which the package
                // installer places in nativeLibraryDir.
                File nativeBin = new File(context.getApplicationInfo().nativeLibraryDir, "libsingbox.so");
                if (nativeBin.exists() && nativeBin.canExecute()) {
                    Log.i("RalsaVoManager", "sing-box binary found in nativeLibraryDir: " + nativeBin.getAbsolutePath());
                    return nativeBin;
                }
                // The file is returned even when canExecute reports false; no fallback location is
                // tried in that case.
                if (nativeBin.exists()) {
                    Log.i("RalsaVoManager", "sing-box binary exists in nativeLibraryDir (canExecute=false), using anyway");
                    return nativeBin;
                }
            } catch (Exception e) {
                Log.w("RalsaVoManager", "Failed to check nativeLibraryDir: " + e.getMessage());
            }
        }

        // Fallback candidates, checked in this order. The middle entry uses filesDir, or
        // /data/local/tmp when no context is available.
        List<File> paths = CollectionsKt.listOf(
            new File[]{
                new File("/data/local/bin/sing-box"),
                new File((filesDir = context != null ? context.getFilesDir() : null) == null ? new File("/data/local/tmp") : filesDir, "sing-box"),
                new File("/data/local/tmp/sing-box")
            }
        );

        // The first pass accepts only a file that already exists and is executable; nothing is
        // written.
        for (File path2 : paths) {
            if (!path2.exists() || !path2.canExecute()) continue;
            Log.i("RalsaVoManager", "sing-box binary already exists at " + path2.getAbsolutePath());
            return path2;
        }

        // The second pass tries to extract into each candidate in turn, and the first executable
        // result wins. With a null context, extractBinary returns null every time, so the loop
        // falls through to the exception.
        for (File path2 : paths) {
            try {
                File parent = path2.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                File extracted = this.extractBinary(context, path2);
                if (extracted != null && extracted.canExecute()) {
                    Log.i("RalsaVoManager", "sing-box binary ready at " + extracted.getAbsolutePath());
                    return extracted;
                }
            }
            catch (Exception e) {
                Log.w("RalsaVoManager", "Failed to prepare binary at " + path2.getAbsolutePath() + ": " + e.getMessage());
            }
        }

        throw new IllegalStateException("无法定位 sing-box 二进制（nativeLibraryDir 缺少 libsingbox.so，且回退目录均不可执行）");
    }

    /**
     * 释放 assets 目录中的 sing-box 二进制
     */
    public final File extractBinary(Context context, File targetFile) {
        if (context == null) {
            return null;
        }

        // The primary ABI is the first entry of SUPPORTED_ABIS. The older CPU_ABI is used only
        // when that array is empty.
        String arch = ArraysKt.firstOrNull(Build.SUPPORTED_ABIS);
        String cpuAbi = arch == null ? Build.CPU_ABI : arch;
        boolean isArm64 = StringsKt.contains(cpuAbi, "arm64", false);
        
        // Both asset names are always tried, and only their order depends on the ABI. An arm64
        // device prefers the arm64 build, and any other device tries the generic one first.
        List<String> assetPaths = isArm64
            ? CollectionsKt.listOf(
                new String[]{"ralsavo/sing-box-arm64", "ralsavo/sing-box"}
            )
            : CollectionsKt.listOf(
                new String[]{"ralsavo/sing-box", "ralsavo/sing-box-arm64"}
            );

        for (String assetPath : assetPaths) {
            try {
                Log.i("RalsaVoManager", "Trying to extract binary from assets: " + assetPath);
                InputStream input = context.getAssets().open(assetPath);
                
                // The copy goes to a ".tmp" sibling and is renamed afterwards, so the target name
                // appears only after a full copy.
                File tmpFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
                // closeFinally closes each stream. If the copy failed, the copy error is rethrown
                // and any close error is attached to it as suppressed.
                Throwable inputFailure = null;
                try {
                    FileOutputStream output = new FileOutputStream(tmpFile);
                    Throwable outputFailure = null;
                    try {
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable copyError) {
                        outputFailure = copyError;
                        throw copyError;
                    } finally {
                        CloseableKt.closeFinally(output, outputFailure);
                    }
                } catch (Throwable writeError) {
                    inputFailure = writeError;
                    throw writeError;
                } finally {
                    CloseableKt.closeFinally(input, inputFailure);
                }

                // The Java permission setters come first, then a chmod 755 shell call as a second
                // attempt. A chmod failure is only logged.
                tmpFile.setExecutable(true);
                tmpFile.setReadable(true, false);
                tmpFile.setWritable(true, true);
                try {
                    Process chmod = Runtime.getRuntime().exec("chmod 755 " + tmpFile.getAbsolutePath());
                    chmod.waitFor();
                } catch (Exception e) {
                    Log.w("RalsaVoManager", "Failed to chmod binary: " + e.getMessage());
                }

                if (tmpFile.exists()) {
                    // The rename result is not checked; the canExecute test below decides whether
                    // this asset succeeded.
                    tmpFile.renameTo(targetFile);
                }
                Log.i("RalsaVoManager", "Extracted binary from " + assetPath + ", size: " + targetFile.length() + " bytes");
                // A target that is not executable falls through to the next asset name.
                if (targetFile.canExecute()) {
                    Log.i("RalsaVoManager", "Successfully extracted binary from assets: " + assetPath);
                    return targetFile;
                }
            } catch (Exception e) {
                Log.w("RalsaVoManager", "Failed to extract from " + assetPath + ": " + e.getMessage());
                // After any failure the target file is removed before the next asset name is
                // tried.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }
        }

        // Null means no asset could be copied and made executable, or no context was given.
        return null;
    }

    /**
     * 启动 sing-box，并由 VPN fd 驱动 tun2socks 转发到 sing-box 的本机 SOCKS5 入口。
     */
    public final synchronized boolean startService(String configJson, int tunFd, Context context) throws IOException, InterruptedException {
        // Stopping first means a second call replaces the running pair. Both methods synchronize
        // on the instance, so a start and a stop never overlap.
        stopService();
        try {
            String launchConfigJson;

            Context appContext = context != null ? context.getApplicationContext() : null;

            if (appContext != null) {
                File[] cleanupFiles;
                File filesDir = appContext.getFilesDir();
                // Deletes ralsavo_config* files left by earlier runs. Each run creates a new
                // randomly named file, so without this sweep they would accumulate.
                if (filesDir != null && (cleanupFiles = filesDir.listFiles(RalsaVoManager::isConfigFile)) != null) {
                    for (File it : cleanupFiles) {
                        it.delete();
                    }
                }
            }

            // Throws when no binary is found; the catch below then stops everything and rethrows.
            File singBoxBinary = this.findRalsaVoBinary(appContext);

            // VpnFdHolder is polled only when the given fd is not positive. For example, tunFd 0
            // waits up to 3000 ms, and a holder value of 42 becomes the fd; a timeout leaves tunFd
            // at 0 and throws.
            Integer waitedFd = tunFd > 0 ? null : this.waitForTunFd(3000);
            tunFd = waitedFd == null ? tunFd : waitedFd.intValue();
            if (waitedFd == null && tunFd <= 0) {
                throw new IllegalStateException("获取 tun fd 超时");
            }
            Log.i("RalsaVoManager", "Using tun fd: " + tunFd);

            File baseDir = appContext != null ? appContext.getFilesDir() : null;
            // Without a context, all runtime files go to /data/local/tmp/.
            File appDir = baseDir == null ? new File("/data/local/tmp/") : baseDir;

            if (StringsKt.contains(configJson, "ASSETS://", false)) {
                File rulesDir = new File(appDir, "rules");
                rulesDir.mkdirs();
                File geoipSrs = new File(rulesDir, "geoip-cn.srs");
                // An existing non-empty rule file is reused, and extraction happens only when the
                // file is missing or empty.
                boolean geoipExists = geoipSrs.exists() && geoipSrs.length() > 0;
                if (!geoipExists) {
                    File tmp = new File(rulesDir, "geoip-cn.srs.tmp");
                    try {
                        AssetManager assets = appContext == null ? null : appContext.getAssets();
                        InputStream input = assets == null ? null : assets.open("rules/geoip-cn.srs");
                        if (input != null) {
                            Throwable inputFailure = null;
                            try {
                                FileOutputStream output = new FileOutputStream(tmp);
                                Throwable outputFailure = null;
                                try {
                                    ByteStreamsKt.copyTo(input, output, 8192);
                                } catch (Throwable copyError) {
                                    outputFailure = copyError;
                                    throw copyError;
                                } finally {
                                    CloseableKt.closeFinally(output, outputFailure);
                                }
                            } catch (Throwable writeError) {
                                inputFailure = writeError;
                                throw writeError;
                            } finally {
                                CloseableKt.closeFinally(input, inputFailure);
                            }
                        }
                        // The extracted file counts only if the copy produced bytes and the rename
                        // succeeded. With no AssetManager no temporary file is written, its length
                        // is 0, and the result is false.
                        geoipExists = tmp.length() > 0 && tmp.renameTo(geoipSrs);
                        if (!geoipExists) {
                            tmp.delete();
                        }
                    } catch (Exception e) {
                        Log.w("RalsaVoManager", "extract geoip-cn.srs failed: " + e.getMessage());
                        tmp.delete();
                    }
                }
                if (geoipExists) {
                    String rulesPrefix = geoipSrs.getParentFile().getAbsolutePath() + "/";
                    String afterFirst = StringsKt.replace(configJson, "ASSETS://rules/", rulesPrefix, false);
                    launchConfigJson = StringsKt.replace(afterFirst, "ASSETS://", rulesPrefix, false);
                    boolean allFilesExist = true;
                    // 检查原配置中引用的每个资源文件在本地是否都已存在
                    Iterator<MatchResult> matches = ASSETS_PATTERN.findAll(configJson, 0).iterator();
                    while (matches.hasNext()) {
                        MatchResult match = matches.next();
                        // Uses the same mapping as the rewrite. The captured path runs up to the
                        // next double quote, and a leading "rules/" is dropped, so both reference
                        // forms resolve to the rules directory.
                        File resolved = new File(rulesPrefix, StringsKt.removePrefix(match.getGroupValues().get(1), "rules/"));
                        if (resolved.exists()) continue;
                        allFilesExist = false;
                        break;
                    }
                    if (allFilesExist) {
                        Log.i("RalsaVoManager", "China rule-set ready: " + geoipSrs.getAbsolutePath());
                    } else {
                        Log.w("RalsaVoManager", "China rule-set file missing after rewrite, falling back to full-proxy config");
                        // Stripping starts from the original text, not the rewritten one.
                        launchConfigJson = this.stripChinaRuleSet(configJson);
                    }
                } else {
                    Log.w("RalsaVoManager", "China rule-set unavailable, falling back to full-proxy config");
                    launchConfigJson = this.stripChinaRuleSet(configJson);
                }
            } else {
                launchConfigJson = configJson;
            }

            // Each run gets a unique name with the "ralsavo_config" prefix that isConfigFile
            // matches for cleanup.
            File launchConfigFile = File.createTempFile("ralsavo_config", ".json", appDir);
            FilesKt.writeText(launchConfigFile, launchConfigJson, Charsets.UTF_8);
            configFile = launchConfigFile;
            Log.i("RalsaVoManager", "Config written to: " + launchConfigFile.getAbsolutePath() + " (" + configJson.length() + " bytes)");

            // This is checked after the config file is written, so a missing binary still leaves
            // configFile set; stopService in the catch deletes it.
            if (!singBoxBinary.exists()) {
                throw new IllegalStateException("sing-box binary not found: " + singBoxBinary.getAbsolutePath());
            }

            singBoxBinary.setExecutable(true);
            String[] command = new String[]{singBoxBinary.getAbsolutePath(), "run", "-c", launchConfigFile.getAbsolutePath()};
            Log.i("RalsaVoManager", "Starting sing-box with command: " + ArraysKt.joinToString(command, " ", "", "", -1, "...", null));
            // A mask of 2 makes the environment an empty map, so the child only inherits the app's
            // environment, and stderr is merged into stdout.
            Process sbProcess = startProcess$default(this, command, null, 2, null);
            // Assigned at once, so that stopService in the catch block stops it on any failure below.
            process = sbProcess;
            this.logOutput(sbProcess, "sing-box");
            // This is a fixed one-second grace period. A process that exits within it is reported
            // with its exit code and the buffered output.
            Thread.sleep(1000L);

            if (!sbProcess.isAlive()) {
                int exitCode = sbProcess.exitValue();
                String logs = this.getLogText();
                // The logs must go into the message here, because stopService in the catch clears
                // logBuffer.
                throw new RuntimeException("sing-box 启动失败，退出码: " + exitCode + "\n" + logs);
            }

            // 生成 tun2socks 读取的 YAML 配置（TUN fd → SOCKS5 127.0.0.1:2080）
            File tun2socksConfig = new File(appDir, "tun2socks.yml");
            // The port must match the proxy's local inbound in the config and the waitForPort
            // check below, both 2080.
            String tunPort = "2080";
            String tunConfig = "socks5:\n" +
                "  address: 127.0.0.1\n" +
                "  port: " + tunPort + "\n" +
                "  udp: 'udp'\n" +
                "misc:\n" +
                "  log-file: stderr\n" +
                "  log-level: warn";
            FilesKt.writeText(tun2socksConfig, tunConfig, Charsets.UTF_8);
            tun2socksConfigFile = tun2socksConfig;

            // 启动 tun2socks（进程内 JNI）
            Log.i("RalsaVoManager", "Starting tun2socks (in-process JNI) with fd=" + tunFd);
            TunnelService tunnel = TunnelService.INSTANCE;
            String configPath = tun2socksConfig.getAbsolutePath();
            // The tunnel is given the raw fd number and the path of the YAML file written just
            // above.
            boolean started = tunnel.TProxyStartService(configPath, tunFd);
            if (!started) {
                // sbProcess is destroyed here at once; stopService in the catch block then waits
                // for it to exit.
                sbProcess.destroy();
                throw new RuntimeException("tun2socks 启动失败（TProxyStartService 返回 false）");
            }

            // A second one-second grace period lets a tunnel that fails right after starting show
            // up in TProxyIsRunning.
            Thread.sleep(1000L);
            if (!tunnel.TProxyIsRunning()) {
                sbProcess.destroy();
                tunnel.TProxyStopService();
                throw new RuntimeException("tun2socks 启动后即退出，请检查日志");
            }

            boolean portReady = this.waitForPort(5000, "127.0.0.1", 2080);
            if (!portReady) {
                Log.w("RalsaVoManager", "sing-box mixed proxy not reachable at 127.0.0.1:" + 2080);
            }

            // This is set only after both parts are up, and it gates getTunnelStats.
            running = true;
            Log.i("RalsaVoManager", "sing-box + tun2socks started successfully");
            return true;
        } catch (Throwable throwable) {
            // Every failure, including Errors, first tears down whatever was started. Exceptions
            // are then rethrown unchanged, and other throwables are wrapped in RuntimeException.
            Log.e("RalsaVoManager", "Failed to start sing-box", throwable);
            this.stopService();
            if (throwable instanceof Exception) {
                throw throwable;
            }
            throw new RuntimeException(throwable);
        }
    }

    public final Process startProcess(String[] command, Map<String, String> environment) throws IOException {
        // Works on a copy of the command array. Because redirectErrorStream is set, readStream
        // sees stdout and stderr on one stream.
        ProcessBuilder builder = new ProcessBuilder(Arrays.copyOf(command, command.length));
        builder.redirectErrorStream(true);
        if (!environment.isEmpty()) {
            // The entries are added to the inherited environment rather than replacing it.
            builder.environment().putAll(environment);
        }

        Process process = builder.start();
        return process;
    }

    public static Process startProcess$default(RalsaVoManager manager, String[] command, Map environment, int mask, Object marker) throws IOException {
        // When bit 2 of the mask is set, environment is replaced by an empty map, so callers may
        // pass null for it.
        if ((mask & 2) != 0) {
            environment = MapsKt.emptyMap();
        }
        return manager.startProcess(command, environment);
    }

    /**
     * 停止 tun2socks 与 sing-box 进程，并清理运行时配置文件和日志缓冲区。
     */
    public final synchronized void stopService() {
        try {
            // Taking the write lock waits for any getTunnelStats call holding the read lock, so
            // the tunnel is never stopped in the middle of a stats read.
            ReentrantReadWriteLock.WriteLock writeLock = tunnelLock.writeLock();
            writeLock.lock();
            try {
                // This is called even when the tunnel was never started, and a failure is only
                // logged.
                TunnelService.INSTANCE.TProxyStopService();
            } catch (Throwable e) {
                Log.w("RalsaVoManager", "TProxyStopService failed: " + e.getMessage());
            } finally {
                writeLock.unlock();
            }
            // On the main thread this can return while the process is still exiting; a background
            // thread finishes the kill.
            this.stopProcess(process);
            process = null;
            running = false;
            if (configFile != null) {
                try {
                    configFile.delete();
                } catch (Exception e) {
                    Log.w("RalsaVoManager", "delete config file failed: " + e.getMessage());
                }
            }
            configFile = null;
            if (tun2socksConfigFile != null) {
                try {
                    tun2socksConfigFile.delete();
                } catch (Exception e) {
                    Log.w("RalsaVoManager", "delete tun2socks config failed: " + e.getMessage());
                }
            }
            tun2socksConfigFile = null;
            StringBuilder sb = logBuffer;
            synchronized (sb) {
                // Clearing the buffer means the next start's failure message shows only that run's
                // output.
                sb.setLength(0);
            }
            Log.i("RalsaVoManager", "sing-box + tun2socks stopped");
        } catch (Throwable e) {
            Log.e("RalsaVoManager", "Error stopping sing-box", e);
        }
    }

    /**
     * 强制结束进程并短暂等待
     */
    public final void forceKill(Process process) {
        try {
            process.destroyForcibly();
        }
        catch (Exception e) {
            Log.w("RalsaVoManager", "destroyForcibly failed: " + e.getMessage());
        }
        // Blocks the calling thread for 200 ms, whatever thread that is, to give the killed
        // process time to go.
        SystemClock.sleep(200L);
    }

    /**
     * 移除配置中的 rule-set 及引用它的规则，回退为全局代理版本，避免启动即失败。
     */
    public final String stripChinaRuleSet(String configJson) {
        String string;
        try {
            JSONObject root = new JSONObject(configJson);
            boolean modified = false;
            // Visits both the route object and the root; listOfNotNull drops route when it is
            // absent, so rule sets at either level are removed.
            for (JSONObject routeObj : CollectionsKt.listOfNotNull(new JSONObject[]{root.optJSONObject("route"), root})) {
                JSONArray rules;
                if (routeObj.has("rule_set")) {
                    routeObj.remove("rule_set");
                    modified = true;
                }
                if ((rules = routeObj.optJSONArray("rules")) == null) continue;
                JSONArray filtered = new JSONArray();
                int i = 0;
                int length = rules.length();
                while (i < length) {
                    JSONObject rule = rules.optJSONObject(i++);
                    // Entries that are not objects are dropped as well. For example,
                    // [{"rule_set":"geoip-cn","outbound":"direct"},{"outbound":"proxy"}] becomes
                    // [{"outbound":"proxy"}].
                    if (rule == null || rule.has("rule_set")) continue;
                    filtered.put(rule);
                }
                if (filtered.length() == rules.length()) continue;
                // When every rule is removed, the key is deleted rather than left as an empty
                // array.
                if (filtered.length() == 0) {
                    routeObj.remove("rules");
                } else {
                    routeObj.put("rules", filtered);
                }
                modified = true;
            }
            // If nothing was removed, the input string is returned as it was; the same happens on
            // a parse error.
            string = modified ? root.toString() : configJson;
        }
        catch (Exception e) {
            Log.w("RalsaVoManager", "stripChinaRuleSet failed: " + e.getMessage());
            string = configJson;
        }
        return string;
    }

    /**
     * 校验配置格式（当前不做检查，始终返回 -1）
     */
    public final synchronized int validateConfig(String configJson) {
        return -1;
    }

    /**
     * 获取 tun2socks 统计信息；未运行或获取失败时返回 null。
     */
    public final long[] getTunnelStats() {
        // This first check skips the lock entirely while nothing runs; running is checked again
        // once the lock is held.
        if (!running) return null;
        ReentrantReadWriteLock.ReadLock readLock = tunnelLock.readLock();
        readLock.lock();
        try {
            if (running) {
                    return TunnelService.INSTANCE.TProxyGetStats();
            }
            return null;
        } catch (Throwable t) {
            Log.w("RalsaVoManager", "TProxyGetStats failed: " + t.getMessage());
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 在超时时间内轮询 VPN fd，超时返回 null
     */
    public final Integer waitForTunFd(int timeoutMs) throws InterruptedException {
        // Uses wall-clock time and polls every 50 ms, so a 3000 ms timeout gives about 60 checks.
        // The first non-null fd is returned.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMs) {
            Integer fd = VpnFdHolder.INSTANCE.getFd();
            if (fd != null) {
                return fd;
            }
            Thread.sleep(50L);
        }
        return null;
    }

    /**
     * 在超时时间内反复尝试连接指定端口，连接成功返回 true
     */
    public final boolean waitForPort(int timeoutMs, String host, int port) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Each attempt may block up to 500 ms in connect and is followed by a 200 ms pause. If
        // each connection is refused at once, 5000 ms allows about 25 attempts.
        while (System.currentTimeMillis() - start < timeoutMs) {
            try {
                Socket socket = new Socket();
                Throwable failure = null;
                try {
                    socket.connect(new InetSocketAddress(host, port), 500);
                    return true;
                } catch (Throwable throwable) {
                    failure = throwable;
                    throw throwable;
                } finally {
                    // The socket is also closed after a successful connect, because the finally
                    // block runs before the return completes.
                    CloseableKt.closeFinally(socket, failure);
                }
            } catch (Exception ignored) {
                Thread.sleep(200L);
            }
        }
        return false;
    }

    /**
     * Matches the files created by createTempFile("ralsavo_config", ...) in startService.
     */
    public static final boolean isConfigFile(File it) {
        String string = it.getName();
        // The match is a case-sensitive prefix test, so any file in filesDir whose name starts
        // with the prefix is deleted, whatever its extension.
        return StringsKt.startsWith(string, "ralsavo_config", false);
    }
}
