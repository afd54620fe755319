/*
 * Lake-formation token string and its expiry in epoch milliseconds, copied by the translator from
 * the protobuf reply.
 */
package com.huawei.guardian.token.server.security.token;

public class GetTokenResponse {
    private String token;
    private long expirationTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
}
