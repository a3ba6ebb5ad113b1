/*
 * Runs smart DNS lookups against an HTTP server on this machine that answers every query with one
 * address for files.bs2.test. setUp points the HTTP DNS server arrays at that host and starts the
 * server; each test calls SmartDns or one of its parts, and tearDown releases SmartDns before
 * stopping the server. The handler thread writes the queries counter and lastQuery, and the tests
 * read them to tell whether a lookup reached the server or was answered from the cache.
 */
package com.privonix.smartdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privonix.smartdns.dnschannel.DnsQueryMgr;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Smart DNS: a host resolved through the HTTP DNS channel (a server on this machine) and the cache. */
@RunWith(RobolectricTestRunner.class)
public class SmartDnsTest {
    private HttpServer server;
    /**
     * Counts the requests the handler receives. The AtomicInteger and the volatile lastQuery make
     * writes from the handler thread visible to the test thread.
     */
    private final AtomicInteger queries = new AtomicInteger();
    private volatile String lastQuery;

    @Before
    public void setUp() throws Exception {
        // Only this array gets an address and the other three are emptied, so the local host is
        // the one server these lists offer.
        HttpSrvMgr.s_CMcHttpDnsArray = new String[] {"127.0.0.1"};
        HttpSrvMgr.s_CtlHttpDnsArray = new String[0];
        HttpSrvMgr.s_CncHttpDnsArray = new String[0];
        HttpSrvMgr.s_EduHttpDnsArray = new String[0];
        // A backlog of 0 makes the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 15189), 0);
        server.createContext("/dns_query", exchange -> {
            queries.incrementAndGet();
            lastQuery = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"seq_id\":1,\"status\":0,\"user_ip\":\"127.0.0.1\",\"user_isp\":\"移动\","
                    + "\"result_set\":{\"files.bs2.test\":{\"status\":0,\"data\":{\"移动\":["
                    + "{\"rtype\":0,\"data\":\"127.0.0.9\",\"ttl\":300,\"weight\":10}]}}}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Released before the next test, so that test's first lookup reaches the server again and
        // its fresh counter starts from zero.
        SmartDns.release();
        server.stop(0);
    }

    @Test
    public void hostIsResolvedByHttpDnsThenServedFromCache() {
        SmartDns.DNS_RES res = SmartDns.getByName("files.bs2.test", 10000, SmartDns.GFLAG_NONE);

        assertTrue(res.errMsg, res.success);
        assertEquals(Arrays.asList("127.0.0.9"), res.IPList);
        assertTrue((res.dnsResFlag & SmartDns.DnsResFlag.FLAG_FROM_SERVER) != 0);
        assertTrue((res.dnsResFlag & SmartDns.DnsResFlag.FLAG_PROTO_HTTP) != 0);
        assertEquals("dns=files.bs2.test", lastQuery);
        // the answer also tells the user's WAN address and ISP
        assertEquals("127.0.0.1", SmartDns.getClientWanIp());

        SmartDns.DNS_RES again = SmartDns.getByName("files.bs2.test", 10000, SmartDns.GFLAG_NONE);
        assertTrue(again.success);
        // The answer carries exactly the cache flag, with no server or protocol bit. The counter
        // staying at 1 shows that no second request was sent.
        assertEquals(SmartDns.DnsResFlag.FLAG_FROM_CACHED, again.dnsResFlag);
        assertEquals(1, queries.get());
    }

    @Test
    public void forcedQueryAsksTheServerAgainAndIpLiteralsAreNotAsked() {
        SmartDns.getByName("files.bs2.test", 10000, SmartDns.GFLAG_NONE);
        // GFLAG_SYNC_SERVER bypasses the answer cached by the line above, so the counter reaches
        // 2.
        SmartDns.DNS_RES forced = SmartDns.getByName("files.bs2.test", 10000, SmartDns.GFLAG_SYNC_SERVER);
        assertTrue(forced.success);
        assertEquals(2, queries.get());

        SmartDns.DNS_RES literal = SmartDns.getByName("10.1.2.3", 3000, SmartDns.GFLAG_NONE);
        assertTrue(literal.success);
        // An IP literal succeeds without any request, and errMsg says why.
        assertEquals("host_is_ip", literal.errMsg);
        assertEquals(2, queries.get());

        SmartDnsImpl released = SmartDnsImpl.Instance();
        SmartDns.release();
        // once released, nothing is asked
        SmartDns.DNS_RES none = released.getByName("files.bs2.test", 10000, SmartDns.GFLAG_NONE);
        assertFalse(none.success);
        assertEquals(2, queries.get());
    }

    @Test
    public void aRequestGoesToNoMoreServersThanItsCount() {
        DnsQueryMgr mgr = new DnsQueryMgr(SmartDnsImpl.Instance());
        ArrayList<String> servers = new ArrayList<>(Arrays.asList("127.0.0.1", "127.0.1.1", "127.0.1.2"));
        // a query asks 2 of its 3 main servers at once (queryExclMobileIsp)
        assertEquals(2, mgr.sendRequest(servers, "files.bs2.test", 1, Integer.valueOf(1), 2));
        mgr.stop();
    }

    @Test
    public void serversAreRankedByRttScore() {
        SmartDnsImpl impl = SmartDnsImpl.Instance();
        HttpSrvMgr mgr = impl.getHttpSrvMgr();
        mgr.InsertHttpDnsSrv(new ArrayList<>(Arrays.asList("127.0.1.1", "127.0.1.2")), "ISP_DianXin");
        // 1000 * 0.7 + 0.3 * rtt: 100 ms -> 730, 900 ms -> 970; the lower score comes first
        mgr.setRtt(impl.curentNetworkInfo(), "127.0.1.2", 100);
        mgr.setRtt(impl.curentNetworkInfo(), "127.0.1.1", 900);
        // getByScore(1, ...) keeps one entry, so only the server scored 730 is returned.
        assertEquals(Arrays.asList("127.0.1.2"), mgr.getByScore(1, "ISP_DianXin"));
        assertEquals(730, mgr.mHttpSrvInfos.get("127.0.1.2").getScore(impl.curentNetworkInfo()));
        // the user's ISP's best server leads the list a query goes to
        assertEquals("127.0.1.2", mgr.mSelectPolicy.makeSrvListByIsp("ISP_DianXin", 3).get(0));
    }
}
