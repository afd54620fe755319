/*
 * Hadoop delegation token identifier for this service; owner, renewer, real user, dates and
 * sequence number come from the base class, and getKind always returns the fixed kind. The empty
 * constructor lets readFields and the secret manager's createIdentifier fill an instance.
 */
package com.huawei.guardian.token.server.security.token;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier;

public class DelegationTokenIdentifier extends AbstractDelegationTokenIdentifier {
    public static final Text KIND_NAME = new Text("GUARDIAN_DELEGATION_TOKEN");

    public DelegationTokenIdentifier() {
    }

    public DelegationTokenIdentifier(Text owner, Text renewer, Text realUser) {
        super(owner, renewer, realUser);
    }

    @Override
    public Text getKind() {
        return KIND_NAME;
    }
}
