/*
 * Starts the token service: main parses a port and a retention time, configures the singleton, and
 * service() loads a Netty-based provider by reflection and hands it the port and a shared
 * RequestHandler. getInstance must run before service(), because it sets the port and builds the
 * static handler that the provider receives. service_old is a blocking socket loop that gives each
 * accepted connection its own RequestHandler on a 30-thread pool.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService;

import com.bj58.fang.hugopenapi.sdk.TokenService.provider.TokenProvider;
import com.bj58.fang.hugopenapi.sdk.TokenService.runnable.RequestHandler;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestService {

    private static Logger logger = LoggerFactory
            .getLogger(TokenProvider.class);

    private static RequestService instance = new RequestService();

    /**
     * Each call overwrites port, saveTime and the static handler on the one shared instance, so a
     * later call replaces the settings of an earlier one.
     */
    public static RequestService getInstance(int port, long saveTime) {
        instance.port = port;
        instance.saveTime = saveTime;
        handler = new RequestHandler(saveTime);
        return instance;
    }

    /**
     * Only service_old uses this pool; it runs at most 30 socket handlers at once, and further
     * connections wait in its queue.
     */
    private ExecutorService executors = Executors.newFixedThreadPool(30);

    private int port = 0;

    private long saveTime = 0;

    static RequestHandler handler = null;

    public void service_old() {
        try {
            @SuppressWarnings("resource")
            ServerSocket server = new ServerSocket(port);

            while (true) {
                System.out.println("wait at port:" + port);
                Socket socket = server.accept();
                System.out.println("recevied !");
                // Each connection gets a fresh handler with its own tokenMap, unlike the single
                // shared handler passed to the providers.
                executors.execute(new RequestHandler(socket, saveTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("token service error! mes:" + e.getMessage());
        }
    }

    private void service() {
        // Use the Netty 4 provider when available, otherwise fall back to Netty 3
        Class<?> cls = null;
        try {
            // Netty 4 is probed first, so its provider loads only when that library is on the
            // classpath. The resulting ClassNotFoundException leads into the Netty 3 probe.
            Class.forName("io.netty.bootstrap.ServerBootstrap");
            cls = Class.forName("com.bj58.fang.hugopenapi.sdk.TokenService.provider.Netty4Provider");
        } catch (ClassNotFoundException e) {
            logger.error("not found jetty4 jar");
            try {
                Class.forName("org.jboss.netty.channel.Channel");
                cls = Class.forName("com.bj58.fang.hugopenapi.sdk.TokenService.provider.Netty3Provider");
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
                logger.error("netty jar needed!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("error!!");
        }

        try {
            @SuppressWarnings("deprecation")
            Object o = cls.newInstance();

            // The provider class must declare service(int, RequestHandler), because the method is
            // looked up by these exact parameter types.
            Method method = cls.getDeclaredMethod("service", int.class,
                    RequestHandler.class);
            method.invoke(o, port, handler);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("error!!");
        }
    }

    public static void main(String[] args) {
        int port = 16778;
        if (args != null && args.length >= 1) {
            try {
                // If the first argument cannot be parsed, the default port 16778 is kept.
                port = Integer.valueOf(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The default retention is 90 days in milliseconds: 90*24*60*60*1000 = 7,776,000,000. This
        // exceeds int range, so the 90L literal keeps the arithmetic in long.
        long saveTime = 90L * 24 * 60 * 60 * 1000;
        if (args != null && args.length >= 2) {
            try {
                saveTime = Long.valueOf(args[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RequestService.getInstance(port, saveTime).service();
    }
}
