/*
 * Tests the authenticating HTTP tunnel client against the HTTP server from standIn when it demands
 * NTLM, and, when squid is installed, through a local squid proxy that demands basic
 * authentication. Client hands back fixed credentials and counts every request for them, so the
 * tests can check how often the client asks. assertOpens expects one ask for a working tunnel, and
 * assertRefused expects a 401 HttpException after a given number of asks.
 */
package com.lannebex.tunnel.http.client;

import static com.lannebex.tunnel.http.client.HttpTunnelClientTest.EXECUTOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannebex.tunnel.TunnelServersTest;
import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.impl.SocketTunnelServer;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.Assume;
import org.junit.Test;

public class AuthenticatingHttpTunnelClientTest {

    /**
     * Returns the same credentials, which may be null, from both hooks, and counts each call in
     * asked.
     */
    static final class Client extends AuthenticatingHttpTunnelClient {

        final Credentials credentials;

        int asked;

        Client(HttpTunnelClientParams params, int maxAuthRetries, Credentials credentials) {
            super(params, maxAuthRetries);
            this.credentials = credentials;
        }

        @Override
        protected Credentials getHttpCredentials() {
            asked++;
            return credentials;
        }

        @Override
        protected Credentials getProxyCredentials() {
            asked++;
            return credentials;
        }
    }

    static void assertOpens(Client client, SocketTunnelServer server) throws Exception {
        // Accept is submitted first because it blocks until the client's tunnel reaches the
        // server.
        Future<TunnelSocket> accepted = EXECUTOR.submit(server::accept);
        TunnelSocket tunnel = client.connect();
        assertEquals(accepted.get().getId(), tunnel.getId());
        // A successful open must ask for credentials exactly once, counting the HTTP and proxy
        // hooks together.
        assertEquals(1, client.asked);
        tunnel.close();
    }

    static void assertRefused(Client client, int asked) throws Exception {
        try {
            client.connect();
            fail();
        } catch (HttpException e) {
            // A refused connect must surface as an HttpException carrying status 401.
            assertEquals(401, e.getErrorCode());
        }
        assertEquals(asked, client.asked);
    }

    @Test(timeout = 30000)
    public void ntlmCredentialsOpenTheTunnel() throws Exception {
        SocketTunnelServer server = HttpTunnelClientTest.socketServer();
        DefaultHttpTunnelClientParams params = HttpTunnelClientTest.standIn(server, "alice:secret");
        // Given "alice:secret", the server demands NTLM; the right credentials open the tunnel
        // with a single ask.
        assertOpens(new Client(params, 3, new Client.Credentials("alice", "secret")), server);
        // A wrong password with a retry limit of 2 leads to two asks and then a 401, so the limit
        // bounds the asks.
        assertRefused(new Client(params, 2, new Client.Credentials("alice", "wrong")), 2);
        // Null credentials are asked for once, and the client then gives up with the 401 instead
        // of retrying.
        assertRefused(new Client(params, 2, null), 1);
    }

    @Test(timeout = 60000)
    public void proxyCredentialsOpenTheTunnelThroughSquid() throws Exception {
        // Skipped, not failed, when no squid executable is present.
        Assume.assumeTrue(new File("/usr/sbin/squid").canExecute());
        SocketTunnelServer server = HttpTunnelClientTest.socketServer();
        DefaultHttpTunnelClientParams params = HttpTunnelClientTest.standIn(server, null);
        int port;
        // A free loopback port is found by binding one and closing it, so that squid can take it.
        try (ServerSocket free = TunnelServersTest.serverSocket()) {
            port = free.getLocalPort();
        }
        File dir = Files.createTempDirectory("squid").toFile();
        File config = new File(dir, "squid.conf");
        try (PrintWriter out = new PrintWriter(config, "US-ASCII")) {
            // Squid listens on that loopback port, lets only authenticated requests through and
            // keeps no cache, pid file or logs.
            out.println("http_port 127.0.0.1:" + port);
            out.println("auth_param basic program /usr/lib/squid/basic_fake_auth");
            out.println("acl authenticated proxy_auth REQUIRED");
            out.println("http_access allow authenticated");
            out.println("http_access deny all");
            out.println("visible_hostname localhost");
            out.println("pid_filename none");
            out.println("cache deny all");
            out.println("access_log none");
            out.println("cache_log /dev/null");
            out.println("shutdown_lifetime 0 seconds");
        }
        // With -N, squid stays in the foreground, so this Process is squid itself and can be
        // killed below.
        Process squid = new ProcessBuilder("/usr/sbin/squid", "-N", "-f", config.getPath())
                .inheritIO().start();
        try {
            // Probes the port every 100 ms until squid accepts, up to 101 tries, about ten
            // seconds; the last failure is rethrown.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // Routes the client through squid, which forwards to the HTTP server; only the proxy
            // demands credentials here, so the one ask comes from getProxyCredentials.
            params.setProxyUri(URI.create("http://127.0.0.1:" + port));
            assertOpens(new Client(params, 3, new Client.Credentials("bob", "any")), server);
        } finally {
            // Kills squid and waits for it whether or not the test passed.
            squid.destroyForcibly().waitFor();
        }
    }
}
