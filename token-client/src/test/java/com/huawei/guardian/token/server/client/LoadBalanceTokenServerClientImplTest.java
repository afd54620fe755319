/*
 * Runs LoadBalanceTokenServerClientImpl against real in-process StandInTokenServer RPC servers,
 * and against an embedded ZooKeeper server when discovery is tested. Servers start on port 0
 * through start, which records them so tearDown stops each one and the ZooKeeper factory. A client
 * finds servers in one of two ways: the conf helper sets token.server.rpc.address, a
 * semicolon-separated list, and the discovery helper turns on ZooKeeper lookup for a quorum.
 */
package com.huawei.guardian.token.server.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.guardian.common.zookeeper.GuardianZookeeperProxy;
import com.huawei.guardian.token.server.StandInTokenServer;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadBalanceTokenServerClientImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<StandInTokenServer> servers = new ArrayList<>();
    private ServerCnxnFactory zookeeper;

    @After
    public void tearDown() {
        servers.forEach(StandInTokenServer::stop);
        if (zookeeper != null) {
            zookeeper.shutdown();
        }
    }

    private StandInTokenServer start(String zkQuorum) throws Exception {
        // Port 0 lets the OS pick a free port; getAddress then reports the port the server
        // actually bound.
        StandInTokenServer server = new StandInTokenServer(new Configuration(), "localhost:0", zkQuorum);
        servers.add(server);
        return server;
    }

    private String startZookeeper() throws Exception {
        File dir = folder.newFolder();
        // Port 0 for a free port, and at most 100 client connections.
        zookeeper = ServerCnxnFactory.createFactory(0, 100);
        // The same temporary folder holds snapshots and transaction logs; the tick time is 2000
        // ms.
        zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
        return "localhost:" + zookeeper.getLocalPort();
    }

    private static Configuration conf(String addresses) {
        Configuration conf = new Configuration();
        conf.set("token.server.rpc.address", addresses);
        return conf;
    }

    private static Configuration discovery(String quorum) {
        Configuration conf = new Configuration();
        conf.setBoolean("token.server.dynamic.discovery.enable", true);
        conf.set("guardian.zookeeper.quorum", quorum);
        return conf;
    }

    private static LoadBalanceTokenServerClientImpl client(Configuration conf) throws IOException {
        LoadBalanceTokenServerClientImpl client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        return client;
    }

    private static String user() throws IOException {
        return UserGroupInformation.getCurrentUser().getShortUserName();
    }

    // Each stand-in server numbers its tokens from 1, so equal numbers come from different servers.
    private static int sequenceNumber(Token<DelegationTokenIdentifier> token) throws IOException {
        DelegationTokenIdentifier id = new DelegationTokenIdentifier();
        // Decodes the identifier bytes carried in the token back into fields, so the sequence
        // number can be read.
        id.readFields(new DataInputStream(new ByteArrayInputStream(token.getIdentifier())));
        return id.getSequenceNumber();
    }

    @Test
    public void tokenIsIssuedRenewedAndCancelled() throws Exception {
        Configuration conf = conf(start(null).getAddress());
        Token<DelegationTokenIdentifier> token = client(conf).getDelegationToken(user());
        long before = Time.now();
        // Clients never init'ed take their settings from the conf passed.
        assertTrue(new LoadBalanceTokenServerClientImpl().renewDelegationToken(token, conf) > before);
        new LoadBalanceTokenServerClientImpl().cancelDelegationToken(token, conf);
        // Once the issuing server has cancelled the token, it refuses a renew and the client
        // reports IOException.
        assertThrows(IOException.class, () -> client(conf).renewDelegationToken(token, conf));
    }

    @Test
    public void stsCredentialsCarryTheRequestedScope() throws Exception {
        GetSTSResponse sts = client(conf(start(null).getAddress())).getSTS("region-1", "bucket-1", "data/");
        // The reply joins region, bucket and prefix with slashes, giving region-1/bucket-1/data/.
        assertTrue(sts.getSecurityToken().contains("region-1/bucket-1/data/"));
        assertTrue(sts.getExpirationTime() > Time.now());
    }

    @Test
    public void lakeFormationTokenCarriesAgencyAndUser() throws Exception {
        String token = client(conf(start(null).getAddress())).getToken("agency-1", "alice").getToken();
        assertTrue(token.contains("agency-1/alice"));
    }

    @Test
    public void groupNamesOfKnownAndUnknownUsers() throws Exception {
        LoadBalanceTokenServerClientImpl client = client(conf(start(null).getAddress()));
        // Needs the user running the tests to have at least one group on this host; an unknown
        // user fails in Groups and reaches the client as IOException.
        assertFalse(client.getGroupNames(user()).isEmpty());
        assertThrows(IOException.class, () -> client.getGroupNames("no-such-user-" + Time.now()));
    }

    @Test
    public void canonicalServiceNameIsResolved() throws Exception {
        Configuration conf = new Configuration();
        conf.set("token.server.dt.service.name", "localhost:26910");
        assertEquals("127.0.0.1:26910", client(conf).getCanonicalServiceName());
    }

    @Test
    public void serversFromConfiguration() throws Exception {
        // An address without a port takes the port from token.server.rpc.port.
        Configuration conf = conf("localhost");
        conf.set("token.server.rpc.port", start(null).getAddress().split(":")[1]);
        assertFalse(client(conf).getGroupNames(user()).isEmpty());

        assertEquals("token.server.rpc.address is not set",
                assertThrows(IOException.class, () -> client(new Configuration()).getGroupNames(user())).getMessage());
        // The list ";" splits into no usable address.
        assertEquals("No providers configured !",
                assertThrows(IOException.class, () -> client(conf(";")).getGroupNames(user())).getMessage());
        Configuration negative = conf("localhost:1");
        negative.setInt("token.server.client.failover.sleep.max.millis", -1);
        // The negative maximum sleep is rejected with IllegalStateException, either at init or on
        // the first call.
        assertThrows(IllegalStateException.class, () -> client(negative).getGroupNames(user()));
    }

    @Test
    public void failsOverToLiveServerAndAbortsWhenAllFail() throws Exception {
        StandInTokenServer stopped = start(null);
        String dead = stopped.getAddress();
        stopped.stop();
        StandInTokenServer live = start(null);
        LoadBalanceTokenServerClientImpl client = client(conf(dead + ";" + live.getAddress()));
        // Repeated calls all succeed even though the first listed server is down.
        for (int i = 0; i < 4; i++) {
            assertFalse(client.getGroupNames(user()).isEmpty());
        }
        live.stop();
        // With both servers down, the call gives up with IOException.
        assertThrows(IOException.class, () -> client.getGroupNames(user()));
    }

    @Test
    public void serversFromZookeeper() throws Exception {
        String quorum = startZookeeper();
        start(quorum);
        start(quorum);
        LoadBalanceTokenServerClientImpl client = client(discovery(quorum));
        // Both servers start numbering at 1, so two tokens both numbered 1 must come from
        // different servers.
        assertEquals(1, sequenceNumber(client.getDelegationToken(user())));
        assertEquals(1, sequenceNumber(client.getDelegationToken(user())));
        // Once the node list has been read, the client holds no ZooKeeper proxy.
        assertNull(client.zookeeperProxy);
    }

    @Test
    public void zookeeperFallsBackToConfiguration() throws Exception {
        // Nothing listens on port 1, and the 500 ms timeout keeps the failed connect short before
        // the client falls back to the configured address.
        Configuration conf = discovery("localhost:1");
        conf.set("token.server.rpc.address", start(null).getAddress());
        conf.setInt("guardian.zookeeper.connection.timeout.ms", 500);
        assertFalse(client(conf).getGroupNames(user()).isEmpty());
        // A znode whose only server has gone.
        conf.set("guardian.zookeeper.quorum", startZookeeper());
        // stop closes the server's Curator session, which removes its ephemeral child and leaves
        // the parent znode empty.
        start(conf.get("guardian.zookeeper.quorum")).stop();
        assertFalse(client(conf).getGroupNames(user()).isEmpty());
    }

    @Test
    public void closeClosesZookeeperProxy() throws Exception {
        Configuration conf = discovery(startZookeeper());
        LoadBalanceTokenServerClientImpl client = new LoadBalanceTokenServerClientImpl();
        // Puts a connected proxy straight into the package-visible field, without calling init.
        GuardianZookeeperProxy proxy = client.zookeeperProxy = new GuardianZookeeperProxy(conf, true);
        client.close();
        assertNull(client.zookeeperProxy);
        // A closed Curator client rejects further calls with IllegalStateException, which shows
        // close reached the proxy.
        assertThrows(IllegalStateException.class, () -> proxy.getTokenServerNodes(conf));
    }
}
