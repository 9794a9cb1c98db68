/*
 * Exposes the program's settings as static getters over Config, so callers name a setting by
 * method instead of repeating its key string. Most methods read one key, and some supply a default
 * for when the key is unset. A few combine keys: the native library path prefers an explicit pdfio
 * path and otherwise joins the library directory with the executable name. Others check or convert
 * the value and throw StreamDocsException with SYSTEM_INITIALIZE when it is missing or malformed.
 * The class holds no state of its own, and every getter calls Config when it is invoked.
 */
package com.seldavex.pdf.sd;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.util.regex.Pattern;

public class StreamdocsSettings {

	/**
	 * Public key constants let other code read or set the same properties that the getters here
	 * use, so the key strings stay in one place.
	 */
	public static final String CONV_VU_ORIGIN_SAVE = "com.seldavex.pdf.sd.conv.vu.origin.save";
	public static final String CHECK_DOCUMENT_PASSWORD = "com.seldavex.pdf.sd.check.document.password";
	public static final String RESOURCE_EXPIRATION_REFERENCE_POINT = "com.seldavex.pdf.pdf.resource.expiration.reference.point";
	public static final String WATERMARK_CACHE_ROOT_DIR = "com.seldavex.watermark.cache.root.dir";
	public static final String THUMBNAIL_IMAGE_FORMAT = "com.seldavex.pdf.thumbnail.image.format";
	public static final String RENDERING_IMAGE_FORMAT = "com.seldavex.pdf.rendering.image.format";
	public static final String RENDERING_IMAGE_BASE_RESOLUTION_WEIGHT = "com.seldavex.pdf.rendering.image.base.resolution.weight";
	public static final String RENDERING_IMAGE_BASE_RESOLUTION = "com.seldavex.pdf.rendering.image.base.resolution";
	/**
	 * The whole value must be one or more groups, each made of digits followed by exactly one unit
	 * letter from y, M, w, d, H, m, s or S. For example, "1y2M" and "90m" match, while "", "d" and
	 * "1.5d" do not.
	 */
	private static final Pattern PTRN_TEMP_RESOURCE_EXPIRATION_PERIOD = Pattern.compile("^([\\d]+[yMwdHmsS])+$");
	public static final String CACHE_ROOT_DIR = "com.seldavex.pdf.cache.root.dir";
	public static final String COMMAND_LOG_DIR = "com.seldavex.pdf.command.log.dir";
	public static final String DEMO = "com.seldavex.pdf.demo";
	public static final String DIR_HOOK = "com.seldavex.pdf.sd.dir.hook";
	public static final String ENCRYPTION_SECRET_KEY_PATH = "com.seldavex.pdf.jwt.encryption.secret.key.path";
	public static final String FALLBACK_FONT = "com.seldavex.pdf.lib.fallback.font";
	public static final String FALLBACK_PDF = "com.seldavex.pdf.cmd.fallbackPdf";
	public static final String FONT_AVAILABLE_LIST_PATH = "com.seldavex.pdf.lib.font.available.list.path";
	public static final String FONT_DIR = "com.seldavex.pdf.lib.font.dir";
	/**
	 * This key and STREAMDOCS_HOME carry no package prefix, so they are looked up under exactly
	 * these short names.
	 */
	public static final String JDBC_URL = "jdbc.url";
	public static final String KEEP_INPUT_RESOURCE = "com.seldavex.pdf.cmd.keepInputResource";
	public static final String LIB_DIR = "com.seldavex.pdf.lib.dir";
	public static final String LIB_EXEC = "com.seldavex.pdf.lib.exec";
	public static final String LICENSE_DIR = "com.seldavex.pdf.license.file.dir";
	public static final String VIEW_PREFERENCE_MIGRATION_QUERY = "com.seldavex.sd.env.view.preference.migration.query";
	public static final String PDFIO_ERROR_BACKUP = "com.seldavex.pdf.pdfio.error.backup";
	public static final String PDFIO_MAX_RETRY = "com.seldavex.pdf.pdfio.maxRetry";
	public static final String PDFIO_MAX_RETRY_CODES = "com.seldavex.pdf.pdfio.maxRetry.codes";
	public static final String PDFIO_PATH = "com.seldavex.pdf.pdfio.path";
	public static final String PDFV_DEFAULT_TIMEOUT_PERIOD = "com.seldavex.pdf.pdfv.default.timeout.period";
	public static final String RESOURCE_PATH_PREFIX = "com.seldavex.pdf.sd.resource.path.prefix";
    public static final String RESOURCE_ROOT_DIR = "com.seldavex.pdf.resource.root.dir";
    public static final String STATIC_DOWNLOAD_RESOURCE_DIR = "com.seldavex.pdf.static.download.resource.dir";
    public static final String STATIC_DOWNLOAD_RESOURCE_DIR_TYPE = "com.seldavex.pdf.static.download.resource.dir.type";
	public static final String STREAMDOCS_HOME = "streamdocs.home";
	public static final String USE_SECURE_ID = "com.seldavex.pdf.use.secure.id";
	@Deprecated
	public static final String USE_ACL_FILTER = "com.seldavex.pdf.use.acl.filter";

	/**
	 * The caller chooses the fallback, so different call sites can get different results when the
	 * key is unset.
	 */
	public static String aboveA4ResolutionPenalty(String defaultValue) {
		return Config.getProperty("com.seldavex.pdf.rendering.image.above.a4.resolution.penalty", defaultValue);
	}

	public static String additionalFontInfoJsonPath() {
		return Config.getProperty("com.seldavex.pdf.lib.additional.font.info");
	}

	@Deprecated
	public static String antiqueSdAgentName() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.antique.name");
	}

	@Deprecated
	public static String antiqueSdAgentPath() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.antique.path");
	}

	public static String availableFontList() {
		return Config.getProperty(FONT_AVAILABLE_LIST_PATH);
	}

	/**
	 * The default is relative, so it resolves against the process working directory.
	 */
	public static String backupDirOnError() {
		return Config.getProperty(PDFIO_ERROR_BACKUP, "./pdf-command-err-backup");
	}

	@Deprecated
	public static String classicSdAgentName() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.classic.name");
	}

	@Deprecated
	public static String classicSdAgentPath() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.classic.path");
	}

	/**
	 * If the library directory is unset, File treats the parent as absent and the executable name
	 * resolves against the working directory. An unset executable name makes the File constructor
	 * throw NullPointerException.
	 */
	private static File concatPdfLibPath() {
		return new File(pdfLibDir(), pdfLibExecName()).getAbsoluteFile();
	}

	public static String defaultLifespan() {
		return Config.getProperty("com.seldavex.pdf.sd.document.default.lifespan", "1M");
	}

	public static String defaultPaperSpec() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.default.printer.paper.spec", "A4");
	}

	public static String defaultPrinterDpi() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.default.printer.dpi", "300");
	}

	/**
	 * Demo mode is on unless the key is explicitly set to false.
	 */
	public static boolean demo() {
		return Config.getBoolean(DEMO, true);
	}

	public static String dirHook(String defaultDirHook) {
		return Config.getProperty(DIR_HOOK, defaultDirHook);
	}

	public static String documentUriPrefix() {
		return Config.getProperty("com.seldavex.pdf.sd.doc.uriPrefix", "file:");
	}

	public static String fallbackFont() {
		return Config.getProperty(FALLBACK_FONT);
	}

	public static String fallbackPdf() {
		// An unset or empty key gives "" rather than null. Any other value is made absolute
		// against the working directory, so "fallback.pdf" becomes "<cwd>/fallback.pdf".
		String fallbackPdfLocation = Config.getProperty(FALLBACK_PDF);
		return (null == fallbackPdfLocation || fallbackPdfLocation.isEmpty()) ? ""
				: new File(fallbackPdfLocation).getAbsolutePath();
	}

	public static String fontDir() {
		return Config.getProperty(FONT_DIR);
	}

	public static boolean keepInputResource() {
		return Config.getBoolean(KEEP_INPUT_RESOURCE, false);
	}

	/**
	 * This uses the same precedence as pdfLibPath but returns a String. An explicit pdfio path is
	 * returned exactly as configured, while the fallback directory-plus-name path is made
	 * absolute.
	 */
	public static String libPdfioPath() {
		String libPdfioPath = pdfioPath();
		if (null == libPdfioPath || libPdfioPath.isEmpty()) {
			libPdfioPath = new File(pdfLibDir(), pdfLibExecName()).getAbsolutePath();
		}
		return libPdfioPath;
	}

	/**
	 * When the key is unset, the limit is 100 results per page.
	 */
	public static int maxResultPageOnPagination() {
		return maxResultPageOnPagination(100);
	}

	public static int maxResultPageOnPagination(int defaultValue) {
		return Config.getInt("com.seldavex.pdf.document.list.pagination.max.result.per.page", defaultValue);
	}

	public static String modernSdAgentName() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.modern.name");
	}

	public static String modernSdAgentPath() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.modern.path");
	}

	public static String pdfCacheRootDir() {
		return Config.getProperty(CACHE_ROOT_DIR);
	}

	public static String pdfCacheRootDir(String defaultCacheRootDir) {
		return Config.getProperty(CACHE_ROOT_DIR, defaultCacheRootDir);
	}

	public static String pdfCachingRangeMode() {
		return Config.getProperty("com.seldavex.pdf.common.event.caching.range.mode", "none");
	}

	public static String pdfCommandLogDir() {
		return Config.getProperty(COMMAND_LOG_DIR);
	}

	public static String pdfioPath() {
		return Config.getProperty(PDFIO_PATH);
	}

	public static String pdfLibDir() {
		return Config.getProperty(LIB_DIR);
	}

	public static String pdfLibExecName() {
		return Config.getProperty(LIB_EXEC);
	}

	/**
	 * A directory, a missing file or a file without execute permission all give false, so this is
	 * a check that can run before launching the library.
	 */
	public static boolean pdfLibExecutable() {
		File libPath = pdfLibPath();
		return libPath.isFile() && libPath.canExecute();
	}

	/**
	 * A non-empty pdfio path always wins over the directory and executable pair. For example,
	 * pdfio.path "bin/pdfio" yields the relative File "bin/pdfio", and with the key empty the
	 * result is the absolute lib.dir/lib.exec.
	 */
	public static File pdfLibPath() {
		String pdfioPath = pdfioPath();
		return StringUtils.isNotEmpty(pdfioPath) ? new File(pdfioPath) : concatPdfLibPath();
	}

	public static String pdfResourceRootDir() {
		return Config.getProperty(RESOURCE_ROOT_DIR);
	}

	public static String portableSdAgentName() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.portable.name");
	}

	public static String portableSdAgentPath() {
		return Config.getProperty("com.seldavex.pdf.static.resource.sdagent.portable.path");
	}

	public static String renderingImageFormat() {
		return Config.getProperty(RENDERING_IMAGE_FORMAT);
	}

	/**
	 * The rendering limits are returned as raw strings, so callers must parse them. The default
	 * minimum and maximum heights are both 1684.
	 */
	public static String renderingImageMaxHeight() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.maxHeight", "1684");
	}

	public static String renderingImageMaxWidth() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.maxWidth", "4096");
	}

	public static String renderingImageMinHeight() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.minHeight", "1684");
	}

	public static String renderingImageMinWidth() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.minWidth", "1190");
	}

	public static String renderingImageZoomMultiplier() {
		return Config.getProperty("com.seldavex.pdf.rendering.image.zoomMultiplier", "1");
	}

	public static String resourceExpirationReferencePoint() {
		return Config.getProperty(RESOURCE_EXPIRATION_REFERENCE_POINT);
	}

	public static String resourcePathPrefix() {
		return Config.getProperty(RESOURCE_PATH_PREFIX);
	}

	public static String resourcePathPrefix(String defaultValue) {
		return Config.getProperty(RESOURCE_PATH_PREFIX, defaultValue);
	}

	public static String sdServerName() {
		return Config.getProperty("com.seldavex.sd.server.name");
	}

	public static String sessionTimeout() {
		return Config.getProperty("com.seldavex.pdf.auth.session.timeout", "1H");
	}

	/**
	 * This key has no package prefix, and the password check is skipped unless the key is
	 * explicitly set to false.
	 */
	public static boolean skipPasswordCheck() {
		return Config.getBoolean("skipPasswordCheck", true);
	}

	public static String staticDownloadResourceDir() {
		return Config.getProperty(STATIC_DOWNLOAD_RESOURCE_DIR);
	}

	public static String staticDownloadResourceDirType() {
		return Config.getProperty(STATIC_DOWNLOAD_RESOURCE_DIR_TYPE);
	}

	/**
	 * Returns the temporary-resource expiration period as one or more number-and-unit pairs such
	 * as "1y2M" or "90m". A bare number like "30" is accepted as "30d". Anything else, such as
	 * "30x" (which becomes "30xd") or an unset key, throws SYSTEM_INITIALIZE.
	 */
	public static String tempResourceExpirationPeriod() {
		// An unset key becomes "". That value fails the first match, turns into "d" and fails
		// again, so an unset key always ends in the exception.
		String period = Config.getProperty("com.seldavex.pdf.temp.resource.expiration.period", "");
		if (PTRN_TEMP_RESOURCE_EXPIRATION_PERIOD.matcher(period).matches()) {
			return period;
		}

		// a value without a unit is taken as a number of days
		period += "d";
		// For example, "45" fails the first match, becomes "45d" here and is returned. "30x"
		// becomes "30xd" and is rejected.
		if (PTRN_TEMP_RESOURCE_EXPIRATION_PERIOD.matcher(period).matches()) {
			return period;
		}

		// The snapshot reads the key again, so it records the configured value rather than the one
		// with "d" appended.
		throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
				.message("com.seldavex.pdf.temp.resource.expiration.period does not match the given specification.")
				.snapshot("value", Config.getProperty("com.seldavex.pdf.temp.resource.expiration.period"));
	}

	public static String thumbnailImageFormat() {
		return Config.getProperty(THUMBNAIL_IMAGE_FORMAT);
	}

	public static String ttsServerIp() {
		return Config.getProperty("com.seldavex.pdf.tts.server.ip");
	}

	public static int ttsServerPort() {
		// Any exception from Config.getInt is replaced by SYSTEM_INITIALIZE with the key in the
		// snapshot. The original exception is not attached, so only the key identifies the
		// failure.
		try {
			return Config.getInt("com.seldavex.pdf.tts.server.port");
		} catch (Exception ignore) {
			throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
					.message("Could not find tts server port configuration")
					.snapshot("config-key", "com.seldavex.pdf.tts.server.port");
		}
	}

	public static int ttsSpeakerId() {
		// This follows the same pattern as ttsServerPort: there is no default, and any failure to
		// read an int becomes SYSTEM_INITIALIZE.
		try {
			return Config.getInt("com.seldavex.pdf.tts.speaker.id");
		} catch (Exception ignore) {
			throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
					.message("Could not find tts speaker id configuration")
					.snapshot("config-key", "com.seldavex.pdf.tts.speaker.id");
		}
	}

	public static int ttsVoiceFormat() {
		// This follows the same pattern as ttsServerPort for the voice format key.
		try {
			return Config.getInt("com.seldavex.pdf.tts.voice.format");
		} catch (Exception ignore) {
			throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
					.message("Could not find tts voice format configuration")
					.snapshot("config-key", "com.seldavex.pdf.tts.voice.format");
		}
	}

	public static String userListLocation() {
		return Config.getProperty("com.seldavex.pdf.user.list.location");
	}

	public static boolean useSecureId() {
		// Secure ids are off when the key is unset.
		return useSecureId(false);
	}

	public static boolean useSecureId(boolean defaultUseSecureId) {
		return Config.getBoolean(USE_SECURE_ID, defaultUseSecureId);
	}

	public static String welcomePagePath() {
		return Config.getProperty("com.seldavex.pdf.welcome.page.path");
	}

	public static String watermarkCacheDir() {
		return Config.getProperty(WATERMARK_CACHE_ROOT_DIR);
	}

	public static File epModuleWorkspace() {
		// A set workspace key wins. For example, "/opt/ws" gives "/opt/ws/temp/module".
		String workspace = Config.getProperty("com.seldavex.sd.module.workspace");
		String subPath = "temp/module";
		// Without a workspace, the directory falls back to streamdocs.home plus "temp/module". If
		// that key is also unset, File ignores the null parent and "temp/module" resolves against
		// the working directory.
		return StringUtils.isNotEmpty(workspace) ? new File(workspace, subPath)
				: new File(Config.getProperty(STREAMDOCS_HOME), subPath);
	}
}
