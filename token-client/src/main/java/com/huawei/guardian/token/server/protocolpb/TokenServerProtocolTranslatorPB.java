/*
 * Adapts TokenServerProtocol calls to the protobuf RPC proxy. Each method builds a request message
 * from its arguments, calls the proxy inside ShadedProtobufHelper.ipc, and copies the reply into a
 * Hadoop Token or a response bean. Delegation tokens travel as strings from encodeToUrlString and
 * are rebuilt with decodeFromUrlString. The RpcController argument is always null, because the
 * Hadoop RPC engine supplies the call context.
 */
package com.huawei.guardian.token.server.protocolpb;

import static org.apache.hadoop.ipc.internal.ShadedProtobufHelper.ipc;

import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolProtos.*;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;

// Client side of TokenServerProtocolPB: a ServiceException comes back as its IOException.
public class TokenServerProtocolTranslatorPB implements TokenServerProtocol {
    /**
     * The proxy from the Hadoop RPC layer; this class only forwards calls to it and keeps no other
     * state.
     */
    private final TokenServerProtocolPB rpcProxy;

    public TokenServerProtocolTranslatorPB(TokenServerProtocolPB proxy) {
        this.rpcProxy = proxy;
    }

    @Override
    public Token<DelegationTokenIdentifier> getDelegationToken(Text renewer) throws IOException {
        // An empty token is filled in place from the URL-safe string the server returns.
        Token<DelegationTokenIdentifier> token = new Token<>();
        // renewer must not be null: toString is called on it, and protobuf setters also reject
        // null strings.
        token.decodeFromUrlString(ipc(() -> rpcProxy.getDelegationToken(null,
                GetDelegationTokenRequestProto.newBuilder().setRenewer(renewer.toString()).build())).getToken());
        return token;
    }

    @Override
    public long renewDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        TokenProto request = TokenProto.newBuilder().setToken(token.encodeToUrlString()).build();
        // The returned expiry is whatever the server's secret manager set, in epoch milliseconds.
        return ipc(() -> rpcProxy.renewDelegationToken(null, request)).getNewExpiryTime();
    }

    @Override
    public void cancelDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        TokenProto request = TokenProto.newBuilder().setToken(token.encodeToUrlString()).build();
        // The reply carries no fields, so it is discarded; only a failure matters, and it arrives
        // as IOException.
        ipc(() -> rpcProxy.cancelDelegationToken(null, request));
    }

    @Override
    public GetSTSResponse getSTS(GetSTSRequest request) throws IOException {
        // Region, bucket name and allow prefix must all be non-null, because generated protobuf
        // setters throw NullPointerException on null.
        GetSTSRequestProto proto = GetSTSRequestProto.newBuilder()
                .setRegion(request.getRegion())
                .setBucketName(request.getBucketName())
                .setAllowPrefix(request.getAllowPrefix()).build();
        GetSTSResponseProto answer = ipc(() -> rpcProxy.getSTS(null, proto));
        // Each field is copied separately; a field the reply leaves unset comes through as
        // protobuf's default, an empty string or 0.
        GetSTSResponse response = new GetSTSResponse();
        response.setAccessKey(answer.getAccessKey());
        response.setSecretKey(answer.getSecretKey());
        response.setSecurityToken(answer.getSecurityToken());
        response.setExpirationTime(answer.getExpirationTime());
        return response;
    }

    @Override
    public GetTokenResponse getLakeFormationToken(GetTokenRequest request) throws IOException {
        // Agency and user name must be non-null for the same reason as the STS request.
        GetTokenRequestProto proto = GetTokenRequestProto.newBuilder()
                .setAgency(request.getAgency())
                .setUserName(request.getUserName()).build();
        GetTokenResponseProto answer = ipc(() -> rpcProxy.getLakeFormationToken(null, proto));
        GetTokenResponse response = new GetTokenResponse();
        response.setToken(answer.getToken());
        response.setExpirationTime(answer.getExpirationTime());
        return response;
    }

    @Override
    public List<String> getGroupNames(String userName) throws IOException {
        // Returns the repeated groups field of the reply as the generated message exposes it, a
        // read-only list.
        return ipc(() -> rpcProxy.getGroupNames(null,
                GetGroupNamesRequestProto.newBuilder().setUserName(userName).build())).getGroupsList();
    }
}
