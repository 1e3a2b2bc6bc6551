/*
 * Checks that AFUnixSocketUtil connects to a Unix domain socket both by path string and by File,
 * and that both sockets get a 90 000 ms read timeout.
 */
package com.evtetra.agent.unixsocket.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXServerSocket;

class AFUnixSocketUtilTest {

    @Test
    void connectsByNameAndByFileWithA90SecondReadTimeout(@TempDir Path dir) throws Exception {
        File file = dir.resolve("agent.sock").toFile();
        AFUnixSocketUtil util = new AFUnixSocketUtil();
        try (AFUNIXServerSocket server = AFUNIXServerSocket.bindOn(file, true)) {
            Thread echo = new Thread(() -> {
                // Two accepts, one per client socket; each reply is the byte read plus one, so 41
                // comes back as 42. Any failure ends the thread.
                for (int i = 0; i < 2; i++) {
                    try (Socket peer = server.accept()) {
                        peer.getOutputStream().write(peer.getInputStream().read() + 1);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            echo.start();

            try (Socket byName = util.connectUnixDomainSocket(file.getPath());
                 Socket byFile = util.connectUnixDomainSocket(file)) {
                // Both clients connect before either writes; byName connected first, so it is the
                // first one accepted and the first one written to.
                for (Socket socket : new Socket[] {byName, byFile}) {
                    socket.getOutputStream().write(41);
                    assertEquals(42, socket.getInputStream().read());
                    assertEquals(90_000, socket.getSoTimeout());
                }
            }
            // A bounded wait, so a stuck echo thread cannot hang the test.
            echo.join(5000);
        }
    }
}
