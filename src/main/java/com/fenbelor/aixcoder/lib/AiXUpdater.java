/*
 * Downloads an update package over HTTP and unpacks it over a service folder. simplePatch tries
 * the patch URLs and then the full URLs in order. For each URL it downloads into a temp file, runs
 * the caller's hook, unpacks the file and reads the version file, and it deletes the temp file on
 * every outcome. unpack picks unzip or untar from the first two bytes, and every entry name passes
 * through resolve so nothing is written outside the folder. A CancellationToken shared by
 * simplePatch and download stops the work: cancel disconnects the open connection, and the checks
 * between steps throw CancellationException.
 */
package com.fenbelor.aixcoder.lib;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Updates the local service in place: downloads a patch package (or, when no patch URL works, the
 * full package), then unpacks it (zip or tar.gz) over the service folder.
 */
public class AiXUpdater {
    private static final int BUFFER = 64 * 1024;

    /**
     * Package-visible and non-final, so code in the same package can replace it. The default
     * follows redirects and gives up after 10 s connecting or 30 s waiting on a read.
     */
    static ConnectionFactory connectionFactory = url -> {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setInstanceFollowRedirects(true);
        return c;
    };

    private AiXUpdater() {
        //utility class
    }

    public interface ProgressListener {
        /**
         * total: size of the package being downloaded; done: bytes received since the last call;
         * speed: bytes per second so far.
         */
        void update(long total, int done, long speed);
    }

    /**
     * Cancels a running update: the download stops at its next read and simplePatch throws a
     * CancellationException carrying the reason.
     */
    public static class CancellationToken {
        /**
         * Copy-on-write, so cancel can loop over the handlers while download adds new ones.
         */
        private final List<ICancelHandler> handlers = new CopyOnWriteArrayList<>();
        /**
         * Null means not cancelled. Volatile, so a reason set by cancel on one thread is seen by
         * throwIfCancelled on another.
         */
        private volatile String reason;

        public CancellationToken() {
        }

        public void cancel(String reason) {
            // Only the first cancel counts: later calls keep the first reason and do not run the
            // handlers again.
            if (this.reason != null) {
                return;
            }
            // A null reason is stored as "cancelled", so the token still reads as cancelled.
            this.reason = reason == null ? "cancelled" : reason;
            for (ICancelHandler handler : handlers) {
                handler.onCancelled(this.reason);
            }
        }

        void onCancel(ICancelHandler handler) {
            handlers.add(handler);
            // A handler added after cancellation runs at once, so a download that starts late
            // still gets its connection closed.
            if (reason != null) {
                handler.onCancelled(reason);
            }
        }

        void throwIfCancelled() {
            if (reason != null) {
                throw new CancellationException(reason);
            }
        }
    }

    /**
     * Tries each patch URL, then each full URL, until one downloads and unpacks; beforeUnzip runs
     * right before unpacking (to stop the running service). Returns the service version found in
     * dir afterwards ("0.0.0" when it has none).
     *
     * @throws IOException when no URL gave a package that unpacked
     */
    public static String simplePatch(String dir, String[] patchUrls, String[] fullUrls, ProgressListener listener,
                                     Runnable beforeUnzip, CancellationToken token) throws IOException {
        // Without a caller token a private one is used, and nothing cancels it.
        CancellationToken cancel = token == null ? new CancellationToken() : token;
        // Absolute and normalized, so the startsWith check in resolve compares clean paths.
        Path target = Paths.get(dir).toAbsolutePath().normalize();
        Files.createDirectories(target);
        ErrorListener errors = e -> System.out.println("[aiXcoder update] " + e.getMessage());
        IOException last = null;
        // Every patch URL is tried before any full URL; a null array counts as empty.
        for (String[] urls : new String[][]{patchUrls, fullUrls}) {
            for (String url : urls == null ? new String[0] : urls) {
                cancel.throwIfCancelled();
                Path file = Files.createTempFile("aix-update", ".pkg");
                try {
                    download(url, file, listener, cancel);
                    // Checked again, so a cancel that arrives after the last read neither runs the
                    // hook nor touches the folder.
                    cancel.throwIfCancelled();
                    if (beforeUnzip != null) {
                        // Runs on each attempt that downloaded, so after a failed unpack it runs
                        // again for the next URL.
                        beforeUnzip.run();
                    }
                    unpack(file, target);
                    return readVersion(target);
                } catch (IOException e) {
                    // a cancel closes the connection, which surfaces here as a read error
                    cancel.throwIfCancelled();
                    // Only the latest failure is kept, with its URL prefixed, and it is the one
                    // thrown when every URL fails.
                    last = new IOException(url + ": " + e.getMessage(), e);
                    errors.onError(last);
                } finally {
                    Files.deleteIfExists(file);
                }
            }
        }
        // last is null here only when both arrays were null or empty.
        throw last != null ? last : new IOException("no download url");
    }

    private static void download(String url, Path file, ProgressListener listener, CancellationToken token) throws IOException {
        HttpURLConnection connection = connectionFactory.getConnection(url);
        // If the token is already cancelled, the handler disconnects at once.
        token.onCancel(reason -> connection.disconnect());
        try {
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status);
            }
            // -1 when the server sends no length. Progress then reports the bytes received as the
            // total, and the final size check is skipped.
            long length = connection.getContentLengthLong();
            long start = System.currentTimeMillis();
            SpeedListener speed = new SpeedListener() {
                @Override
                void update(long time, long totalBytes, long bytes) {
                    // Average speed since the start: 131072 bytes after 500 ms gives 262144 bytes
                    // per second. At 0 ms the byte count is used, which avoids dividing by zero.
                    testSpeed = time <= 0 ? totalBytes : totalBytes * 1000.0 / time;
                }
            };
            long received = 0;
            byte[] buffer = new byte[BUFFER];
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked on every chunk, so a cancel stops the copy at the next read even
                    // when the stream has not broken.
                    token.throwIfCancelled();
                    out.write(buffer, 0, n);
                    received += n;
                    speed.update(System.currentTimeMillis() - start, received, n);
                    if (listener != null) {
                        listener.update(length > 0 ? length : received, n, (long) speed.testSpeed);
                    }
                }
            }
            token.throwIfCancelled();
            // A body shorter than Content-Length fails this URL: 900 of 1000 bytes throws here.
            if (length > 0 && received != length) {
                throw new EOFException("got " + received + " of " + length + " bytes");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Zip or gzip'd tar, told apart by the file's first bytes.
     */
    static void unpack(Path file, Path target) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            // mark(2) lets the two magic bytes be read and pushed back, so the decoder sees the
            // stream from its start.
            in.mark(2);
            int b0 = in.read();
            int b1 = in.read();
            in.reset();
            // 'PK' starts a zip and 0x1f 0x8b a gzip stream. An empty or one-byte file reads -1
            // and reaches the error branch.
            if (b0 == 'P' && b1 == 'K') {
                unzip(in, target);
            } else if (b0 == 0x1f && b1 == 0x8b) {
                untar(new GZIPInputStream(in), target);
            } else {
                throw new IOException("not a zip or tar.gz package");
            }
        }
    }

    private static void unzip(InputStream in, Path target) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            Path path = resolve(target, entry.getName());
            if (entry.isDirectory()) {
                Files.createDirectories(path);
            } else {
                Files.createDirectories(path.getParent());
                // Copies only the current entry, because the zip stream ends at each entry's
                // boundary; existing files are replaced.
                Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void untar(InputStream in, Path target) throws IOException {
        // A tar is a run of 512-byte headers, each followed by its data padded to a multiple of
        // 512.
        byte[] header = new byte[512];
        String longName = null;
        while (readFully(in, header)) {
            String name = text(header, 0, 100);
            // An all-zero header, as in the end-of-archive blocks, has an empty name and ends the
            // loop.
            if (name.isEmpty()) {
                break;
            }
            String prefix = text(header, 345, 155);
            // A name from a preceding 'L' or 'x' entry replaces this header's name and is used
            // only once.
            if (longName != null) {
                name = longName;
                longName = null;
            } else if (!prefix.isEmpty() && "ustar".equals(text(header, 257, 5))) {
                name = prefix + "/" + name;
            }
            // The size is octal text: "00000001750" gives 1000 bytes.
            long size = octal(header, 124, 12);
            char type = (char) header[156];
            if (type == 'L' || type == 'x') {
                String data = new String(readBytes(in, size), StandardCharsets.UTF_8);
                if (type == 'L') {
                    longName = data.replace("\0", "");
                } else {
                    // Pax records have the form "<length> path=<name>". The text after " path="
                    // names the next entry, and the last such record wins.
                    for (String record : data.split("\n")) {
                        int eq = record.indexOf(" path=");
                        if (eq >= 0) {
                            longName = record.substring(eq + 6);
                        }
                    }
                }
                // readBytes already consumed size bytes, so only the padding is left.
                skip(in, padding(size));
                continue;
            }
            Path path = resolve(target, name);
            // '5' is a directory, '0' or NUL a regular file and '2' a symlink; any other type is
            // skipped along with its data.
            if (type == '5') {
                Files.createDirectories(path);
            } else if (type == '0' || type == '\0') {
                Files.createDirectories(path.getParent());
                try (OutputStream out = Files.newOutputStream(path)) {
                    copy(in, out, size);
                }
                // Any execute bit in the octal mode field at offset 100 makes the file executable
                // for all users.
                if ((octal(header, 100, 8) & 0111) != 0) {
                    path.toFile().setExecutable(true, false);
                }
                // copy already consumed the data, so only the padding remains; continue bypasses
                // the general skip below.
                skip(in, padding(size));
                continue;
            } else if (type == '2') {
                Files.createDirectories(path.getParent());
                Path link = Paths.get(text(header, 157, 100));
                // The link target, resolved from the link's real folder, must stay inside the real
                // target folder. An absolute target resolves to itself, so it must also lie
                // inside.
                if (!path.getParent().toRealPath().resolve(link).normalize().startsWith(target.toRealPath())) {
                    throw new IOException("link outside the target folder: " + name);
                }
                Files.deleteIfExists(path);
                try {
                    Files.createSymbolicLink(path, link);
                } catch (UnsupportedOperationException | IOException ignored) {
                }
            }
            // Skips the data and its padding: size 1000 skips 1000 + 24 = 1024 bytes.
            skip(in, size + padding(size));
        }
    }

    /**
     * Entries may not leave the target folder ("../x" or absolute names).
     */
    private static Path resolve(Path target, String name) throws IOException {
        // Backslashes become slashes, so Windows-style names are checked too. normalize folds
        // "..", so "a/../../x" lands above target and is refused.
        Path path = target.resolve(name.replace('\\', '/')).normalize();
        if (!path.startsWith(target)) {
            throw new IOException("entry outside the target folder: " + name);
        }
        return path;
    }

    private static String readVersion(Path dir) {
        // Tries "version" first, then ".version". Empty or unreadable files are passed over.
        for (String name : new String[]{"version", ".version"}) {
            Path p = dir.resolve(name);
            try {
                if (Files.isRegularFile(p)) {
                    String v = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
                    if (!v.isEmpty()) {
                        return v;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return "0.0.0";
    }

    /**
     * Takes bytes up to the first NUL or len bytes, then trims them, so both NUL-padded and
     * space-padded tar fields compare cleanly.
     */
    private static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8).trim();
    }

    private static long octal(byte[] b, int off, int len) {
        String s = text(b, off, len);
        return s.isEmpty() ? 0 : Long.parseLong(s, 8);
    }

    private static long padding(long size) {
        // Bytes up to the next 512 boundary: 1000 gives 24, and both 512 and 0 give 0.
        return (512 - size % 512) % 512;
    }

    /**
     * Loops because read may return fewer bytes than asked for. Returns false when the stream ends
     * before b is full.
     */
    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int read = 0;
        while (read < b.length) {
            int n = in.read(b, read, b.length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private static byte[] readBytes(InputStream in, long size) throws IOException {
        byte[] b = new byte[(int) size];
        if (!readFully(in, b)) {
            throw new EOFException();
        }
        return b;
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[BUFFER];
        while (size > 0) {
            // Never reads past this entry's size, so the next header stays in the stream.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            size -= n;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end of the stream. A single read then tells the end of
            // the stream from a stall, and it also advances one byte.
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }
}
