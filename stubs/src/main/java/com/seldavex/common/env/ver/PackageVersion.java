package com.seldavex.common.env.ver;

import com.seldavex.common.env.VersionSuppliable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the jar that holds the base class: from its Maven pom.properties
 * (META-INF/maven/groupId/artifactId), else from the manifest's Implementation-Version.
 */
public class PackageVersion implements VersionSuppliable {

	private String groupId;
	private String artifactId;
	private Class<?> baseClass;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public void setBaseClass(Class<?> baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String getVersion() {
		Class<?> base = baseClass != null ? baseClass : PackageVersion.class;
		String path = "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
		try (InputStream in = base.getResourceAsStream(path)) {
			if (in != null) {
				Properties pom = new Properties();
				pom.load(in);
				if (pom.getProperty("version") != null)
					return pom.getProperty("version");
			}
		} catch (IOException e) {
			// fall back to the manifest
		}
		return base.getPackage() == null ? null : base.getPackage().getImplementationVersion();
	}

	@Override
	public String toString() {
		return groupId + ":" + artifactId + ":" + getVersion();
	}
}
