/*
 * Sends token-server RPCs for delegation tokens, STS credentials, tokens and group names through a
 * list of server proxies, moving to the next proxy when a call throws IOException. init only
 * stores the configuration, the service name and the protobuf engine setting. The proxy list is
 * built lazily by refreshProviders on the first token call: from ZooKeeper when discovery is
 * enabled and returns nodes, otherwise from token.server.rpc.address. Each token operation goes
 * through doCall, which takes a start slot from the shared atomic cursor, walks the shuffled array
 * round robin, refreshes after the first failure and asks the retry policy when to stop or sleep.
 */
package com.huawei.guardian.token.server.client;

import com.google.common.base.Preconditions;
import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.zookeeper.GuardianZookeeperProxy;
import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolPB;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolTranslatorPB;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.ipc.Client;
import org.apache.hadoop.ipc.ProtobufRpcEngine2;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token服务客户端一个简单的实现。
 *
 */
public class LoadBalanceTokenServerClientImpl implements TokenServerClient {
    private static final Logger LOG = LoggerFactory.getLogger(LoadBalanceTokenServerClientImpl.class);
    /**
     * Set by init; every refresh reads addresses, ports and failover settings from it, so init
     * must run before the first token call.
     */
    private Configuration conf;

    private String serviceName;
    /**
     * Volatile so a list published by a refresh is seen by other threads; null until the first
     * doCall, and empty if the configured address value splits into no entries.
     */
    private volatile Provider[] clients;
    /**
     * Round-robin cursor into clients, reseeded on each refresh and advanced by one per doCall.
     */
    private AtomicInteger currentIdx;
    /**
     * Built in refreshProviders from the failover settings; null until the first refresh.
     */
    private RetryPolicy retryPolicy = null;

    /**
     * Lives only during a refresh: created in initZookeeperProxy, then closed and nulled in the
     * finally of getClientProviders.
     */
    GuardianZookeeperProxy zookeeperProxy;

    // 初始化不会去创建连接
    @Override
    public synchronized void init(Configuration conf) throws IOException {
        // Only a built provider list counts as initialized, so calls made before the first doCall
        // run this setup again with whatever configuration they pass.
        if (this.clients != null) {
            return;
        }
        this.conf = conf;
        initServiceName();
        // Registers the protobuf engine for TokenServerProtocolPB in conf, which the proxies built
        // later in getClientProviders read.
        RPC.setProtocolEngine(conf, TokenServerProtocolPB.class, ProtobufRpcEngine2.class);
    }

    @Override
    public Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException {
        return doCall((client) -> client.getDelegationToken(new Text(renewer)));
    }

    private void initZookeeperProxy() {
        // Discovery is off unless token.server.dynamic.discovery.enable is true; the proxy then
        // stays null and the configured addresses are used.
        if (conf.getBoolean("token.server.dynamic.discovery.enable", false)) {
            try {
                LOG.debug("Dynamic token server discovering is opened, start to init zookeeper proxy.");
                zookeeperProxy = new GuardianZookeeperProxy(conf, true);
            } catch (GuardianZookeeperException e) {
                LOG.warn("Failed to init GuardianZookeeperProxy: ", e);
                // Resetting the field to null makes getClientProviders fall back to the configured
                // addresses.
                closeZookeeperProxy();
            }
        }
    }

    @Override
    public String getCanonicalServiceName() {
        return serviceName;
    }

    @Override
    public long renewDelegationToken(Token<?> token, Configuration configuration) throws IOException {
        // These two entry points initialize from the passed configuration while no provider list
        // exists; once clients is set, init returns early and a different configuration is
        // ignored.
        if (this.clients == null) {
            this.init(configuration);
        }
        return doCall((client) -> client.renewDelegationToken((Token<DelegationTokenIdentifier>)token));
    }

    @Override
    public Void cancelDelegationToken(Token<?> token, Configuration configuration) throws IOException {
        if (this.clients == null) {
            this.init(configuration);
        }
        return doCall(client -> {
            client.cancelDelegationToken((Token<DelegationTokenIdentifier>) token);
            return null;
        });
    }

    @Override
    public GetSTSResponse getSTS(String region, String bucketName, String allowPrefix) throws IOException {
        // The request is built inside the callable, so each attempt against another provider sends
        // a fresh request.
        return doCall(client -> {
            GetSTSRequest getSTSRequest = new GetSTSRequest();
            getSTSRequest.setRegion(region);
            getSTSRequest.setBucketName(bucketName);
            getSTSRequest.setAllowPrefix(allowPrefix);
            return client.getSTS(getSTSRequest);
        });
    }

    /**
     * 计算下一次重试应该访问哪一个provider下标。
     *
     * @return 下一次重试应该访问的provider下标。
     */
    private int nextIdx() {
        int current, next;
        // Compare-and-set loop: read the cursor, advance it by one modulo the provider count,
        // retry if another thread moved it meanwhile, and return the value read; with three
        // providers a cursor of 2 returns 2 and leaves 0.
        do {
            current = currentIdx.get();
            next = (current + 1) % clients.length;
        } while (!currentIdx.compareAndSet(current, next));
        return current;
    }

    private Provider[] getClientProviders() throws IOException {
        String[] serverArrays = null;

        // Any failure in discovery, including building the proxy, is only logged; the proxy is
        // closed in the finally and the configured list takes over.
        try {
            initZookeeperProxy();

            if (zookeeperProxy != null) {
                serverArrays = zookeeperProxy.getTokenServerNodes(conf);
            }
        } catch (Exception e) {
            LOG.error("Failed to get token server list from zookeeperProxy, exception: {}", e.getMessage());
        } finally {
            closeZookeeperProxy();
        }

        // Falls back to configuration when discovery is off, failed or returned no nodes; a blank
        // or unset address setting is an error.
        if (serverArrays == null || serverArrays.length == 0) {
            LOG.debug("Getting token server list from configuration: {}", "token.server.rpc.address");
            String targetServers = conf.get("token.server.rpc.address", "").trim();
            if (targetServers.length() == 0) {
                throw new IOException("token.server.rpc.address is not set");
            }
            // Entries are separated by semicolons, so "hostA:26902;hostB" gives two addresses,
            // while a value made only of semicolons gives none, which doCall then rejects.
            serverArrays = targetServers.split(";");
            LOG.info("Getting client providers: {} from configuration", Arrays.asList(serverArrays));
        } else {
            LOG.info("Get the client providers: {} from zookeeperProxy", Arrays.asList(serverArrays));
        }

        // Addresses without a port take token.server.rpc.port, default 26902.
        return this.getClientProviders(serverArrays, conf.getInt("token.server.rpc.port", 26902));
    }

    // 所有client都使用当前同一个user
    private Provider[] getClientProviders(String[] addresses, int defaultPort) throws IOException {
        Provider[] clients = new Provider[addresses.length];
        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
        SocketFactory socketFactory = NetUtils.getDefaultSocketFactory(conf);
        // Socket factory, RPC timeout and protocol version are read once and shared by every proxy
        // in this list.
        int timeout = Client.getRpcTimeout(conf);
        long version = RPC.getProtocolVersion(TokenServerProtocolPB.class);
        for (int i = 0; i < addresses.length; i++) {
            InetSocketAddress serverIpAddr = NetUtils.createSocketAddr(addresses[i], defaultPort);
            // Each proxy tries a call once and fails, so all failover between servers happens in
            // doCall.
            TokenServerProtocolPB proxy = RPC.getProtocolProxy(
                        TokenServerProtocolPB.class, version,
                        serverIpAddr, ugi, conf, socketFactory, timeout,
                        RetryPolicies.TRY_ONCE_THEN_FAIL, new AtomicBoolean(false))
                    .getProxy();
            TokenServerProtocol translatorProxy = new TokenServerProtocolTranslatorPB(proxy);
            clients[i] = new Provider(translatorProxy, addresses[i]);
        }
        // The order is randomized on each refresh; with the time-seeded cursor this spreads
        // callers over the servers.
        return shuffle(clients);
    }

    /**
     * 从clients中获取第一个可用的client来发送server requests。
     *
     * @param op 在TokenServerProtocol上执行操作。
     *
     * @param <T> 调用的返回类型。
     *
     * @return 调用的结果。
     */
    private <T> T doCall(ProviderCallable<T> op) throws IOException {
        // Builds the provider list on first use; conf must already be set by init.
        if (clients == null || clients.length == 0) {
            refreshProviders();
        }

        // Still empty after a refresh when the address setting yielded no entries.
        if (clients.length == 0) {
            throw new IOException("No providers configured !");
        }

        IOException ex = null;
        int numFailovers = 0;

        // Takes the next cursor slot, so successive calls start on successive providers.
        int index = nextIdx();
        for (int i = 0; ; i++) {
            // index was taken before any refresh; the modulo keeps it inside a list that a refresh
            // may have resized.
            Provider client = clients[(index + i) % clients.length];
            try {
                return op.call(client.getClient());
            } catch (IOException ioe) {
                // Only the first failure triggers a refresh, which swaps in a newly discovered,
                // reshuffled list for the remaining attempts; if the refresh itself throws, that
                // exception leaves doCall instead of this one.
                if (i == 0) {
                    LOG.warn("Failed to do call, will refresh token server node list");
                    refreshProviders();
                }
                LOG.warn("client at [{}] threw an IOException: ", client.getTarget(), ioe);
                ex = ioe;
                RetryPolicy.RetryAction action = null;
                try {
                    // The retry count is fixed at 0 and the call is not marked idempotent; only
                    // the failover count varies between attempts.
                    action = retryPolicy.shouldRetry(
                            ioe, 0/* retry count*/, numFailovers, false);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // Aborts only when the policy says FAIL and every provider has had a try;
                // numFailovers equals i, so with three providers and FAIL every time, attempts 0
                // and 1 go on and attempt 2 throws the last IOException.
                if (action.action == RetryPolicy.RetryAction.RetryDecision.FAIL &&
                        numFailovers >= (clients.length - 1)) {
                    LOG.error(
                            "Aborting since the Request has failed "
                                    + "with all token-server providers(depending on {}={} setting and numProviders={}) in the group" +
                            " OR the exception is not recoverable",
                            "token.server.client.failover.max.retries",
                            conf.getInt(
                                    "token.server.client.failover.max.retries",
                                    clients.length),
                            clients.length);
                    throw ex;
                }

                // When not aborted, the policy's delay is slept once per pass; with three
                // providers that is after numFailovers 2, 5, 8 and so on.
                if (((numFailovers + 1) % clients.length) == 0) {
                    // Sleep only after we try all token-server providers for every cycle.
                    try {
                        Thread.sleep(action.delayMillis);
                    } catch (InterruptedException e) {
                        // Interruption is turned into an IOException subtype so it fits the
                        // method's throws clause.
                        throw new InterruptedIOException("Thread Interrupted");
                    }
                }
                LOG.warn("client retrying [{} times]", numFailovers + 1);
            }
            // Counts every failed attempt and advances together with i.
            numFailovers++;
        }
    }

    private void refreshProviders() throws IOException {
        LOG.info("refresh client providers.");

        // Any IOException from building the list, such as an unset address, propagates to the
        // caller of refreshProviders.
        Provider[] providers = getClientProviders();
        LOG.debug("Clients info: {}", Arrays.toString(providers));

        // The failover limit defaults to the number of providers just built; base and max sleep
        // values feed the policy's back-off delays.
        int maxNumRetries = conf.getInt(
                "token.server.client.failover.max.retries", providers.length);
        int sleepBaseMillis = conf.getInt(
                "token.server.client.failover.sleep.base.millis",
                100);
        int sleepMaxMillis = conf.getInt(
                "token.server.client.failover.sleep.max.millis",
                2000);

        // Negative settings fail with IllegalStateException before any field is replaced.
        Preconditions.checkState(maxNumRetries >= 0);
        Preconditions.checkState(sleepBaseMillis >= 0);
        Preconditions.checkState(sleepMaxMillis >= 0);

        // Zero plain retries are allowed, so only the failover count decides when the policy
        // returns FAIL; its fallback is try once then fail.
        this.retryPolicy = RetryPolicies.failoverOnNetworkException(
                RetryPolicies.TRY_ONCE_THEN_FAIL,
                maxNumRetries, 0, sleepBaseMillis, sleepMaxMillis);

        long seed = Time.monotonicNow();
        // Start slot is monotonic time modulo the provider count, so time 1007 with three
        // providers gives 1; Math.max avoids a zero divisor for an empty list.
        this.currentIdx = new AtomicInteger((int)(seed % Math.max(providers.length, 1)));
        // Set last, so a thread that sees clients also sees the policy and cursor.
        this.clients = providers;
    }

    @Override
    public void close() {
        // Releases only the ZooKeeper proxy; the provider array and its RPC proxies stay as they
        // are.
        closeZookeeperProxy();
    }

    @Override
    public GetTokenResponse getToken(String agency, String userName) throws IOException {
        return doCall(client -> {
            GetTokenRequest request = new GetTokenRequest();
            request.setUserName(userName);
            request.setAgency(agency);
            return client.getLakeFormationToken(request);
        });
    }

    @Override
    public List<String> getGroupNames(String userName) throws IOException {
        return doCall(client -> client.getGroupNames(userName));
    }

    /**
     * One operation run against a single provider; an IOException from it makes doCall try the
     * next provider.
     */
    interface ProviderCallable<T> {
        T call(TokenServerProtocol client) throws IOException;
    }

    /**
     * Pairs a translator proxy with the address string it was built from, which is used only in
     * logs and toString.
     */
    static class Provider {
        private TokenServerProtocol client;
        private String target;

        public Provider(TokenServerProtocol client, String target) {
            this.client = client;
            this.target = target;
        }

        public TokenServerProtocol getClient() {
            return client;
        }

        public String getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return "Provider{" +
                    "target='" + target + '\'' +
                    '}';
        }
    }

    private void closeZookeeperProxy() {
        // The field is nulled even when already null, so the next refresh builds a fresh proxy
        // rather than reusing a closed one.
        if (this.zookeeperProxy != null) {
            this.zookeeperProxy.close();
        }

        this.zookeeperProxy = null;
    }

    private void initServiceName() throws IOException {
        String address = conf.get("token.server.dt.service.name", "127.0.0.1:26902");
        InetSocketAddress addr = NetUtils.createSocketAddr(address, 26902);

        String host = addr.getAddress().getHostAddress();
        this.serviceName = host + ":" + addr.getPort();
    }

    /**
     * 将本地客户端顺序随机化。
     *
     * @param source 待随机化的client数组。
     *
     * @return 随机化后的client。
     */
    private static Provider[] shuffle(Provider[] source) {
        // Arrays.asList is backed by source, so the shuffle reorders source in place and toArray,
        // which fits, returns that same array.
        List<Provider> list = Arrays.asList(source);
        Collections.shuffle(list);

        return list.toArray(source);
    }

}
