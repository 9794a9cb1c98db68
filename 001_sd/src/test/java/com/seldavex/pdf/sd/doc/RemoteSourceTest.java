package com.seldavex.pdf.sd.doc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import com.seldavex.pdf.sd.ServerContextTest;
import com.sun.net.httpserver.HttpServer;

/**
 * Documents registered from remote locations, each served by a server started here on 127.0.0.1: HTTP (JDK), FTP (Apache
 * MINA FtpServer), SFTP (Apache SSHD), SMB (Samba's smbd, Debian package samba) and the class path.
 */
public class RemoteSourceTest extends ServerContextTest {
	private static File dir;
	private static int size;
	private static HttpServer http;
	private static FtpServer ftp;
	private static int ftpPort;
	private static SshServer sftp;
	private static Process smb;
	private static int smbPort;

	@BeforeClass
	public static void startServers() throws Exception {
		dir = Files.createTempDirectory("remote").toFile();
		// smbd serves the share as the guest account
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		size = DocumentViewTest.samplePdf(null).length;
		Files.write(new File(dir, "a.pdf").toPath(), DocumentViewTest.samplePdf(null));

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			// a query is sent back as the Content-Disposition header
			if (null != exchange.getRequestURI().getQuery()) {
				exchange.getResponseHeaders().add("Content-Disposition", exchange.getRequestURI().getQuery());
			}
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile()) {
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		http.start();

		ftp = ftpServer(0);
		ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();

		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((name, password, session) -> "sd".equals(name) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
		sftp.start();

		try (ServerSocket free = new ServerSocket(0)) {
			smbPort = free.getLocalPort();
		}
		File conf = new File(dir.getParentFile(), dir.getName() + ".smb.conf");
		String state = dir.getPath() + ".smb";
		Files.write(conf.toPath(), String.join("\n", "[global]", "smb ports = " + smbPort, "interfaces = 127.0.0.1", "bind interfaces only = yes",
				"map to guest = Bad User", "disable netbios = yes", "load printers = no", "disable spoolss = yes", "log file = " + state + "/log",
				"private dir = " + state, "lock directory = " + state, "state directory = " + state, "cache directory = " + state,
				"pid directory = " + state, "ncalrpc dir = " + state, "[docs]", "path = " + dir, "guest ok = yes", "").getBytes());
		new File(state).mkdirs();
		smb = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--configfile=" + conf).inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", smbPort)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	private static FtpServer ftpServer(int port) throws Exception {
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("sd");
		user.setPassword("secret");
		user.setHomeDirectory(dir.getPath());
		ftpFactory.getUserManager().save(user);
		FtpServer server = ftpFactory.createServer();
		server.start();
		return server;
	}

	@AfterClass
	public static void stopServers() throws Exception {
		http.stop(0);
		ftp.stop();
		sftp.stop();
		smb.descendants().forEach(ProcessHandle::destroy);
		smb.destroy();
	}

	private ResultActions register(String uri) throws Exception {
		return mvc.perform(post("/v4/documents/external-resources").header("Authorization", auth)
				.contentType(MediaType.APPLICATION_JSON).content("{\"externalResource\": \"" + uri + "\"}"));
	}

	@Test
	public void httpSourceIsFetchedUnderItsDispositionNameAndAMissingOneIsNotFound() throws Exception {
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		register(base + "/a.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		register(base + "/a.pdf?attachment;filename=b.pdf;size=" + size).andExpect(status().isCreated())
				.andExpect(jsonPath("$.docName").value("b.pdf"));
		register(base + "/missing.pdf").andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("BEP101000"));
	}

	@Test
	public void ftpSourceIsFetchedWithTheAccountOfItsUri() throws Exception {
		String base = "ftp://sd:secret@127.0.0.1:" + ftpPort;
		register(base + "/a.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		register(base + "/missing.pdf").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("BEP102000"));
	}

	@Test
	public void ftpConnectivityWithPortZeroUsesThePortOfFtp() throws Exception {
		// the connectivity says port 0, so the fetch goes to the port of FTP, 21
		FtpServer standard = ftpServer(21);
		try {
			connectivity("ftp-store", 0);
			register("ftp://ftp-store/a.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		} finally {
			standard.stop();
		}
	}

	private void connectivity(String alias, int port) throws Exception {
		mvc.perform(fileUpload("/v4/connectivities").header("Authorization", auth).param("alias", alias).param("hostname", "127.0.0.1")
				.param("port", String.valueOf(port)).param("authtype", "account").param("user", "sd").param("password", "secret"))
				.andExpect(status().isCreated());
	}

	@Test
	public void sftpSourceIsFetchedThroughAConnectivityAlias() throws Exception {
		connectivity("sftp-store", sftp.getPort());
		register("sftp://sftp-store/a.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		register("sftp://sftp-store/missing.pdf").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("BEP102100"));
	}

	@Test
	public void smbAndClassPathSourcesAreRead() throws Exception {
		register("smb://127.0.0.1:" + smbPort + "/docs/a.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		register("smb://127.0.0.1:" + smbPort + "/docs/missing.pdf").andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.code").value("BSD100000"));
		Files.copy(new File(dir, "a.pdf").toPath(), new File("target/test-classes/remote-source.pdf").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		register("classpath:remote-source.pdf").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
	}

	@Test
	public void uploadByJsonGathersRemoteFilesIntoADap() throws Exception {
		String resources = "[\"http://127.0.0.1:" + http.getAddress().getPort() + "/a.pdf\", \"ftp://sd:secret@127.0.0.1:" + ftpPort + "/a.pdf\"]";
		mvc.perform(post("/v4/documents").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
				.content("{\"resources\": " + resources + "}")).andExpect(status().isCreated()).andExpect(jsonPath("$.type").value("dap"));
		// with ignoreErrorResource a source that cannot be read does not fail the upload
		mvc.perform(post("/v4/documents").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
				.content("{\"ignoreErrorResource\": true, \"resources\": " + resources.replace("]", ", \"classpath:missing.pdf\"]") + "}"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.type").value("dap"));
	}

	@Test
	public void externalProgramSourceReadsItsQueryAndAnUndefinedSchemeIsUnsupported() throws Exception {
		File definition = new File(System.getProperty("streamdocs.home"), "external/download.json");
		definition.getParentFile().mkdirs();
		Files.write(definition.toPath(), new byte[0]);
		register("store:" + dir + "/a.pdf").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("BEP401002"));
		Files.write(definition.toPath(), "[{\"scheme\": \"store\", \"command\": [\"cp\", \"/${i}\", \"${o}\"]}]".getBytes());
		try {
			register("store:" + dir + "/a.pdf?draft&&v=1").andExpect(status().isCreated()).andExpect(jsonPath("$.fileSize").value(size));
		} finally {
			definition.delete();
		}
	}
}
