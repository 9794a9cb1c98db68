// Stand-in for the maker's common library: the version of the jar that holds a class.
package com.seldavex.common.env.ver;

import com.seldavex.common.env.VersionSuppliable;

/**
 * The version of the jar (groupId:artifactId) that holds the base class.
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
}
