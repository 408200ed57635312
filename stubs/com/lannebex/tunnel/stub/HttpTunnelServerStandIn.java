/*
 * A stand-in for the product's HTTP tunnel server, for tests and the README's example only: it is
 * not part of the library. Each session that a client opens gets a socket connected to the target
 * host and port, and the relay requests carry the bytes both ways (protocol: ../shared/DESIGN.md).
 * Given user:password it demands NTLM, checking the client's NT response with jcifs.
 */
package com.lannebex.tunnel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public final class HttpTunnelServerStandIn implements HttpHandler {

    private final InetSocketAddress target;

    private final String user;

    private final String password;

    private final Map<String, Socket> sessions = new ConcurrentHashMap<String, Socket>();

    private final Map<String, Type2Message> challenges = new ConcurrentHashMap<String, Type2Message>();

    private final Set<String> authenticated = ConcurrentHashMap.<String> newKeySet();

    private final SecureRandom random = new SecureRandom();

    private HttpTunnelServerStandIn(InetSocketAddress target, String credentials) {
        this.target = target;
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        user = colon < 0 ? null : credentials.substring(0, colon);
        password = colon < 0 ? null : credentials.substring(colon + 1);
    }

    /**
     * Starts the stand-in on a loopback port (0 for a free one).
     *
     * @param credentials user:password to demand NTLM, or null
     */
    public static HttpServer start(int port, InetSocketAddress target, String credentials)
            throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpTunnelServerStandIn(target, credentials));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Arguments: port targetHost targetPort [user:password] */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new InetSocketAddress(args[1], Integer.parseInt(args[2])),
                args.length > 3 ? args[3] : null);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            if (user != null && !authenticate(exchange)) {
                return;
            }
            if (query == null) {
                Socket socket = new Socket(target.getAddress(), target.getPort());
                String id = UUID.randomUUID().toString();
                sessions.put(id, socket);
                respond(exchange, 200, id.getBytes(StandardCharsets.US_ASCII));
            } else {
                relay(exchange, query);
            }
        } finally {
            exchange.close();
        }
    }

    private boolean authenticate(HttpExchange exchange) throws IOException {
        String connection = exchange.getRemoteAddress().toString();
        if (authenticated.contains(connection)) {
            return true;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String challenge = "NTLM";
        if (header != null && header.startsWith("NTLM ")) {
            byte[] message = Base64.decode(header.substring(5).trim());
            if (message[8] == 1) {
                byte[] bytes = new byte[8];
                random.nextBytes(bytes);
                Type2Message type2 = new Type2Message(new Type1Message(message), bytes, null);
                challenges.put(connection, type2);
                challenge = "NTLM " + Base64.encode(type2.toByteArray());
            } else if (message[8] == 3) {
                Type2Message type2 = challenges.remove(connection);
                Type3Message type3 = new Type3Message(message);
                if (type2 != null && user.equals(type3.getUser()) && Arrays.equals(
                        type3.getNTResponse(), Type3Message.getNTResponse(type2, password))) {
                    authenticated.add(connection);
                    return true;
                }
            }
        }
        readAll(exchange.getRequestBody());
        exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
        exchange.sendResponseHeaders(401, -1);
        return false;
    }

    private void relay(HttpExchange exchange, String query) throws IOException {
        int max = Integer.parseInt(query.replaceAll(".*max=(\\d+).*", "$1"));
        InputStream body = exchange.getRequestBody();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = body.read(); b >= 0 && b != '\n'; b = body.read()) {
            line.write(b);
        }
        String id = new String(line.toByteArray(), StandardCharsets.US_ASCII);
        Socket socket = sessions.get(id);
        if (socket == null) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        socket.getOutputStream().write(readAll(body));
        if (query.contains("close=1")) {
            sessions.remove(id);
            socket.close();
            respond(exchange, 200, new byte[0]);
            return;
        }
        byte[] data = new byte[max];
        int n = 0;
        if (max > 0) {
            socket.setSoTimeout(200);
            try {
                n = socket.getInputStream().read(data);
            } catch (SocketTimeoutException e) {
                // nothing came within the wait
            }
        }
        if (n < 0) {
            sessions.remove(id);
            socket.close();
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        respond(exchange, 200, Arrays.copyOf(data, n));
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
