/*
 * Mutable bean for the agency and user name of a lake-formation token request; both must be
 * non-null before the translator's protobuf setters see them.
 */
package com.huawei.guardian.token.server.security.token;

public class GetTokenRequest {
    private String agency;
    private String userName;

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
