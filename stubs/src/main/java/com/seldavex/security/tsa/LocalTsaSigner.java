// Stand-in for the maker's TSA signing module and the RFC 3161 time-stamp server it asks: PDFBox adds a document time-stamp, BouncyCastle issues it locally.
package com.seldavex.security.tsa;

import com.seldavex.security.LocalCredential;
import com.seldavex.security.tsa.entity.TsaProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

class LocalTsaSigner implements TsaSignable {

	private static final String SUB_FILTER = "ETSI.RFC3161";
	/** The TSA policy stated in each token: anyPolicy, as the local authority has no policy of its own. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");
	private static final String KEY_NAME = "tsa";

	private final SecureRandom random = new SecureRandom();
	private final TsaProperty property;

	LocalTsaSigner(TsaProperty property) {
		this.property = property;
	}

	@Override
	public TsaProperty getMeta() {
		return property;
	}

	@Override
	public void sign(File src, File dest) {
		dest.getAbsoluteFile().getParentFile().mkdirs();
		try (PDDocument document = Loader.loadPDF(src); OutputStream out = new FileOutputStream(dest)) {
			PDSignature signature = new PDSignature();
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName(SUB_FILTER));
			document.addSignature(signature, this::timeStamp);
			document.saveIncremental(out);
		} catch (IOException e) {
			// A half-written dest would be taken for a signed copy later.
			dest.delete();
			throw new UncheckedIOException("Failed to time-stamp " + src, e);
		}
	}

	/** Asks the local authority for a time-stamp token over the signed byte ranges. */
	private byte[] timeStamp(InputStream content) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.readAllBytes());
			TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
			requests.setCertReq(true);
			TimeStampRequest request = requests.generate(TSPAlgorithms.SHA256, digest, new BigInteger(64, random));

			LocalCredential tsa = LocalCredential.of(KEY_NAME, "Local Time-Stamp Authority", true, true);
			DigestCalculator certIdDigest = new JcaDigestCalculatorProviderBuilder().build()
					.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.key, tsa.cert), certIdDigest, POLICY);
			tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsa.cert)));
			TimeStampResponse response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
					.generate(request, new BigInteger(64, random), new Date());
			response.validate(request);
			return response.getTimeStampToken().getEncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("The local time-stamp authority failed", e);
		}
	}

	/** Checks the last document time-stamp: it covers the whole file, matches its bytes and is signed by the local authority. */
	@Override
	public TsaValidation verify(File pdf) {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature signature = null;
			for (PDSignature s : document.getSignatureDictionaries()) {
				if (SUB_FILTER.equals(s.getSubFilter())) signature = s;
			}
			if (signature == null) {
				return new TsaValidation(TsaResult.N, "No document time-stamp.");
			}
			byte[] file = Files.readAllBytes(pdf.toPath());
			int[] range = signature.getByteRange();
			if (range.length != 4 || range[0] != 0 || (long) range[2] + range[3] != file.length) {
				return new TsaValidation(TsaResult.F, "The document was changed after the time-stamp.");
			}
			TimeStampToken token = new TimeStampToken(new CMSSignedData(signature.getContents(file)));
			DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(token.getTimeStampInfo().getHashAlgorithm());
			digest.getOutputStream().write(signature.getSignedContent(file));
			if (!Arrays.equals(digest.getDigest(), token.getTimeStampInfo().getMessageImprintDigest())) {
				return new TsaValidation(TsaResult.F, "The time-stamp does not match the document.");
			}
			@SuppressWarnings("unchecked")
			X509CertificateHolder signer = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
			LocalCredential tsa = LocalCredential.of(KEY_NAME, null, true, false);
			if (tsa == null || !Arrays.equals(tsa.cert.getEncoded(), signer.getEncoded())) {
				return new TsaValidation(TsaResult.F, "The time-stamp was not issued by this server's authority.");
			}
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(signer));
			return new TsaValidation(TsaResult.S, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(token.getTimeStampInfo().getGenTime()));
		} catch (Exception e) {
			return new TsaValidation(TsaResult.F, "The time-stamp could not be verified: " + e.getMessage());
		}
	}
}
