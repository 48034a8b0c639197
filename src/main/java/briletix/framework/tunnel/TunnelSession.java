/*
 * Starts a TCP tunnel to a local port by running a downloaded tunnel executable as a child
 * process, and reports the public address through a future. The executable is fetched and unzipped
 * once per JVM into a temporary directory, guarded by a lock and a volatile path. A background
 * thread reads the process's JSON log lines from stdout and completes the address future when the
 * tunnel reports it has started. Closing the session kills the process, which ends the reader
 * thread's input.
 */
package briletix.framework.tunnel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class TunnelSession implements Closeable {
    private static final Logger logger = Logger.getLogger(TunnelSession.class.getName());
    private static final Object downloadLock = new Object();

    /**
     * Written only after extraction and permission setup finish, so any thread that sees a
     * non-null value gets a runnable binary.
     */
    private static volatile Path ngrokBinPath;
    private Process process;
    private final CompletableFuture<String> addressCompletion = new CompletableFuture<>();

    public TunnelSession(String authToken, int port) throws IOException {
        // Logging as JSON to stdout is what lets consumeStdout parse each line; the port is the
        // local one being exposed.
        process = new ProcessBuilder(getNgrokBinPath().toString(), "tcp", "--authtoken", authToken,
                "--log", "stdout", "--log-format", "json", String.valueOf(port)).start();
        // Stdout is drained on its own thread so the constructor returns at once and the process
        // never blocks on a full output pipe.
        new Thread(this::consumeStdout).start();
    }

    /**
     * Downloads the ngrok binary to a temporary directory if needed.
     *
     * @return the path to the binary that can be executed
     */
    private static Path getNgrokBinPath() throws IOException {
        // The unlocked check is the fast path; the second check inside the lock stops two threads
        // that both saw null from downloading twice.
        if (ngrokBinPath != null) {
            return ngrokBinPath;
        }
        synchronized (downloadLock) {
            if (ngrokBinPath != null) {
                return ngrokBinPath;
            }

            // The base URL can be overridden with the tunnel.ngrok.downloads system property; each
            // OS picks its own archive and executable name.
            String downloads = System.getProperty("tunnel.ngrok.downloads", "https://downloads.example/ngrok");
            URL ngrokDownloadUrl;
            String ngrokBin;
            if (SystemUtils.IS_OS_LINUX) {
                ngrokDownloadUrl = new URL(downloads + "/ngrok-stable-linux-amd64.zip");
                ngrokBin = "ngrok";
            } else if (SystemUtils.IS_OS_MAC) {
                ngrokDownloadUrl = new URL(downloads + "/ngrok-stable-darwin-amd64.zip");
                ngrokBin = "ngrok";
            } else if (SystemUtils.IS_OS_WINDOWS) {
                ngrokDownloadUrl = new URL(downloads + "/ngrok-stable-windows-amd64.zip");
                ngrokBin = "ngrok.exe";
            } else {
                throw new TunnelException("Operating system not supported.");
            }

            // create a temporary local directory to unzip ngrok
            Path ngrokPath = Files.createTempDirectory("tunnelapp");

            // download and unzip
            try (ZipInputStream zipInputStream = new ZipInputStream(ngrokDownloadUrl.openStream())) {
                ZipEntry entry = zipInputStream.getNextEntry();
                while (entry != null) {
                    // Normalizing and then requiring the result to stay under the temporary
                    // directory rejects entries such as ../x that would be written outside it.
                    Path entryPath = ngrokPath.resolve(entry.getName()).normalize();
                    if (!entryPath.startsWith(ngrokPath.normalize())) {
                        throw new TunnelException("Invalid entry in ngrok archive: " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        Files.createDirectories(entryPath);
                    } else {
                        Path parentPath = entryPath.getParent();
                        Files.createDirectories(parentPath);

                        try (FileOutputStream outputStream = new FileOutputStream(entryPath.toFile())) {
                            // Offset 0 means nothing is skipped; the zip stream yields only the
                            // current entry's bytes, so the copy stops at that entry's end.
                            IOUtils.copyLarge(zipInputStream, outputStream, 0, entry.getSize());
                        }
                    }
                    entry = zipInputStream.getNextEntry();
                }
            }

            Path binPath = ngrokPath.resolve(ngrokBin);
            // Owner gets execute permission so the process can be started; this applies on Linux
            // and macOS alike.
            if (SystemUtils.IS_OS_UNIX) {
                Files.setPosixFilePermissions(binPath, PosixFilePermissions.fromString("rwxr--r--"));
            }
            ngrokBinPath = binPath;

            return ngrokBinPath;
        }
    }

    private void consumeStdout() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                consumeStdoutLine(line);
            }
            // Reached when the process closes stdout; if the address was already set, this
            // completion has no effect.
            addressCompletion.completeExceptionally(new TunnelException("Tunnel process ended before the tunnel started."));
        } catch (IOException e) {
            // Only fails the future if no result was delivered yet, then kills the process since
            // its output can no longer be followed.
            if (!addressCompletion.isDone()) {
                addressCompletion.completeExceptionally(e);
            }
            logger.log(Level.SEVERE, "Error consuming tunnel process stdout", e);
            close();
        }
    }

    private boolean consumeStdoutLine(String line) {
        try {
            logger.log(Level.INFO, "Consuming stdout line: {0}", line);
            JsonObject json = new JsonParser().parse(line).getAsJsonObject();
            JsonElement msg = json.get("msg");
            // Every log line is parsed, but only one whose msg is exactly "started tunnel" settles
            // the future; all others are skipped.
            if (msg == null || !StringUtils.equals(msg.getAsString(), "started tunnel")) {
                return false;
            }
            JsonElement url = json.get("url");
            if (url == null) {
                String errorMessage = "No url found after tunnel started.";
                logger.log(Level.SEVERE, errorMessage);
                addressCompletion.completeExceptionally(new TunnelException(errorMessage));
            } else {
                URI uri = URI.create(url.getAsString());
                addressCompletion.complete(String.format("%s:%d", uri.getHost(), uri.getPort()));
            }
            return true;
        } catch (JsonSyntaxException e) {
            logger.log(Level.SEVERE, "Error parsing tunnel process stdout", e);
            return false;
        }
    }

    @Override
    public void close() {
        // Destroying the process closes its stdout, so the reader thread then leaves its loop.
        process.destroy();
    }

    /**
     * Returns the same future on every call; it fails if the process exits or its output breaks
     * before an address is seen.
     */
    public CompletableFuture<String> getAddress() {
        return addressCompletion;
    }
}
