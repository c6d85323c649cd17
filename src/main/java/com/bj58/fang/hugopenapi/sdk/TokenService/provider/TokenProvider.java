/*
 * Caches gateway access tokens per clientId plus clientSecret in one shared instance. getToken
 * returns a cached token younger than saveTime milliseconds. Otherwise it calls get_token, and on
 * code 400102 it switches to refresh_token. Both paths store their result through save. Both
 * public methods are synchronized on the instance, so the two maps are only touched under its
 * lock, and concurrent callers wait for each other's HTTP calls too.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenProvider {

    private static Logger logger = LoggerFactory.getLogger(TokenProvider.class);

    private static TokenProvider provider = new TokenProvider();

    public static TokenProvider getInstance() {
        return provider;
    }

    private Map<String, String> tokenMap = new HashMap<String, String>();

    private Map<String, Long> timeMap = new HashMap<String, Long>();

    public synchronized String getToken(String clientId, String clientSecret, long saveTime)
            throws Exception {
        String key = clientId + clientSecret;
        Long time = timeMap.get(key);
        // With saveTime 60000 and a token stored at time t, calls up to t+59999 return the cache.
        // A saveTime of 0 or less never hits it.
        if (time != null && System.currentTimeMillis() - time < saveTime) {
            return tokenMap.get(key);
        }
        JSONObject json = request("get_token", clientId, clientSecret);
        // fastjson's getIntValue gives 0 when code is missing. The nested synchronized call works
        // because Java monitors are reentrant.
        if (json.getIntValue("code") == 400102) {
            return refreshTokenForce(clientId, clientSecret, saveTime);
        }
        return save(key, json.getString("access_token"), json);
    }

    public synchronized String refreshTokenForce(String clientId, String clientSecret, long saveTime)
            throws Exception {
        JSONObject json = request("refresh_token", clientId, clientSecret);
        return save(clientId + clientSecret, json.getString("access_token"), json);
    }

    private String save(String key, String token, JSONObject json) {
        // A missing token is logged and returned as null. Any earlier cache entry keeps its old
        // token and timestamp.
        if (token == null) {
            logger.error("no token from gateway! mes:" + json.getString("msg"));
        } else {
            tokenMap.put(key, token);
            timeMap.put(key, System.currentTimeMillis());
        }
        return token;
    }

    private JSONObject request(String path, String clientId, String clientSecret) throws Exception {
        String timeSign = String.valueOf(System.currentTimeMillis());
        // The signature is the hex SHA-1 of secret + "hugopenapi.58.com" + timeSign. The secret
        // itself never appears in the URL.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(
                (clientSecret + "hugopenapi.58.com" + timeSign).getBytes(StandardCharsets.UTF_8));
        // The base URL comes from the hugopenapi.gateway system property on every call. Only
        // clientId needs URL encoding, since timeSign is digits and the signature is hex.
        String url = String.format("%s/token/%s?clientId=%s&timeSign=%s&signature=%s",
                System.getProperty("hugopenapi.gateway", "http://hugopenapi.58.com/gateway"), path,
                URLEncoder.encode(clientId, StandardCharsets.UTF_8), timeSign, HexFormat.of().formatHex(sha));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // HttpURLConnection throws IOException here for HTTP status 400 or above, or when a
        // timeout expires. The exception goes to the caller instead of being parsed.
        try (InputStream in = conn.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
