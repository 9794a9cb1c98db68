/*
 * Deprecated contract for finding an SSH session creator by auth URI and exposing a map of them.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.sftp.SSHSessionCreatable;

import java.util.Map;

@Deprecated
 public interface RemoteAuthRepo {
    SSHSessionCreatable find(String authUri);

    @Deprecated
    Map<String, SSHSessionCreatable> authMap();
}
