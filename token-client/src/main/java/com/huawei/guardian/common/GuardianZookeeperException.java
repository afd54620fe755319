/*
 * Checked exception the ZooKeeper proxy throws when the quorum is unset or cannot be reached.
 */
package com.huawei.guardian.common;

public class GuardianZookeeperException extends Exception {
    public GuardianZookeeperException(String message) {
        super(message);
    }
}
