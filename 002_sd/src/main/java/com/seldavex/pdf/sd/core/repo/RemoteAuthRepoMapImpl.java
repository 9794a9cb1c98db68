/*
 * Deprecated holder of a map of SSH session creators. setAuthMap replaces or clears the map and
 * authMap returns it directly, while find always throws UnsupportedOperationException, so lookups
 * can only go through the map.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.sftp.SSHSessionCreatable;

import java.util.HashMap;
import java.util.Map;

@Deprecated
 class RemoteAuthRepoMapImpl implements RemoteAuthRepo {
    private Map<String, SSHSessionCreatable> authMap = new HashMap<String, SSHSessionCreatable>();

    public RemoteAuthRepoMapImpl setDefaultPort(int defaultPort) {
        return this;
    }

    /**
     * A null argument empties the current map in place. Any other map is adopted by reference, so
     * later changes by the caller show through.
     */
    public RemoteAuthRepoMapImpl setAuthMap(Map<String, SSHSessionCreatable> authMap) {
        if (null == authMap) {
            if (this.authMap != null) {
                this.authMap.clear();
            } else {
                this.authMap = new HashMap<String, SSHSessionCreatable>();
            }

        } else {
            this.authMap = authMap;
        }

        return this;
    }

    @Deprecated
    @Override
    public Map<String, SSHSessionCreatable> authMap() {
        return authMap;
    }

    @Override
    public SSHSessionCreatable find(String authUri) {
        throw new UnsupportedOperationException("Deprecated. 5.14.0.0-develop");
    }
}
