package com.huawei.guardian.token.server.protocol;

import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;

/**
 * Java-level form of the token protocol, using Hadoop Text and Token types and plain request and
 * response beans. TokenServerProtocolTranslatorPB implements it by turning each call into the
 * protobuf messages of TokenServerProtocolPB and its replies back into these types. Remote
 * failures reach callers as IOException.
 */
public interface TokenServerProtocol {
    Token<DelegationTokenIdentifier> getDelegationToken(Text renewer) throws IOException;

    // Returns the new expiry time.
    long renewDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException;

    void cancelDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException;

    GetSTSResponse getSTS(GetSTSRequest request) throws IOException;

    GetTokenResponse getLakeFormationToken(GetTokenRequest request) throws IOException;

    List<String> getGroupNames(String userName) throws IOException;
}
