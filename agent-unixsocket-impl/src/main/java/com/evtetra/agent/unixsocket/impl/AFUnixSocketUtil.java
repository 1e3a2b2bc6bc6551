/*
 * Opens client connections to Unix domain sockets with junixsocket, offered as an OSGi component;
 * the String overload wraps its path in a File and hands it to the File overload, which does the
 * connecting.
 */
package com.evtetra.agent.unixsocket.impl;

import com.evtetra.agent.api.socket.UnixSocketUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.osgi.service.component.annotations.Component;

@Component
public class AFUnixSocketUtil implements UnixSocketUtil {

    @Override
    public Socket connectUnixDomainSocket(String filename) throws IOException {
        return connectUnixDomainSocket(new File(filename));
    }

    @Override
    public Socket connectUnixDomainSocket(File file) throws IOException {
        // A relative path resolves against the working directory, and the path's bytes follow the
        // platform default charset.
        AFUNIXSocket socket = AFUNIXSocket.connectTo(new AFUNIXSocketAddress(file.getAbsolutePath().getBytes(Charset.defaultCharset())));
        // read timeout in milliseconds (90 seconds)
        socket.setSoTimeout(90000);
        return socket;
    }
}
