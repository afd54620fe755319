package com.huawei.guardian.token.server.client;

import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.token.Token;

/**
 * Client API for the token service: after init with a Configuration, it fetches delegation tokens,
 * STS credentials, lake-formation tokens (getToken) and group names, then close releases it. Renew
 * and cancel take a Configuration of their own; the tests show they work on a client that was
 * never initialised. IOException reports failures.
 */
public interface TokenServerClient {
    void init(Configuration conf) throws IOException;

    Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException;

    String getCanonicalServiceName();

    long renewDelegationToken(Token<?> token, Configuration configuration) throws IOException;

    Void cancelDelegationToken(Token<?> token, Configuration configuration) throws IOException;

    GetSTSResponse getSTS(String region, String bucketName, String allowPrefix) throws IOException;

    void close();

    GetTokenResponse getToken(String agency, String userName) throws IOException;

    List<String> getGroupNames(String userName) throws IOException;
}
