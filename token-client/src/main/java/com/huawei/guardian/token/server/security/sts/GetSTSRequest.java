/*
 * Mutable bean for the region, bucket and allowed prefix of an STS request; the translator copies
 * all three into protobuf setters, which reject null, so each must be set before calling getSTS.
 */
package com.huawei.guardian.token.server.security.sts;

public class GetSTSRequest {
    private String region;
    private String bucketName;
    private String allowPrefix;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAllowPrefix() {
        return allowPrefix;
    }

    public void setAllowPrefix(String allowPrefix) {
        this.allowPrefix = allowPrefix;
    }
}
