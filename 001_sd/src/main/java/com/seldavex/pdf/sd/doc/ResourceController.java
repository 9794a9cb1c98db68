/*
 * Serves the downloadable agent files over GET /v4/resources/{agentName}. A fixed table maps four
 * agent keys to a path and a download name, both read from StreamdocsSettings. The path is turned
 * into a File by one of three strategies: filesystem, web-context or classpath. The strategy is
 * picked on every request from the configured directory type. Both tables are filled once in the
 * constructor and only read after that. As an EnvValidatable, the class also warns when the
 * configured directory type has no matching strategy.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.lang.Mappable;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.env.EnvValidatable;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/resources")
public class ResourceController implements EnvValidatable {

	/**
	 * Keyed by the exact path segment of the request. Any key not listed here makes the download
	 * answer NOT_FOUND instead of resolving a file.
	 */
	private final Map<String, SdAgentInfo> sdAgentInfos = new HashMap<>();
	/**
	 * The keys here are the only directory-type values that validate accepts and that
	 * getSourceFile can resolve.
	 */
	private final Map<String, Mappable<String, File>> resourceMappers = new HashMap<>();

	@Autowired
	ResourceController(ApplicationContext context) {
		this.buildSdAgentInfos();
		this.buildResourceMappers(context);
	}

	private void buildSdAgentInfos() {
		// Each entry calls StreamdocsSettings on every use instead of storing the values, so the
		// path and name reflect the settings at request time.
		this.sdAgentInfos.put("sdagent-modern", new SdAgentInfo() {

			@Override
			public String getPath() {
				return StreamdocsSettings.modernSdAgentPath();
			}

			@Override
			public String getName() {
				return StreamdocsSettings.modernSdAgentName();
			}
		});
		this.sdAgentInfos.put("sdagent-portable", new SdAgentInfo() {

			@Override
			public String getPath() {
				return StreamdocsSettings.portableSdAgentPath();
			}

			@Override
			public String getName() {
				return StreamdocsSettings.portableSdAgentName();
			}
		});
		this.sdAgentInfos.put("sdagent-classic", new SdAgentInfo() {

			@Override
			public String getPath() {
				return StreamdocsSettings.classicSdAgentPath();
			}

			@Override
			public String getName() {
				return StreamdocsSettings.classicSdAgentName();
			}
		});
		this.sdAgentInfos.put("sdagent-antique", new SdAgentInfo() {

			@Override
			public String getPath() {
				return StreamdocsSettings.antiqueSdAgentPath();
			}

			@Override
			public String getName() {
				return StreamdocsSettings.antiqueSdAgentName();
			}
		});
	}

	private void buildResourceMappers(ApplicationContext context) {
		this.resourceMappers.put("filesystem", new Mappable<String, File>() {
			@Override
			public File map(String input) {
				// Resolves the input against the directory as a plain File; nothing here checks
				// that the file exists.
				return new File(StreamdocsSettings.staticDownloadResourceDir(), input);
			}
		});
		this.resourceMappers.put("web-context", new Mappable<String, File>() {
			@Override
			public File map(String input) {
				try {
					// Builds the location with the platform separator and lets the
					// ApplicationContext resolve it. getFile throws IOException when the resource
					// cannot be reached as a file on disk, and that is rethrown as
					// IO_RESOURCE_NOT_FOUND.
					return context.getResource(StreamdocsSettings.staticDownloadResourceDir() + File.separator + input).getFile();
				} catch (IOException e) {
					throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND, e);
				}
			}
		});
		this.resourceMappers.put("classpath", new Mappable<String, File>() {
			@Override
			public File map(String input) {
				try {
					// Always joins with "/" after a "classpath:" prefix. For example, directory
					// "static/agents" and input "a.bin" give "classpath:static/agents/a.bin".
					return context.getResource(new StringBuilder(64).append("classpath:")
							.append(StreamdocsSettings.staticDownloadResourceDir()).append("/").append(input).toString())
							.getFile();
				} catch (IOException e) {
					throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND, e);
				}
			}
		});
	}

	/**
	 * The caller passes the agent's settings path, not the request key. The strategy is looked up
	 * again on each call, so changing the type setting takes effect without a restart.
	 */
	File getSourceFile(String agentName) {
		Mappable<String, File> mappable = this.resourceMappers
				.get(StreamdocsSettings.staticDownloadResourceDirType());
		// An unsupported directory type fails with SYSTEM_INITIALIZE and records the setting key
		// and its current value in the exception snapshot.
		if (null == mappable)
			throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE).snapshot(
					"com.seldavex.pdf.static.download.resource.dir.type",
					StreamdocsSettings.staticDownloadResourceDirType());
		return mappable.map(agentName);
	}

	@Override
	public Map.Entry<Level, Object> validate(Properties properties) {
		// getProperty gives null when the key is absent, and the HashMap key set never contains
		// null, so a missing setting also produces the warning.
		String dirType = properties.getProperty("com.seldavex.pdf.static.download.resource.dir.type");
		Set<String> keySet = this.resourceMappers.keySet();
		// Returning null signals that the configured value has a strategy; otherwise a WARNING
		// entry carries the message.
		if (keySet.contains(dirType))
			return null;
		return new AbstractMap.SimpleEntry<Level, Object>(Level.WARNING,
				String.format("unsupported config[%s]-[%s]", "com.seldavex.pdf.static.download.resource.dir.type",
						dirType));
	}

	@Override
	public String name() {
		// Reports the property key that validate checks.
		return "com.seldavex.pdf.static.download.resource.dir.type";
	}

	@Override
	public int priority() {
		return 0;
	}

	@RequestMapping(value = "{agentName}", method = RequestMethod.GET, produces = "application/octet-stream; charset=utf-8")
	@ResponseBody ResponseEntity<?> downloadStreamdocsAgent(@PathVariable("agentName") String agentName,
			HttpServletRequest req) throws FileNotFoundException {
		SdAgentInfo sdAgentInfo = this.sdAgentInfos.get(agentName);
		if (null == sdAgentInfo)
			return ResponseProvider.NOT_FOUND;
		// The settings path selects the file and the settings name becomes the download file name.
		return ResponseProvider.downloadEntity(this.getSourceFile(sdAgentInfo.getPath()), sdAgentInfo.getName(), req);
	}

	/**
	 * Pairs the download name with the settings path for one agent.
	 */
	interface SdAgentInfo {

		String getName();

		String getPath();
	}
}
