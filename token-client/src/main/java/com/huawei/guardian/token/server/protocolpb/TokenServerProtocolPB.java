/*
 * Makes the generated blocking protobuf service a Hadoop RPC protocol; client and server must
 * agree on this name and version.
 */
package com.huawei.guardian.token.server.protocolpb;

import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolProtos.TokenServerProtocolService;

import org.apache.hadoop.ipc.ProtocolInfo;

@ProtocolInfo(protocolName = "com.huawei.guardian.token.server.protocol.TokenServerProtocol", protocolVersion = 1)
public interface TokenServerProtocolPB extends TokenServerProtocolService.BlockingInterface {
}
