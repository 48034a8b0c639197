/*
 * Writes a one-entry zip into a temporary folder, points the tunnel.ngrok.downloads property at
 * that folder, and checks how TunnelSession fails. In one case the constructor itself must throw.
 * In the other, construction succeeds but the address future must complete with a TunnelException.
 */
package briletix.framework.tunnel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// A download that succeeds is kept for the JVM, so the failing archive goes first (by name).
@TestMethodOrder(MethodOrderer.MethodName.class)
class TunnelSessionErrorTest {
    @Test
    void archiveEntryOutsideItsFolderFails(@TempDir Path folder) throws IOException {
        // An entry named ../ngrok would land outside the extraction folder, so the constructor
        // must refuse it.
        serveArchive(folder, "../ngrok", "");
        assertThrows(TunnelException.class, () -> new TunnelSession("token", 1));
    }

    @Test
    void startedTunnelWithoutUrlFailsTheAddressAfterSkippingNonJson(@TempDir Path folder) throws IOException {
        // The script prints a line that is not JSON, then a started-tunnel message with no address
        // field.
        serveArchive(folder, "ngrok", "#!/bin/sh\necho not json\necho '{\"msg\":\"started tunnel\"}'\n");
        try (TunnelSession session = new TunnelSession("token", 1)) {
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> session.getAddress().get(30, TimeUnit.SECONDS));
            assertInstanceOf(TunnelException.class, e.getCause());
        }
    }

    private static void serveArchive(Path folder, String entry, String content) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(folder.resolve("ngrok-stable-linux-amd64.zip")))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
        // Set after the zip is closed so the archive is complete; the property stays set for later
        // tests in this JVM.
        System.setProperty("tunnel.ngrok.downloads", "file:" + folder);
    }
}
