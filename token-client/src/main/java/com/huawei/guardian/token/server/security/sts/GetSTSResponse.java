/*
 * Mutable bean the translator fills from the STS reply: access key, secret key, security token and
 * expiry.
 */
package com.huawei.guardian.token.server.security.sts;

public class GetSTSResponse {
    private String accessKey;
    private String secretKey;
    private String securityToken;
    /**
     * Epoch milliseconds: tests compare it with Time.now() and the example wraps it in a Date.
     */
    private long expirationTime;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
}
