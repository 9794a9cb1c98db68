/*
 * Builds the file-system paths the service uses under the PDF resource root, the watermark cache
 * and the sign area, and adds small string helpers for document URLs, versioned file names, page
 * ranges and resource loading. Path strings are joined with File.separator, but date segments come
 * from the "yyyy/MM/dd" pattern and so always use forward slashes. Methods returning File make the
 * path canonical and, after a warning, return null when that fails. Only resourceDirPathToday,
 * when asked, creates directories.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.DateUtils;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.StreamDocsCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

public final class StreamdocsUtils {

	private StreamdocsUtils() {
	}

	/**
	 * 오늘 날짜에 해당하는 리소스 디렉토리 path
	 * 
	 * @param create
	 *            true이면 디렉토리를 생성하고 false이면 생성하지 않는다.
	 */
	public static File resourceDirToday(boolean create) {
		return resourceDirToday(create, "");
	}

	public static File resourceDirToday(boolean create, String prefix) {
		try {
			return new File(resourceDirPathToday(create, prefix)).getCanonicalFile();
		} catch (IOException ioe) {
			LoggerFactory.getLogger(StreamDocsCore.class).warn("Failed to resourceDirPathToday. {}", ioe.getLocalizedMessage());
		}
		return null;
	}

	public static String resourceDirPathToday(boolean create, String prefix) {
		String path = resourceRootOf(prefix) + now();
		if (!create) {
			return path;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;

	}

	private static String now() {
		return DateUtils.now("yyyy/MM/dd");
	}

	/**
	 * id에 해당하는 리소스 디렉토리.
	 */
	public static File resourceDir(long id, String prefix) {
		try {
			return new File(resourceDirPath(id, prefix)).getCanonicalFile();
		} catch (IOException ioe) {
			LoggerFactory.getLogger(StreamDocsCore.class).warn("Failed to resourceDir. {}", ioe.getLocalizedMessage());
		}
		return null;
	}

	public static File resourceDirDap(long id) {
		// If resourceDir returns null, File(File, String) treats the parent as absent, and the
		// result is just the id, relative to the working directory.
		return new File(resourceDir(id, "dap"), String.valueOf(id));
	}

	public static String resourceDirPath(long id, String prefix) {
		return resourceRootOf(prefix) + IdHandler.getInstance().extractYmdPath(id);
	}

	private static String resourceRootOf(String prefix) {
		// An empty or null prefix adds no segment, so the root plus "sign" gives root/sign/ while
		// an empty prefix gives root/.
		return StreamdocsSettings.pdfResourceRootDir() + File.separator
				+ (StringUtils.isEmpty(prefix) ? "" : prefix + File.separator);
	}

	public static String watermarkCacheRootOf() {
		return StreamdocsSettings.watermarkCacheDir() + File.separator;
	}

	public static String watermarkCacheDirPathToday() {
		return watermarkCacheRootOf() + now();
	}

	public static String watermarkTempDir() {
		// A random UUID makes each call name a fresh directory; nothing is created here.
		return watermarkCacheRootOf() + "temp" + File.separator + UUID.randomUUID();
	}

	/**
	 * signature root 디렉토리.
	 */
	public static String signRootOf() {
		return resourceRootOf("sign");
	}

	/**
	 * TSA 인증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String tsaInjectDirPath() {
		// The no-argument TSA and PKI paths end without a separator, and the dirName overloads add
		// one before and after the name.
		return signRootOf() + "tsa" + File.separator + "inject";
	}

	/**
	 * TSA 인증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String tsaInjectDirPath(String dirName) {
		return tsaInjectDirPath() + File.separator + dirName + File.separator;
	}

	/**
	 * PKI 인증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String pkiInjectDirPath() {
		return signRootOf() + "pki" + File.separator + "inject";
	}

	/**
	 * PKI 인증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String pkiInjectDirPath(String dirName) {
		return pkiInjectDirPath() + File.separator + dirName + File.separator;
	}

	/**
	 * PKI 검증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String pkiVerifyDirPath() {
		return signRootOf() + "pki" + File.separator + "verify";
	}

	/**
	 * PKI 검증용 PDF를 임시 저장할 디렉토리.
	 */
	public static String pkiVerifyDirPath(String dirName) {
		return pkiVerifyDirPath() + File.separator + dirName + File.separator;
	}

	/**
	 * PKI Locking 파일 저장 디렉토리.
	 */
	public static String pkiLockingDirPath() {
		return signRootOf() + "pki" + File.separator + "locking" + File.separator;
	}

	/**
	 * PKI 실제 인증서들이 저장된 디렉토리.
	 */
	public static String connectivityCertsDir() {
		return Config.getProperty("com.seldavex.env.connectivity.certs.path", "/seldaVex/sd/resources/certs");
	}

	public static String extractFromUrl(String url) {
		// For example, with "/ctx/v4/documents/abc123/pages/1" the marker starts at 4, beginIndex
		// is 4 + 13 + 1 = 18, and the text up to the next slash, "abc123", is returned; a URL
		// ending right after "/v4/documents/" gives null.
		int prefixPosition = -1;
		if (null == url || url.isEmpty() || url.length() <= "/v4/documents".length()
				|| (prefixPosition = url.indexOf("/v4/documents")) <= -1) {
			return null;
		}
		int beginIndex = prefixPosition + "/v4/documents".length() + 1;
		if (beginIndex >= url.length()) {
			return null;
		}
		String substring = url.substring(beginIndex);
		int firstSlashIndex = substring.indexOf("/");
		return firstSlashIndex < 0 ? substring : substring.substring(0, firstSlashIndex);
	}

	public static File newVersion(String parent, String filename) {
		// For example, base "report_3" becomes report_4, "report" becomes report_1, and
		// "report_v2", whose suffix is not numeric, becomes report_v2_1. The extension is .dap for
		// dap files and .pdf for everything else.
		String baseName = FileNameUtils.getBaseName(filename);
		int lastUnderbarPos = baseName.lastIndexOf("_");

		String version = null;
		if (lastUnderbarPos == -1) {
			version = "";
		} else {
			version = baseName.substring(lastUnderbarPos + 1);
		}

		int ver;

		if (version == null || version.isEmpty() || !com.seldavex.common.util.StringUtils.isNumeric(version)) {
			ver = 1;
		} else {
			ver = Integer.parseInt(version);

			ver++;

			baseName = baseName.substring(0, lastUnderbarPos);
		}

		return new File(parent, baseName + "_" + ver + (FileNameUtils.isDapFile(filename) ? ".dap" : ".pdf"));
	}

	public static String rangeString(List<Integer> targetPages) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < targetPages.size(); i++) {
			if (i == 0) {
				builder.append(targetPages.get(i));
			} else {
				if ((targetPages.get(i) - targetPages.get(i - 1) == 1)) {
					if (i == targetPages.size() - 1) {
						builder.append('-').append(targetPages.get(i));
					} else if ((targetPages.get(i + 1) - targetPages.get(i) != 1)) {
						// end of a consecutive run
						builder.append('-').append(targetPages.get(i));
					}
				} else {
					builder.append(',').append(targetPages.get(i));
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Reads the whole resource as text in the default charset; the reader is closed in finally,
	 * and an IOException from opening or reading reaches the caller.
	 */
	public static String load(Resource location) throws IOException {
		Reader r = null;
		try {
			return FileCopyUtils.copyToString(r = new InputStreamReader(location.getInputStream(), StreamdocsConstants.defaultCharset()));
		} finally {
			Closer.closeQuietly(r);
		}
	}
	
}
