// Stand-in for the key store of the signing modules (an HSM or a vendor's store): an RSA key and a self-signed certificate made and kept on this machine.
package com.seldavex.security;

import com.seldavex.common.env.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalCredential {

	public final PrivateKey key;
	public final X509Certificate cert;

	private LocalCredential(PrivateKey key, X509Certificate cert) {
		this.key = key;
		this.cert = cert;
	}

	/**
	 * The credential kept as name.key (PKCS#8) and name.crt (DER) in the home folder's signature-keys. When they are
	 * missing it is made with the subject CN=commonName if create is set, and null is returned otherwise.
	 */
	public static synchronized LocalCredential of(String name, String commonName, boolean timeStamping, boolean create) {
		File dir = new File(Config.getProperty("streamdocs.home") + "/signature-keys");
		File keyFile = new File(dir, name + ".key"), certFile = new File(dir, name + ".crt");
		try {
			if (!keyFile.isFile() || !certFile.isFile()) {
				if (!create) return null;
				generate(keyFile, certFile, commonName, timeStamping);
			}
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
			try (InputStream in = new FileInputStream(certFile)) {
				return new LocalCredential(key, (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		} catch (IOException | GeneralSecurityException | OperatorCreationException e) {
			throw new IllegalStateException("Failed to prepare the signing key " + name + " in " + dir, e);
		}
	}

	private static void generate(File keyFile, File certFile, String commonName, boolean timeStamping)
			throws IOException, GeneralSecurityException, OperatorCreationException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				new Date(now - 60_000L), new Date(now + 10 * 365 * 86_400_000L), subject, pair.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		if (timeStamping) {
			// RFC 3161 2.3: a TSA certificate has only this purpose, marked critical.
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		byte[] cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
		Files.createDirectories(keyFile.getParentFile().toPath());
		Files.write(certFile.toPath(), cert);
		Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
		keyFile.setReadable(false, false);
		keyFile.setReadable(true, true);
	}
}
