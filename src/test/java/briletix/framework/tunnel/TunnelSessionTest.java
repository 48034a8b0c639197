/*
 * Runs an end-to-end check: a loopback server answers one line with an echo, a TunnelSession
 * forwards to it, and a client using the reported address must get the echo back. Afterwards every
 * child process must exit.
 */
package briletix.framework.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TunnelSessionTest {
    @Test
    void forwardsTheTunnelAddressToTheLocalPortUntilClosed() throws Exception {
        // Port 0 picks a free port, and binding to loopback makes the server reachable only from
        // this host.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(("echo " + readLine(socket) + "\n").getBytes());
                } catch (IOException e) {
                    // the test fails on the missing answer
                }
            }).start();
            try (TunnelSession session = new TunnelSession("token", server.getLocalPort())) {
                // The address is expected as host:port, so host:12345 splits into host and 12345.
                String[] address = session.getAddress().get(30, TimeUnit.SECONDS).split(":");
                try (Socket client = new Socket(address[0], Integer.parseInt(address[1]))) {
                    client.getOutputStream().write("hello\n".getBytes());
                    assertEquals("echo hello", readLine(client));
                }
            }
            // Checks that closing the session ends spawned processes; one still running after 30
            // seconds fails the test with a timeout.
            for (ProcessHandle child : ProcessHandle.current().children().toList()) {
                child.onExit().get(30, TimeUnit.SECONDS);
            }
        }
    }

    private static String readLine(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }
}
