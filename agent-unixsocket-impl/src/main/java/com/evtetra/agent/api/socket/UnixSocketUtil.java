/*
 * Declares two ways to open a client socket to a Unix domain socket: by path string or by File.
 */
package com.evtetra.agent.api.socket;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Connects to Unix domain sockets.
 */
public interface UnixSocketUtil {

    Socket connectUnixDomainSocket(String filename) throws IOException;

    Socket connectUnixDomainSocket(File file) throws IOException;
}
