// Stand-in for the maker's PKI signing module and the vendor module or HSM behind it: BouncyCastle CMS with keys kept on this machine.
package com.seldavex.security.pki;

import com.seldavex.security.LocalCredential;
import com.seldavex.security.pki.entity.CertificationInfo;
import com.seldavex.security.pki.entity.PkiProperty;
import com.seldavex.security.pki.entity.PkiResult;
import com.seldavex.security.pki.entity.PkiSignParam;
import com.seldavex.security.pki.entity.PkiValidationParam;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

class LocalPkiSigner implements PkiSignable {

	private static final String DEFAULT_CERT_ID = "default";

	private final PkiProperty property;

	LocalPkiSigner(PkiProperty property) {
		this.property = property;
	}

	@Override
	public PkiProperty getMeta() {
		return property;
	}

	/** Each certId has its own key and certificate (CN=certId), made on first use. */
	@Override
	public String generateSignValue(PkiSignParam param) {
		String certId = param.getCertId() == null || param.getCertId().isEmpty() ? DEFAULT_CERT_ID : param.getCertId();
		if (!certId.matches("[\\w-]+")) {
			throw new IllegalArgumentException("Malformed certId: " + certId);
		}
		String hash = param.getHash();
		byte[] digest = hash.matches("([0-9a-fA-F]{2})+") ? Hex.decode(hash) : Base64.getDecoder().decode(hash);
		// The content was digested by the caller: the signer is handed that digest instead of the content.
		DigestCalculatorProvider given = algorithm -> new DigestCalculator() {
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithm;
			}

			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			@Override
			public byte[] getDigest() {
				return digest;
			}
		};
		try {
			LocalCredential credential = LocalCredential.of("pki-" + certId, certId, false, true);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(given)
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(credential.key), credential.cert));
			generator.addCertificate(new JcaX509CertificateHolder(credential.cert));
			return Base64.getEncoder().encodeToString(generator.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to sign with certificate " + certId, e);
		}
	}

	/** VALID when the token signs the bytes of the content file with a certificate this server keeps. */
	@Override
	public PkiResult validation(PkiValidationParam param) {
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableFile(new File(param.getContentsFilePath())),
					Base64.getDecoder().decode(param.getSignToken()));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = signerCertificate(signed, signer);
			String certId = IETFUtils.valueToString(cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
			LocalCredential kept = certId.matches("[\\w-]+") ? LocalCredential.of("pki-" + certId, certId, false, false) : null;
			boolean valid = kept != null && Arrays.equals(kept.cert.getEncoded(), cert.getEncoded())
					&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
			return valid ? PkiResult.VALID : PkiResult.INVALID;
		} catch (Exception e) {
			return PkiResult.INVALID;
		}
	}

	@Override
	public CertificationInfo extractCertificationInfo(String signToken) {
		try {
			CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(signToken));
			X509CertificateHolder cert = signerCertificate(signed, signed.getSignerInfos().getSigners().iterator().next());
			return new CertificationInfo(cert.getSubject().toString(), cert.getIssuer().toString(),
					cert.getSerialNumber().toString(16), cert.getNotBefore(), cert.getNotAfter());
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable sign token", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static X509CertificateHolder signerCertificate(CMSSignedData signed, SignerInformation signer) {
		return (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
	}
}
