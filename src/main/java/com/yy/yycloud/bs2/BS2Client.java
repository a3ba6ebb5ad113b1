/*
 * Sends a BS2.Call as HTTP to the storage service, with retries. execute prefers the call's
 * credentials and resolver to the client's, fetches the token once, then runs rounds over the
 * resolved addresses. For each address, send builds the URL, writes the body and turns any status
 * of 300 or more into a BS2ServiceException. Every execute fills one RequestStat and reports it
 * when it ends, and the constructor reports a BS2ClientStat.
 */
package com.yy.yycloud.bs2;

import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.stat.model.BS2ClientStat;
import com.yy.yycloud.bs2.stat.model.RequestStat;
import com.yy.yycloud.bs2.utility.Logger;
import com.yy.yycloud.bs2.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Talks to the storage service at serviceHost:servicePort (settings, pointed at this machine).
 * The host name goes through the DnsResolver, if one is given; each address is tried in turn,
 * and the whole round up to retryTimes more times. A 4xx answer is not retried.
 */
public class BS2Client implements BS2 {
    /**
     * Static and mutable, so a change reaches every client and also the Host header that send
     * sets.
     */
    public static String serviceHost = "127.0.0.1";
    public static int servicePort = 80;

    private static final int DEFAULT_RETRY_TIMES = 2;
    private static final int DEFAULT_RETRY_INTERVAL = 1000;
    private static final int DEFAULT_TIMEOUT = 30000;

    private static Logger log = Logger.getLogger(BS2Client.class);

    private final BS2SessionCredentials credentials;
    private final DnsResolver resolver;

    /**
     * Reports one BS2ClientStat per client built, naming the resolver's class or "none".
     */
    public BS2Client(BS2SessionCredentials credentials, DnsResolver resolver) {
        this.credentials = credentials;
        this.resolver = resolver;
        BS2ClientStat stat = new BS2ClientStat();
        stat.resolver = resolver == null ? "none" : resolver.getClass().getSimpleName();
        StatReporter.report(stat);
    }

    private static int or(Integer value, int def) {
        return value == null ? def : value;
    }

    @Override
    public String execute(Call call) {
        BS2SessionCredentials cred = call.credentials != null ? call.credentials : credentials;
        DnsResolver dns = call.resolver != null ? call.resolver : resolver;
        // One token per execute, reused by every round and address; with no credentials, no
        // Authorization header is sent.
        String token = cred == null ? null : cred.getSessionToken(call.bucket, call.key, call.operation);
        // An empty list from the resolver means no send at all, and the "no address" exception
        // below.
        List<String> addresses = dns == null ? Collections.singletonList(serviceHost) : dns.resovle(serviceHost);
        // For example, a null retryTimes gives 2, so three rounds; with two addresses that is up
        // to six sends.
        int retryTimes = or(call.retryTimes, DEFAULT_RETRY_TIMES);

        RequestStat stat = new RequestStat();
        stat.requestId = Utility.generateRequestId();
        stat.method = call.method;
        stat.host = serviceHost;
        long begin = System.currentTimeMillis();
        BS2ServiceException last = null;
        try {
            for (int attempt = 0; attempt <= retryTimes; attempt++) {
                stat.retries = attempt;
                for (String ip : addresses) {
                    stat.ip = ip;
                    try {
                        return send(call, ip, token, stat);
                    } catch (IOException e) {
                        last = new BS2ServiceException("request to " + ip + " failed: " + e, e);
                        last.setErrorType(BS2ServiceException.ErrorType.Client);
                    } catch (BS2ServiceException e) {
                        last = e;
                        // A 4xx ends the call at once; 3xx and 5xx fall through to the next
                        // address.
                        if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                            throw e;
                        }
                    }
                }
                // The pause, 1000 ms by default, comes only between rounds, never after the last.
                if (attempt < retryTimes) {
                    try {
                        Thread.sleep(or(call.retryInterval, DEFAULT_RETRY_INTERVAL));
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set and stops retrying; the last failure is
                        // thrown.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            throw last != null ? last : new BS2ServiceException("no address for " + serviceHost);
        } catch (BS2ServiceException e) {
            stat.error = e.getMessage();
            throw e;
        } finally {
            stat.costMs = System.currentTimeMillis() - begin;
            StatReporter.report(stat);
        }
    }

    private String send(Call call, String ip, String token, RequestStat stat) throws IOException {
        // The bucket goes in as it is; the key is form-encoded and then "+" becomes "%20", so "a
        // b/c" turns into "a%20b%2Fc", while query values keep "+" for a space.
        StringBuilder url = new StringBuilder("http://").append(ip).append(':').append(servicePort)
                .append('/').append(call.bucket).append('/').append(URLEncoder.encode(call.key, "UTF-8").replace("+", "%20"));
        char sep = '?';
        // Entries keep their insertion order, and a null value gives a bare name, for example
        // "?uploadid=x&complete&partcount=3".
        for (Map.Entry<String, String> q : call.query.entrySet()) {
            url.append(sep).append(q.getKey());
            if (q.getValue() != null) {
                url.append('=').append(URLEncoder.encode(q.getValue(), "UTF-8"));
            }
            sep = '&';
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setRequestMethod(call.method);
            conn.setConnectTimeout(or(call.connectTimeout, DEFAULT_TIMEOUT));
            conn.setReadTimeout(or(call.readTimeout, DEFAULT_TIMEOUT));
            // The URL names an IP, so the Host header carries the service's name.
            conn.setRequestProperty("Host", serviceHost);
            if (token != null) {
                conn.setRequestProperty("Authorization", token);
            }
            // These are set after Authorization, so a custom header of that name replaces the
            // token.
            if (call.headers != null) {
                for (Map.Entry<String, String> h : call.headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (call.body != null) {
                conn.setDoOutput(true);
                // A fixed length sends Content-Length and streams the body without buffering it.
                conn.setFixedLengthStreamingMode(call.body.length);
                OutputStream out = conn.getOutputStream();
                out.write(call.body);
                out.close();
            }
            int code = conn.getResponseCode();
            stat.statusCode = code;
            // The error stream can be null, which leaves the body empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            // 3xx and 4xx are typed Client and 5xx Service; the message carries the answer's body.
            if (code >= 300) {
                BS2ServiceException e = new BS2ServiceException(call.method + " " + call.bucket + "/" + call.key
                        + " answered " + code + ": " + body.toString("UTF-8"));
                e.setStatusCode(code);
                e.setErrorType(code < 500 ? BS2ServiceException.ErrorType.Client : BS2ServiceException.ErrorType.Service);
                throw e;
            }
            log.debug("%s %s/%s via %s: %d", call.method, call.bucket, call.key, ip, code);
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
