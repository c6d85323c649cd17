/*
 * Answers token requests. run() handles one exchange over its socket, and getToken handles a
 * request string passed in by a provider; both ask the TokenProvider singleton, using this
 * handler's saveTime. A request is a pipe-separated line starting with "token". The reply is a
 * small JSON string: status 200 with the token, 500 with "error" when no token was produced, and
 * 501 from getToken for a malformed request. The socket constructor serves per-connection use
 * through run(), while the saveTime-only constructor leaves socket null and suits getToken.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.runnable;

import com.bj58.fang.hugopenapi.sdk.TokenService.provider.TokenProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler implements Runnable {

    private static Logger logger = LoggerFactory
            .getLogger(RequestHandler.class);

    private long saveTime = 0;

    /**
     * Only run() writes here, using clientId followed directly by clientSecret as the key.
     */
    private Map<String, String> tokenMap = new HashMap<String, String>();

    public void run() {
        try {
            System.out.println("handle to client");
            InputStream in = this.socket.getInputStream();
            DataInputStream ins = new DataInputStream(in);
            // readUTF expects a two-byte length prefix followed by modified UTF-8, so clients must
            // frame their request the way DataOutputStream.writeUTF does.
            String line = ins.readUTF();
            System.out.println("read from client:" + line.split("\\|")[0]);
            if (line.startsWith("token")) {
                String[] lines = line.split("\\|");
                // The line must have exactly three fields; for example, "token|abc|xyz" gives
                // clientId abc and clientSecret xyz. Any other field count gets no reply at all.
                if (lines.length == 3) {
                    String clientId = lines[1];
                    String clientSecret = lines[2];
                    OutputStream out = this.socket.getOutputStream();

                    DataOutputStream outs = new DataOutputStream(out);
                    try {

                        String data = null;
                        String token = null;
                        String key = clientId + clientSecret;
                        // If the provider fails, token stays null and the client receives the 500
                        // reply instead of losing the connection.
                        try {
                            token = TokenProvider.getInstance().getToken(
                                    clientId, clientSecret, saveTime);
                            tokenMap.put(key, token);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (token != null) {
                            data = String.format(
                                    "{\"data\":\"%s\", \"status\":%s}", token,
                                    200);
                        } else {
                            data = "{\"data\":\"error\", \"status\":500}";
                        }
                        outs.writeUTF(data);
                        outs.flush();
                        System.out.println("write to client:ok --->"
                                + (token != null ? 200 : 500));
                        logger.info(String.format("write to client:%s token",
                                socket.getInetAddress()));
                        // Closing the data stream also closes the socket's output stream, which
                        // ends the exchange after its single reply.
                        outs.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error(e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    public String getToken(String line) {
        if (line.startsWith("token")) {
            String[] lines = line.split("\\|");
            // The line must have four fields, for example "token|abc|xyz|1". A fourth field of
            // exactly "1" forces a refresh, and any other value uses the normal lookup.
            if (lines.length == 4) {
                String clientId = lines[1];
                String clientSecret = lines[2];
                String refreshForce = lines[3];
                try {

                    String data = null;
                    String token = null;
                    try {

                        if ("1".equals(refreshForce)) {
                            token = TokenProvider.getInstance()
                                    .refreshTokenForce(clientId, clientSecret,
                                            saveTime);
                        } else {
                            token = TokenProvider.getInstance().getToken(
                                    clientId, clientSecret, saveTime);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (token != null) {
                        data = String.format(
                                "{\"data\":\"%s\", \"status\":%s}", token, 200);
                    } else {
                        data = "{\"data\":\"error\", \"status\":500}";
                    }
                    logger.info("write to client:" + (token != null ? 200 : 500));
                    return data;

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e.getMessage());
                    return "{\"data\":\"error\", \"status\":501}";
                }
            }
        }
        // A line that does not start with "token", or has a field count other than four, falls
        // through to 501.
        return "{\"data\":\"error\", \"status\":501}";
    }

    /**
     * Stays null when the saveTime-only constructor is used; run() reads from and writes to this
     * socket.
     */
    private Socket socket = null;

    public RequestHandler(Socket socket, long saveTime) {
        this.socket = socket;
        this.saveTime = saveTime;
    }

    public RequestHandler(long saveTime) {
        this.saveTime = saveTime;
    }
}
