/*
 * Builds and starts a Curator client for guardian.zookeeper.quorum, optionally waits for it to
 * connect, and then lists the children of the token-server znode as host:port strings. The
 * constructor either hands back a started client or closes it and throws, so getTokenServerNodes
 * always runs on a started client until close ends the session.
 */
package com.huawei.guardian.common.zookeeper;

import com.huawei.guardian.common.GuardianZookeeperException;

import java.util.concurrent.TimeUnit;

import mrs.guardian.shaded.org.apache.curator.framework.CuratorFramework;
import mrs.guardian.shaded.org.apache.curator.framework.CuratorFrameworkFactory;
import mrs.guardian.shaded.org.apache.curator.retry.ExponentialBackoffRetry;

import org.apache.hadoop.conf.Configuration;

// Reads the token servers that register themselves in ZooKeeper, through the relocated Curator.
public class GuardianZookeeperProxy {
    private final CuratorFramework client;

    public GuardianZookeeperProxy(Configuration conf, boolean waitConnected) throws GuardianZookeeperException {
        String quorum = conf.getTrimmed("guardian.zookeeper.quorum", "");
        if (quorum.isEmpty()) {
            throw new GuardianZookeeperException("guardian.zookeeper.quorum is not set");
        }
        // One value, default 15000 ms, bounds both Curator's connection attempt and the blocking
        // wait below.
        int timeout = conf.getInt("guardian.zookeeper.connection.timeout.ms", 15000);
        client = CuratorFrameworkFactory.builder()
                .connectString(quorum)
                .connectionTimeoutMs(timeout)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                .build();
        client.start();
        boolean connected = false;
        try {
            // With waitConnected false this is true at once and no wait happens, so the
            // constructor returns even if ZooKeeper is down.
            connected = !waitConnected || client.blockUntilConnected(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; connected stays false, so an interrupted wait ends in
            // the exception below.
            Thread.currentThread().interrupt();
        }
        if (!connected) {
            // Closes the client that was already started before throwing, since the caller never
            // receives it and could not close it.
            client.close();
            throw new GuardianZookeeperException("Failed to connect to zookeeper " + quorum);
        }
    }

    // Each child of the znode is one token server's host:port.
    public String[] getTokenServerNodes(Configuration conf) throws Exception {
        // The znode path defaults to the one the server registers under; an empty parent gives an
        // empty array.
        return client.getChildren()
                .forPath(conf.get("token.server.zookeeper.znode", "/guardian/tokenserver"))
                .toArray(new String[0]);
    }

    public void close() {
        client.close();
    }
}
