package com.bj58.fang.hugopenapi.sdk.TokenService;

import static org.junit.Assert.*;

import com.bj58.fang.hugopenapi.sdk.TokenService.provider.Netty3Provider;
import com.bj58.fang.hugopenapi.sdk.TokenService.runnable.RequestHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.IntConsumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestServiceTest {

    private static final String OK = "\"status\":200}";

    private static Process gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        int port = freePort();
        // This launches the single-file source program with a path relative to the working
        // directory. The arguments are the port followed by id:secret pairs.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/HugOpenApiGateway.java", "" + port, "c1:s1", "c2:s2",
                "c3:s3", "c4:s4", "c5:s5").inheritIO().start();
        // connect retries until the gateway listens, so the property below is set only once the
        // gateway is reachable.
        connect(port).close();
        System.setProperty("hugopenapi.gateway", "http://127.0.0.1:" + port + "/gateway");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    @Test
    public void serviceOldGivesEachClientItsToken() throws Exception {
        // A wrong secret for a known client must give the status 500 error JSON.
        int port = start(p -> RequestService.getInstance(p, 60000).service_old());
        assertTrue(ask(port, "token|c1|s1")[0].endsWith(OK));
        assertEquals("{\"data\":\"error\", \"status\":500}", ask(port, "token|c1|bad")[0]);
    }

    @Test
    public void mainKeepsRefreshesAndRefusesOnNetty4() throws Exception {
        int port = start(p -> RequestService.main(new String[] {"" + p, "60000"}));
        // By the assertions, a trailing 0 reuses the stored token, 1 forces a new one that later 0
        // requests keep, a wrong secret gives 500 and a missing field gives 501.
        String[] a = ask(port, "token|c3|s3|0", "token|c3|s3|0", "token|c4|s4|0",
                "token|c3|s3|1", "token|c3|s3|0", "token|c3|bad|0", "token|c3|s3");
        assertTrue(a[0].endsWith(OK) && a[3].endsWith(OK));
        assertEquals(a[0], a[1]);
        assertNotEquals(a[0], a[2]);
        assertNotEquals(a[0], a[3]);
        assertEquals(a[3], a[4]);
        assertEquals("{\"data\":\"error\", \"status\":500}", a[5]);
        assertEquals("{\"data\":\"error\", \"status\":501}", a[6]);
    }

    @Test
    public void netty3ProviderAnswers() throws Exception {
        int port = start(p -> new Netty3Provider().service(p, new RequestHandler(60000)));
        assertTrue(ask(port, "token|c5|s5|0")[0].endsWith(OK));
    }

    @Test
    public void expiredTokenIsRefreshedAfterCode400102() {
        // The second call finds the gateway already holding a token for c5, so get_token answers
        // 400102 and the forced refresh must return a different token.
        RequestHandler handler = new RequestHandler(0);
        String first = handler.getToken("token|c5|s5|0");
        String second = handler.getToken("token|c5|s5|0");
        assertTrue(first.endsWith(OK) && second.endsWith(OK));
        assertNotEquals(first, second);
    }

    @Test(timeout = 30000)
    public void silentGatewayGivesErrorAfterTimeout() throws Exception {
        String url = System.getProperty("hugopenapi.gateway");
        // With backlog 1, the kernel completes the connect but nothing ever answers. The 10-second
        // read timeout then fires, and the handler must report a 500 reply within the 30-second
        // test limit.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("hugopenapi.gateway", "http://127.0.0.1:" + silent.getLocalPort());
            assertTrue(new RequestHandler(0).getToken("token|c1|s1|0").endsWith("500}"));
        } finally {
            System.setProperty("hugopenapi.gateway", url);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int start(IntConsumer service) throws IOException {
        int port = freePort();
        // A daemon thread, so a service that blocks forever does not keep the test JVM alive.
        Thread thread = new Thread(() -> service.accept(port));
        thread.setDaemon(true);
        thread.start();
        return port;
    }

    private static Socket connect(int port) throws Exception {
        // Makes 200 tries 100 ms apart, about 20 seconds in all. A final attempt then lets its
        // exception propagate.
        for (int i = 0; i < 200; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return new Socket("127.0.0.1", port);
    }

    private static String[] ask(int port, String... lines) throws Exception {
        try (Socket socket = connect(port)) {
            socket.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] answers = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                out.writeUTF(lines[i]);
                answers[i] = in.readUTF();
            }
            return answers;
        }
    }
}
