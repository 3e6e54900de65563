/*
 * Reads, appends and overwrites UTF-8 text through a FileChannel or a Path. IOException becomes
 * UncheckedIOException for channel calls and an IDE notification for path writes. The locked
 * variants take an exclusive channel lock before writing. When that lock overlaps one already held
 * in this JVM, they wait a second and call themselves again, keeping the retry count in a
 * per-thread value so the recursion can count attempts without an extra parameter. Each retry and
 * each give-up is reported to the console window.
 */
package com.fenbelor.aixcoder.util;

import com.intellij.notification.NotificationType;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class AixFileUtils {

    private AixFileUtils() {
        //utility class
    }

    /**
     * Reads from the channel's current position to end of file in chunks of at most 1024 bytes.
     * Chunks are joined before UTF-8 decoding, so a multi-byte character split across two reads
     * stays intact.
     */
    public static String read(FileChannel ch) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int bufferSize = 1024;
            // Small files get a buffer of their own size. For an empty file the buffer has zero
            // capacity, read returns 0 and the result is an empty string.
            if (bufferSize > ch.size()) {
                bufferSize = (int) ch.size();
            }
            ByteBuffer buff = ByteBuffer.allocate(bufferSize);
            //文件读取完成返回-1
            while (ch.read(buff) > 0) {
                out.write(buff.array(), 0, buff.position());
                buff.clear();
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件追加
     */
    public static int append(FileChannel channel, String s) {
        try {
            // Writing at position channel.size() places the bytes after the current end without
            // moving the channel position. Returns the number of bytes written.
            return channel.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)), channel.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 重置文件内容
     */
    public static int write(FileChannel channel, String s) {
        try {
            // truncate(0) drops any old tail longer than the new text and pulls the channel
            // position back to 0, so the write always starts at the beginning of the file.
            channel.truncate(0);
            return channel.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Per-thread retry count shared by appendWithLock and writeWithLock; it is cleared once the
     * lock is taken, when retries run out, or on IOException.
     */
    private static final ThreadLocal<Integer> retriedTimesLocal = new ThreadLocal<>();

    /**
     * 文件追加.with exclusive write lock
     */
    public static int appendWithLock(FileChannel channel, String s) {
        try {
            channel.lock();
            retriedTimesLocal.remove();
            return channel.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)), channel.size());
        } catch (OverlappingFileLockException e) {
            Integer retriedTimes = retriedTimesLocal.get();
            if (retriedTimes == null) {
                retriedTimes = 0;
            }
            // Up to three retries, each after a one-second wait; the count is cleared when the
            // call ends, so each call gets its own retries.
            if (retriedTimes < 3) {
                sleep1000();
                retriedTimesLocal.set(++retriedTimes);
                ConsoleWindow.info("第 " + retriedTimes + " 次重试续写");
                return appendWithLock(channel, s);
            } else {
                ConsoleWindow.error(e, "多次尝试后仍未获取文件锁");
                retriedTimesLocal.remove();
                // Returns 0 bytes written instead of throwing, after the first attempt plus three
                // retries have all failed, about three seconds in total.
                return 0;
            }
        } catch (IOException e) {
            retriedTimesLocal.remove();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 重置文件内容.with exclusive write lock
     */
    public static int writeWithLock(FileChannel channel, String s) {
        try {
            channel.lock();
            retriedTimesLocal.remove();
            channel.truncate(0);
            return channel.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
        } catch (OverlappingFileLockException e) {
            Integer retriedTimes = retriedTimesLocal.get();
            if (retriedTimes == null) {
                retriedTimes = 0;
            }
            // Same retry rule as appendWithLock: one attempt, then up to three more a second
            // apart.
            if (retriedTimes < 3) {
                sleep1000();
                retriedTimesLocal.set(++retriedTimes);
                ConsoleWindow.info("第 " + retriedTimes + " 次重试重写");
                return writeWithLock(channel, s);
            } else {
                ConsoleWindow.error(e, "多次尝试后仍未获取文件锁");
                retriedTimesLocal.remove();
                return 0;
            }
        } catch (IOException e) {
            retriedTimesLocal.remove();
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Path path, String content) {
        // If creating a missing parent fails, the user is notified and the write is still tried,
        // so a second notification follows if the write fails too.
        if (!Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                PluginConfig.notification(String.format("无法创建目录:" + e.getMessage()), NotificationType.ERROR);
            }
        }
        try {
            // CREATE together with TRUNCATE_EXISTING makes a new file or replaces all of the old
            // content.
            Files.write(path, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            PluginConfig.notification(String.format("无法修改文件:" + e.getMessage()), NotificationType.ERROR);
        }
    }

    private static void sleep1000() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
            // An interrupt during the wait is rethrown unchecked, which ends the retry recursion.
            throw new RuntimeException(ex);
        }
    }

    /**
     * True only when the file exists and this process may read, write and execute it; null gives
     * false.
     */
    public static boolean isFullyPermittedFile(File file) {
        return file != null && file.exists() && file.canWrite() && file.canRead() && file.canExecute();
    }
}
