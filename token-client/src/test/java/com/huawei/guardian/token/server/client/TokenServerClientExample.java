/*
 * Runs each TokenServerClient call once against servers named on the command line: settings come
 * from key=value arguments, then the service name is printed, a delegation token for the current
 * user is obtained, renewed and cancelled, STS credentials and a lake-formation token are fetched,
 * the user's groups are listed, and the client is closed.
 */
package com.huawei.guardian.token.server.client;

import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;

// Example: each argument is a setting, e.g. token.server.rpc.address=localhost:26902
public class TokenServerClientExample {
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        for (String arg : args) {
            // The limit of 2 keeps any further '=' inside the value; an argument with no '='
            // leaves setting[1] missing and throws ArrayIndexOutOfBoundsException.
            String[] setting = arg.split("=", 2);
            conf.set(setting[0], setting[1]);
        }
        String user = UserGroupInformation.getCurrentUser().getShortUserName();
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        System.out.println("service name: " + client.getCanonicalServiceName());
        Token<DelegationTokenIdentifier> token = client.getDelegationToken(user);
        System.out.println("delegation token: " + token.encodeToUrlString());
        // Renew returns the new expiry in epoch milliseconds, so Date can print it.
        System.out.println("renewed until: " + new Date(client.renewDelegationToken(token, conf)));
        // Cancels the token only after renewing it.
        client.cancelDelegationToken(token, conf);
        System.out.println("cancelled");
        GetSTSResponse sts = client.getSTS("region-1", "bucket-1", "data/");
        System.out.println("STS: " + sts.getAccessKey() + " " + sts.getSecretKey() + " " + sts.getSecurityToken()
                + " until " + new Date(sts.getExpirationTime()));
        GetTokenResponse lakeFormation = client.getToken("agency-1", user);
        System.out.println("lake-formation token: " + lakeFormation.getToken() + " until "
                + new Date(lakeFormation.getExpirationTime()));
        System.out.println("groups of " + user + ": " + client.getGroupNames(user));
        client.close();
    }
}
