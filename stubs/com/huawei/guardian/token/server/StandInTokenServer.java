/*
 * Serves the token protocol over Hadoop protobuf RPC from one in-process server, optionally
 * registered in ZooKeeper as an ephemeral child named by its host:port, which goes away when stop
 * closes the session. Delegation tokens are issued, renewed and cancelled by an in-memory secret
 * manager with hourly key roll and renew interval and a 24-hour lifetime, so a token is known only
 * to the server that issued it, and each server numbers its own tokens. STS and lake-formation
 * replies are random strings that embed the caller and request fields and last one hour; groups
 * come from Hadoop's Groups mapping.
 */
package com.huawei.guardian.token.server;

import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolPB;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolProtos.*;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import mrs.guardian.shaded.org.apache.curator.framework.CuratorFramework;
import mrs.guardian.shaded.org.apache.curator.framework.CuratorFrameworkFactory;
import mrs.guardian.shaded.org.apache.curator.retry.ExponentialBackoffRetry;
import mrs.guardian.shaded.org.apache.zookeeper.CreateMode;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufRpcEngine2;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenSecretManager;
import org.apache.hadoop.thirdparty.protobuf.RpcController;
import org.apache.hadoop.thirdparty.protobuf.ServiceException;
import org.apache.hadoop.util.functional.CallableRaisingIOE;

// Stand-in token server for tests and the README, not the real one. STS credentials and
// lake-formation tokens come from a sign-in service in truth, so here they are random.
public class StandInTokenServer implements TokenServerProtocolPB {
    private static final long HOUR = 3600000L;

    private final AbstractDelegationTokenSecretManager<DelegationTokenIdentifier> secretManager =
            new AbstractDelegationTokenSecretManager<DelegationTokenIdentifier>(HOUR, 24 * HOUR, HOUR, HOUR) {
                @Override
                public DelegationTokenIdentifier createIdentifier() {
                    return new DelegationTokenIdentifier();
                }
            };
    private final Groups groups;
    private final RPC.Server server;
    private CuratorFramework zookeeper;

    // hostPort may take port 0; zkQuorum, when not null, is where the server registers itself.
    public StandInTokenServer(Configuration conf, String hostPort, String zkQuorum) throws Exception {
        groups = Groups.getUserToGroupsMappingService(conf);
        secretManager.startThreads();
        RPC.setProtocolEngine(conf, TokenServerProtocolPB.class, ProtobufRpcEngine2.class);
        InetSocketAddress address = NetUtils.createSocketAddr(hostPort);
        server = new RPC.Builder(conf).setProtocol(TokenServerProtocolPB.class)
                .setInstance(TokenServerProtocolService.newReflectiveBlockingService(this))
                .setBindAddress(address.getHostName()).setPort(address.getPort()).build();
        server.start();
        if (zkQuorum != null) {
            zookeeper = CuratorFrameworkFactory.newClient(zkQuorum, new ExponentialBackoffRetry(1000, 3));
            zookeeper.start();
            zookeeper.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(
                    conf.get("token.server.zookeeper.znode", "/guardian/tokenserver") + "/" + getAddress());
        }
    }

    public String getAddress() {
        return server.getListenerAddress().getHostName() + ":" + server.getListenerAddress().getPort();
    }

    public void stop() {
        if (zookeeper != null) {
            zookeeper.close();
        }
        server.stop();
        secretManager.stopThreads();
    }

    // Arguments: host:port [zookeeper quorum]
    public static void main(String[] args) throws Exception {
        StandInTokenServer standIn = new StandInTokenServer(new Configuration(), args[0], args.length > 1 ? args[1] : null);
        System.out.println("Stand-in token server listening on " + standIn.getAddress());
        standIn.server.join();
    }

    private static <T> T serve(CallableRaisingIOE<T> call) throws ServiceException {
        try {
            return call.apply();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    private static Token<DelegationTokenIdentifier> decode(String encoded) throws IOException {
        Token<DelegationTokenIdentifier> token = new Token<>();
        token.decodeFromUrlString(encoded);
        return token;
    }

    private static String caller() {
        return Server.getRemoteUser().getUserName();
    }

    @Override
    public TokenProto getDelegationToken(RpcController controller,
            GetDelegationTokenRequestProto request) throws ServiceException {
        DelegationTokenIdentifier id = new DelegationTokenIdentifier(new Text(caller()), new Text(request.getRenewer()), null);
        return serve(() -> TokenProto.newBuilder()
                .setToken(new Token<>(id, secretManager).encodeToUrlString()).build());
    }

    @Override
    public RenewDelegationTokenResponseProto renewDelegationToken(RpcController controller,
            TokenProto request) throws ServiceException {
        return serve(() -> RenewDelegationTokenResponseProto.newBuilder().setNewExpiryTime(
                secretManager.renewToken(decode(request.getToken()), Server.getRemoteUser().getShortUserName())).build());
    }

    @Override
    public CancelDelegationTokenResponseProto cancelDelegationToken(RpcController controller,
            TokenProto request) throws ServiceException {
        return serve(() -> {
            secretManager.cancelToken(decode(request.getToken()), caller());
            return CancelDelegationTokenResponseProto.getDefaultInstance();
        });
    }

    @Override
    public GetSTSResponseProto getSTS(RpcController controller, GetSTSRequestProto request) {
        return GetSTSResponseProto.newBuilder()
                .setAccessKey(UUID.randomUUID().toString())
                .setSecretKey(UUID.randomUUID().toString())
                .setSecurityToken(caller() + "@" + request.getRegion() + "/" + request.getBucketName() + "/"
                        + request.getAllowPrefix() + "#" + UUID.randomUUID())
                .setExpirationTime(System.currentTimeMillis() + HOUR).build();
    }

    @Override
    public GetTokenResponseProto getLakeFormationToken(RpcController controller, GetTokenRequestProto request) {
        return GetTokenResponseProto.newBuilder()
                .setToken(caller() + "@" + request.getAgency() + "/" + request.getUserName() + "#" + UUID.randomUUID())
                .setExpirationTime(System.currentTimeMillis() + HOUR).build();
    }

    @Override
    public GetGroupNamesResponseProto getGroupNames(RpcController controller, GetGroupNamesRequestProto request)
            throws ServiceException {
        return serve(() -> GetGroupNamesResponseProto.newBuilder()
                .addAllGroups(groups.getGroups(request.getUserName())).build());
    }
}
