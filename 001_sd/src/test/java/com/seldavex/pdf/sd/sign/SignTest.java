/*
 * Uploads a one-page PDF through the REST API and exercises the PKI and TSA endpoints under
 * /v4/documents/{id}. Each test checks the HTTP answers and then the stored PdfResource, looked up
 * by id in PdfResourceManager: its version count and its file bytes. The signed bytes are then
 * checked independently with PDFBox and Bouncy Castle.
 */
package com.seldavex.pdf.sd.sign;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.gson.JsonParser;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.security.pki.PkiSignable;
import com.seldavex.security.pki.entity.PkiSignParam;

/**
 * PKI signing, verifying and locking, and TSA time stamps, on documents registered through the REST API.
 */
public class SignTest extends ServerContextTest {

	/**
	 * A null body sends the request through as(request), and a non-null body is attached as JSON
	 * through json(request, json).
	 */
	private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
		return mvc.perform(json == null ? as(request) : json(request, json));
	}

	/**
	 * Registers a fresh one-page PDF named a.pdf and returns the id the API assigns to it.
	 */
	private String upload() throws Exception {
		return upload("a.pdf", onePagePdf());
	}

	private PdfResource stored(String id) {
		return context.getBean(PdfResourceManager.class).fetchWithStreamdocsId(id);
	}

	/**
	 * Posts to /v4/documents/{id}/pki/{command}; the command may contain a slash, as in sign/alice
	 * or lock/start.
	 */
	private ResultActions pki(String id, String command, String json) throws Exception {
		return call(post("/v4/documents/" + id + "/pki/" + command), json);
	}

	@Test
	public void serverSignAddsAVersionWhoseSignatureCoversItsByteRange() throws Exception {
		String id = upload();
		pki(id, "sign", "[{\"title\":\"sig1\"}]").andExpect(jsonPath("$.result").value(true));
		PdfResource pdf = stored(id);
		// The first signature raises the version from the uploaded 0 to 1.
		assertEquals(1, pdf.getVersion());
		byte[] file = Files.readAllBytes(pdf.resource().toPath());
		try (PDDocument doc = Loader.loadPDF(file)) {
			assertEquals("sig1", doc.getSignatureFields().get(0).getPartialName());
			PDSignature signature = doc.getLastSignatureDictionary();
			// getSignedContent yields the bytes covered by the ByteRange and getContents yields
			// the CMS blob, so this is a detached-signature check over exactly the signed range.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(file)), signature.getContents(file));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			// The certificate is picked from the embedded set by the signer's id, then used to
			// verify the signer.
			X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
		// The sign/alice variant adds a second signature, which makes version 2.
		pki(id, "sign/alice", "[{\"title\":\"sig2\"}]").andExpect(status().isOk());
		assertEquals(2, stored(id).getVersion());
	}

	@Test
	public void clientSignsThePreoccupiedHashAndInjectsIt() throws Exception {
		String id = upload();
		String body = pki(id, "preoccupy", "[{\"title\":\"mine\"}]").andReturn().getResponse().getContentAsString();
		// The byteRange value is the SHA-256 hex of the preoccupy.pdf.con file in the inject
		// directory, as the next assertion proves.
		String hash = JsonParser.parseString(body).getAsJsonObject().get("byteRange").getAsString();
		File con = new File(SignPathUtil.getPKIInjectDirPath(stored(id)), "preoccupy.pdf.con");
		assertEquals(org.apache.commons.codec.digest.DigestUtils.sha256Hex(Files.readAllBytes(con.toPath())), hash);
		// The PkiSignable bean signs that hash as a client would, and inject places the result
		// into the field reserved under the title mine.
		String signData = context.getBean(PkiSignable.class).generateSignValue(PkiSignParam.from(hash, "client"));
		pki(id, "inject", "{\"signData\":\"" + signData + "\",\"signTitle\":\"mine\"}").andExpect(jsonPath("$.result").value(true));
		assertEquals(1, stored(id).getVersion());
		pki(id, "verify", "{\"signTitle\":[\"mine\"]}").andExpect(jsonPath("$.mine").value("VALID"));
	}

	@Test
	public void verifyAndExtractCertFollowTheSignedBytes() throws Exception {
		String id = upload();
		pki(id, "sign", "[{\"title\":\"sig1\"}]");
		pki(id, "verify", "{\"signTitle\":[\"sig1\"]}").andExpect(jsonPath("$.sig1").value("VALID"));
		pki(id, "extract-cert", "{\"signTitle\":[\"sig1\"]}").andExpect(jsonPath("$.sig1.subject").value("CN=default"))
				.andExpect(jsonPath("$.sig1.issuer").value("CN=default")).andExpect(jsonPath("$.sig1.notAfter").exists());
		// A title that names no signature field makes verify fail with 500.
		pki(id, "verify", "{\"signTitle\":[\"nope\"]}").andExpect(status().isInternalServerError());

		// A byte of the binary comment after the header, inside the signed range.
		byte[] changed = Files.readAllBytes(stored(id).resource().toPath());
		changed[10] ^= 1;
		// The altered bytes are uploaded as a new document, so the signed original stays
		// unchanged.
		pki(upload("a.pdf", changed), "verify", "{\"signTitle\":[\"sig1\"]}").andExpect(jsonPath("$.sig1").value("INVALID"));
	}

	@Test
	public void lockStartsOnceExtendsAndEndsOnce() throws Exception {
		String id = upload();
		// The first start takes the lock and reports PKI_PASS_NEW_PDF; while the lock is held, a
		// second start reports PKI_LOCKING_PDF.
		pki(id, "lock/start", null).andExpect(jsonPath("$.lockState").value("PKI_PASS_NEW_PDF"));
		pki(id, "lock/start", null).andExpect(jsonPath("$.lockState").value("PKI_LOCKING_PDF"));
		pki(id, "lock/extend", null).andExpect(jsonPath("$.extended").value(true));
		pki(id, "lock/end", null).andExpect(jsonPath("$.deleted").value(true));
		// Ending twice shows that only the first end finds a lock file to delete.
		pki(id, "lock/end", null).andExpect(jsonPath("$.deleted").value(false));

		// The lock file can't be written (a folder stands in its place) until just before the last retry.
		File blocked = new File(StreamdocsUtils.pkiLockingDirPath(), id + ".lock");
		// mkdirs succeeds only because the lock end above left no file at this path.
		assertTrue(blocked.mkdirs());
		new Thread(() -> {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
			blocked.delete();
		}).start();
		// This start passes only if lock/start keeps retrying for longer than the 2500 ms the
		// thread waits before removing the folder.
		pki(id, "lock/start", null).andExpect(jsonPath("$.lockState").value("PKI_PASS_NEW_PDF"));
	}

	@Test
	public void tsaStampsVerifiesAndDownloadsAStampedCopy() throws Exception {
		String id = upload();
		// An unstamped document verifies with validity N, and after tsa/sign it verifies with S
		// and a UTC time in the text.
		call(post("/v4/documents/" + id + "/tsa/verify"), null).andExpect(jsonPath("$.validations[0].validity").value("N"));
		call(post("/v4/documents/" + id + "/tsa/sign"), null).andExpect(jsonPath("$.result").value(true));
		// The stamped bytes are kept so that the download can be shown to leave the stored file as
		// it was.
		byte[] stamped = Files.readAllBytes(stored(id).resource().toPath());
		call(post("/v4/documents/" + id + "/tsa/verify"), null).andExpect(jsonPath("$.validations[0].validity").value("S"))
				.andExpect(jsonPath("$.validations[0].text").value(containsString("UTC")));

		byte[] download = call(get("/v4/documents/" + id + "/tsa"), null).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray();
		try (PDDocument doc = Loader.loadPDF(download)) {
			// The downloaded copy ends with an RFC 3161 document time-stamp signature.
			assertEquals("ETSI.RFC3161", doc.getLastSignatureDictionary().getSubFilter());
		}
		// Stamping counts as one version, and the download adds none.
		assertEquals(1, stored(id).getVersion());
		assertArrayEquals(stamped, Files.readAllBytes(stored(id).resource().toPath()));
	}
}
