/*
 * Sets up both ends on one machine. A thread accepts one tunnel, reads one line and replies with
 * the tunnel id and the line upper-cased, while the main thread opens a tunnel through HTTP, sends
 * the arguments joined by spaces as one line, and prints the reply. The loopback server socket's
 * address is handed to the HTTP server, whose port then goes into the client's URI.
 */
package com.lannebex.tunnel.example;

import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.http.client.DefaultHttpTunnelClientParams;
import com.lannebex.tunnel.http.client.HttpTunnelClient;
import com.lannebex.tunnel.impl.SocketTunnelServer;
import com.lannebex.tunnel.socket.SocketAcceptor;
import com.lannebex.tunnel.stub.HttpTunnelServerStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends the words given on the command line through an HTTP tunnel and prints what the server
 * side sends back: a socket tunnel server on loopback, the HTTP tunnel server stand-in relaying to
 * it, and the HTTP tunnel client.
 */
public class HttpTunnelExample {

    public static void main(String[] args) throws Exception {
        // Port 0 picks a free port on loopback only.
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final SocketTunnelServer server = new SocketTunnelServer(new SocketAcceptor(serverSocket), null);
        // The HTTP server relays to the server socket's address and demands no credentials; its
        // chosen port is read back for the client's URI.
        int port = HttpTunnelServerStandIn.start(0,
                (InetSocketAddress) serverSocket.getLocalSocketAddress(), null).getAddress().getPort();

        // Accept blocks until the client connects, so the server side runs on its own thread while
        // main connects.
        Thread serverSide = new Thread(() -> {
            try (TunnelSocket tunnel = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(tunnel.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                OutputStream output = tunnel.getOutputStream();
                output.write(("Server got tunnel " + tunnel.getId() + ": " + line.toUpperCase() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                // Flushing sends the reply before the try block closes the tunnel.
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serverSide.start();

        HttpTunnelClient client = new HttpTunnelClient(
                new DefaultHttpTunnelClientParams(URI.create("http://127.0.0.1:" + port + "/")));
        try (TunnelSocket tunnel = client.connect()) {
            System.out.println("Client opened tunnel " + tunnel.getId());
            OutputStream output = tunnel.getOutputStream();
            // The trailing newline ends the line that the server side reads; with no arguments, an
            // empty line is sent.
            output.write((String.join(" ", args) + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            System.out.println(new BufferedReader(new InputStreamReader(tunnel.getInputStream(),
                    StandardCharsets.UTF_8)).readLine());
        }
        // Exits explicitly because the HTTP server started here is never stopped, and its threads
        // would keep the program running.
        System.exit(0);
    }
}
