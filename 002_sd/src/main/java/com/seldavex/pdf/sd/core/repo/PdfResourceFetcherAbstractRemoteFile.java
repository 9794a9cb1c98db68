/*
 * Shared base for remote fetchers, holding the settings set through the chained prefix and
 * useIdToPath calls. It also turns an authority string into an SSH session factory.
 * findSessionCreatable first looks the authority up as a connectivity alias and builds a session
 * from the stored record; if none exists, it parses the authority itself. A missing port, or one
 * below 1, falls back to the port the subclass constructor supplied.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.env.Config;
import com.seldavex.common.net.uri.UriAuthrity;
import com.seldavex.common.net.uri.UserInfo;
import com.seldavex.common.sftp.SSHSessionCreatable;
import com.seldavex.common.sftp.SSHUserPassSession;
import com.seldavex.common.sftp.SSHidentityFileSession;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.env.Connectivity;
import com.seldavex.pdf.sd.env.ConnectivityService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public abstract class PdfResourceFetcherAbstractRemoteFile implements PdfResourceFetchable {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected ApplicationContext actx;

    @Autowired
    @Qualifier("commonDao")
    protected CommonDao<Connectivity> connectivityDao;

    /**
     * Stored for subclasses; both setters return this so calls can be chained.
     */
    protected String prefix;

    protected boolean useIdToPath = false;

    @Autowired
    private ConnectivityService connectivityService;

    /**
     * Port used when neither the connectivity record nor the raw authority gives a positive port.
     */
    protected final int defaultPort;

    @Autowired
    protected IdHandler idHandler;

    protected PdfResourceFetcherAbstractRemoteFile(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public PdfResourceFetcherAbstractRemoteFile useIdToPath(boolean useIdToPath) {
        this.useIdToPath = useIdToPath;
        return this;
    }

    public PdfResourceFetcherAbstractRemoteFile prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public SSHSessionCreatable findSessionCreatable(String authority) {
        Connectivity connectivity = connectivityService.fetchByAlias(authority);

        if (null != connectivity) {
            return createSessionCreatable(connectivity);
        } else {
            return createSessionCreatableByRawAuthority(authority);
        }
    }

    /**
     * Chooses the session kind from the connectivity type. "cert" builds an identity-file session
     * from the certificate location, using the stored password as its passphrase. Null, "account"
     * or "none" build a user/password session, and any other type throws
     * BUSINESS_TYPE_UNSUPPORTED.
     */
    private SSHSessionCreatable createSessionCreatable(Connectivity connectivity) {
        if ("cert".equals(connectivity.getType())) {
            SSHidentityFileSession identityFileSession =
                    new SSHidentityFileSession(connectivity.getHostname(), port(connectivity.getPort()), connectivity.getCertLocation());

            identityFileSession.setUsername(connectivity.getUser());
            identityFileSession.setPasspharse(connectivity.getPassword());

            return identityFileSession;
        } else if (null == connectivity.getType() || "account".equals(connectivity.getType()) || "none".equals(connectivity.getType())) {
            return new SSHUserPassSession(connectivity.getHostname(), port(connectivity.getPort()), connectivity.getUser(), connectivity.getPassword());
        } else {
            throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED)
                .message("connectivityAuthentication type is wrong [type : %s]", connectivity.getType());

        }
    }

    /**
     * Used when no alias matches: the authority is parsed for hostname, port and optional user
     * info, and a missing or empty hostname throws BUSINESS_INVALID_ARGUMENT. The encoding comes
     * from the com.seldavex.pdf.ftp.default.encoding setting, falling back to UTF-8.
     */
    private SSHSessionCreatable createSessionCreatableByRawAuthority(String authority) {
        UriAuthrity uriAuthority = new UriAuthrity().authority(authority);
        if (null == uriAuthority.getHostname() || uriAuthority.getHostname().isEmpty()) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Abnormal authority[%s]", authority);
        }

        SSHUserPassSession session = new SSHUserPassSession();
        session.setHost(uriAuthority.getHostname());
        session.setPort(port(uriAuthority.getPort()));
        session.setEncoding(Config.getProperty("com.seldavex.pdf.ftp.default.encoding", "UTF-8"));
        UserInfo info = uriAuthority.getUserInfo();
        // Without user info, the session is returned with no credentials set.
        if (null != info) {
            session.setUserName(info.getName());
            session.setPassword(info.getPassword());
        }
        return session;
    }

    /**
     * For example, null or 0 gives defaultPort, while 2222 is kept as given.
     */
    private int port(Integer port) {
        if (null == port || port < 1) {
            return defaultPort;
        }
        return port;
    }
}
