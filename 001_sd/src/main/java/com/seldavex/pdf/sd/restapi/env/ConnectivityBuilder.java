/*
 * Turns a connectivity form upload into a Connectivity. build() copies the address fields and the
 * auth type. Only when a user name is given does it also copy the password and store any uploaded
 * certificate file on disk, recording that file's path.
 */
package com.seldavex.pdf.sd.restapi.env;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.env.Connectivity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.springframework.web.multipart.MultipartFile;

class ConnectivityBuilder {

  private final ConnectivityFormMultipart multipart;

  public ConnectivityBuilder(ConnectivityFormMultipart multipart) {

    this.multipart = multipart;
  }

  public Connectivity build() throws IOException {
    Connectivity connectivity = new Connectivity();
    connectivity.setAlias(multipart.getAlias());
    connectivity.setHostname(multipart.getHostname());
    connectivity.setPort(multipart.getPort());

    String type = multipart.getAuthtype();
    connectivity.setType(type);
    String user = multipart.getUser();
    // With no user, the connectivity carries no credentials and any uploaded certificate is
    // ignored.
    if (StringUtils.isEmpty(user)) {
      return connectivity;
    }

    connectivity.setUser(user);
    connectivity.setPassword(multipart.getPassword());


    bindCert(connectivity);

    return connectivity;
  }

  private void bindCert(Connectivity connectivity) throws IOException {
    MultipartFile multipartFile = multipart.getCertfile();
    if (multipartFile == null) {
      return;
    }

    String certDir = StreamdocsUtils.connectivityCertsDir();
    // A random UUID name keeps uploads from overwriting each other, and the file's canonical path
    // is what gets stored on the connectivity.
    File certFile = new File(certDir, String.valueOf(UUID.randomUUID()));
    certFile.getParentFile().mkdirs();
    multipartFile.transferTo(certFile);

    connectivity.setCertLocation(certFile.getCanonicalPath());
  }

}
