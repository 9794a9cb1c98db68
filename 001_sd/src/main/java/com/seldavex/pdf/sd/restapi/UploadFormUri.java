package com.seldavex.pdf.sd.restapi;

import com.seldavex.pdf.sd.dap.DapCategory;

import java.util.List;

/**
 * Upload from a JSON body whose resources are URIs. Built by Gson after PdfController has turned
 * the "resources" array of URI strings into objects.
 */
public class UploadFormUri extends UploadForm {
	private List<DapResource> resources;
	private boolean ignoreErrorResource;
	private DapCategory dapCategory;

	public List<DapResource> getResources() {
		return resources;
	}

	public boolean isIgnoreErrorResource() {
		return ignoreErrorResource;
	}

	public DapCategory getDapCategory() {
		return dapCategory;
	}

	public static class DapResource {
		private String name;
		private String uri;

		public String getName() {
			return name;
		}

		public String getUri() {
			return uri;
		}
	}
}
