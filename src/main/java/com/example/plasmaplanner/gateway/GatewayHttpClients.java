/*
 * Caches HTTP clients: one shared relay client, plus a pair of clients per certificate fingerprint
 * that trust only that pinned certificate. The remote client of each pair sends through a proxy
 * chosen for each request. Callers must route a request before sending it and release it
 * afterwards.
 */
package com.example.plasmaplanner.gateway;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

final class GatewayHttpClients {
    private static final int MAX_PINS=32;
    private static final HttpClient RELAY=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * An access-ordered map used as a least-recently-used cache. Lookups reorder it, which is why
     * pinned is synchronized.
     */
    private static final Map<String,Entry> CLIENTS=new LinkedHashMap<>(16,0.75f,true);

    private GatewayHttpClients() {}
    static HttpClient relay() { return RELAY; }
    static synchronized Entry pinned(String fingerprint) throws Exception {
        Entry entry=CLIENTS.get(fingerprint);
        if (entry==null) {
            entry=new Entry(fingerprint);
            CLIENTS.put(fingerprint,entry);
            // Adding a 33rd fingerprint evicts the first key, which is the least recently used
            // one.
            if (CLIENTS.size()>MAX_PINS) CLIENTS.remove(CLIENTS.keySet().iterator().next());
        }
        return entry;
    }

    static final class Entry {
        final HttpClient local;
        final HttpClient remote;
        private final ConcurrentHashMap<URI,InetSocketAddress> proxies=new ConcurrentHashMap<>();

        Entry(String fingerprint) throws Exception {
            SSLContext tls=GatewayTls.pinnedClient(fingerprint);
            // A null proxy selector makes the local client connect directly, ignoring any system
            // proxy.
            local=HttpClient.newBuilder().sslContext(tls).proxy(ProxySelector.of(null))
                    .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
            remote=HttpClient.newBuilder().sslContext(tls).version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(25)).followRedirects(HttpClient.Redirect.NEVER)
                    .proxy(new ProxySelector() {
                        @Override public List<Proxy> select(URI uri) {
                            InetSocketAddress address=proxies.get(uri);
                            // A request that was not routed fails here instead of connecting
                            // without the workshop proxy.
                            if (address==null) throw new IllegalStateException("No request-scoped workshop proxy.");
                            return List.of(new Proxy(Proxy.Type.HTTP,address)); }
                        @Override public void connectFailed(URI uri,SocketAddress address,IOException error) {}
                    }).build();
        }

        synchronized HttpRequest route(HttpRequest request,InetSocketAddress proxy) {
            // a unique fragment lets the proxy selector find this request's proxy
            URI routed=URI.create(request.uri().toASCIIString()+"#workshop-"+UUID.randomUUID());
            // The header filter accepts every header, so the copy keeps all headers of the
            // original request.
            HttpRequest result=HttpRequest.newBuilder(request,(name,value)->true).uri(routed).build();
            // The cap is checked before inserting, so at most 128 routes can be outstanding at
            // once.
            if (proxies.size()>=128) throw new IllegalStateException("Too many concurrent workshop requests.");
            proxies.put(routed,proxy);
            return result;
        }

        /**
         * Must be called once the routed request finishes; otherwise its entry keeps counting
         * toward the 128-route cap.
         */
        void release(HttpRequest routed) { proxies.remove(routed.uri()); }
        int routingCount() { return proxies.size(); }
    }
}
