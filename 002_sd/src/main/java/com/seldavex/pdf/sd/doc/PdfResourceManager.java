/*
 * Keeps PDF resource records and their files in step: it looks records up by numeric id or
 * external id, registers new documents, makes temporary copies and deletes resources. Registration
 * fetches the file through a fetcher chosen by its location and copies the request fields and
 * lifespan onto it. It then converts non-PDF input to PDF, optionally probes encryption, saves the
 * record after purging any record with the same external id, applies the file watermark and
 * publishes a REGISTERED event. Deletion either flags the record as deleted or removes it, then
 * removes its files and publishes UNREGISTERED. Failures during conversion or saving remove the
 * files and records made so far.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.env.Config;
import com.seldavex.common.err.ExceptionExplorer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfAuth;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.PdfConverters;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.module.SdPdfioAuthenticator;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetchable;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetcherFactory;
import com.seldavex.pdf.sd.core.util.FileDeleter;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.env.WatermarkPreference;
import com.seldavex.pdf.sd.env.WatermarkPreferenceService;
import com.seldavex.pdf.sd.user.UserService;
import com.seldavex.pdf.sd.watermark.WatermarkService;
import com.seldavex.pdf.sd.watermark.WatermarkType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Spring component with field-injected collaborators; an instance made with new has every one of
 * them null.
 */
@Component
public class PdfResourceManager {

	protected final Logger logger = LoggerFactory.getLogger(PdfResourceManager.class);

	@Autowired
	private PersistenceService persistenceService;

	/**
	 * The qualifier selects the factory bean by name; generateResource asks it for a fetcher based
	 * on the location string.
	 */
	@Autowired
	@Qualifier("pdfResourceFetcherFactory")
	private PdfResourceFetcherFactory pdfResourceFetcherFactory;

	@Autowired
	private IdHandler idHandler;

	@Autowired
	private SdPdfioAuthenticator authenticator;
	@Autowired
	private UserService userService;

	@Autowired
	private WatermarkPreferenceService watermarkPrefService;
	@Autowired
	private WatermarkService watermarkService;

	@Autowired
	private PdfConverters pdfConverters;

	@Autowired
	private PdfResourceLifespanManager lifespanManager;

	/**
	 * Publishes the REGISTERED and UNREGISTERED SdResourceEvents sent by this class.
	 */
	@Autowired
	private ApplicationEventPublisher publisher;

	/******
	 * common condition to fetch record. <br>
	 * 1. record is deleted 2. docuement is temporary.
	 ***/
	private final Map<String, Serializable> fetchConditions = new HashMap<String, Serializable>();

	public PdfResourceManager() {
		fetchConditions.put("temporary", false);
		fetchConditions.put("deleted", false);
	}

	/**
	 * Treats soft-deleted records as absent: a missing row and a row flagged deleted both raise
	 * DB_NOTFOUND, so callers never get a deleted resource from here.
	 */
	public PdfResource fetchWithStreamdocsId(long id) {
		PdfResource pdf = persistenceService.fetch(id);

		if (pdf == null) {
			throw new StreamDocsException(SdErrors.DB_NOTFOUND)
				.message("Could not find requested document with given id : " + id);
		} else if (pdf.isDeleted()) {
			throw new StreamDocsException(SdErrors.DB_NOTFOUND)
					.message("requested document is already deleted id : " + id);
		}

		return pdf;
	}


	/**
	 * Rejects empty input and anything that is not all digits, so "-5" and "12a" fail before the
	 * range check and the long overload.
	 */
	public PdfResource fetchWithStreamdocsId(String id) {
		if (StringUtils.isEmpty(id) || !StringUtils.isNumeric(id))
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
				.message("요청된 문서를 찾을 수 없습니다.");

		// Only digit strings reach this check; any it rejects become BUSINESS_INVALID_ARGUMENT
		// instead of reaching Long.parseLong.
		if(!StreamdocsConstants.isNumberTypeId(id))
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
					.message("id가 Long Type의 범위를 초과합니다");

		return fetchWithStreamdocsId(Long.parseLong(id));
	}

	/**
	 * Passes the persistence result through unchecked, with no not-found error and no deleted-flag
	 * test; refetchUsingExternalId relies on a null result to retry.
	 */
	public PdfResource fetchWithExternalId(final String identifier) {
		return persistenceService.fetchByExternalId(identifier);
	}

	/**
	 * The location must be non-empty; it selects the fetcher and is also stored as the resource
	 * URI by bind.
	 */
	public PdfResource generateResource(final ResourceInfo resInfo)
			throws IOException {
		if (StringUtils.isEmpty(resInfo.getLocation())) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
					.message("identifier should not be null or empty");
		}

		logger.debug("identifier : {}", resInfo.getLocation());
		PdfResourceFetchable provider = pdfResourceFetcherFactory
				.create(resInfo.getLocation());
		final PdfResource resource = provider.fetch(resInfo.getLocation(),
				false, resInfo.getIds());

		bind(resInfo, resource);
		// A non-empty given name overrides the fetched one; saveResource later uses it as docName
		// when none was given.
		if (!org.springframework.util.StringUtils
				.isEmpty(resInfo.getGivenName())) {
			resource.setGivenName(resInfo.getGivenName());
		}

		// pdfAuth goes through to persistence registration; the one-argument public overload
		// passes null.
		return generateResource(resource, resInfo.getPdfAuth());

	}

	/**
	 * Lifespan wins over expiredAt: if both are set, only lifespan is copied, and if only
	 * expiredAt is set it becomes a Date from its long value and lifespan is forced to null. If
	 * neither is set, neither field is touched here, and the lifespan manager runs in every case.
	 */
	private PdfResource bind(final ResourceInfo from,
			final PdfResource toResource) {
		toResource.setUri(from.getLocation());
		toResource.setCategory(from.getCategory());
		toResource.setDocPassword(from.getPassword());
		toResource.setExternalId(from.getExternalId());
		toResource.setDescription(from.getDescription());
		toResource.setDocName(from.getDocName());
		if (from.getLifespan() != null) {
			toResource.setLifespan(from.getLifespan());
		} else if (from.getExpiredAt() != null) {
			toResource.setExpiredAt(new Date(from.getExpiredAt()));
			toResource.setLifespan(null);
		}
		this.lifespanManager.assurePdfResourceLifespan(toResource);

		return toResource;
	}

	public PdfResource generateResource(PdfResource resource)
			throws IOException {
		return generateResource(resource, null);
	}

	/******
	 * [ convert && encryption check ] -> [about password] -> [streamdocsId
	 * generate] -> [save] -> [applyWatermark] -> [Fire Event] *********/
	private PdfResource generateResource(final PdfResource res,
			final PdfAuth pdfAuth) throws IOException {
		// Conversion and the encryption probe run before saving, so the crypted flag is already
		// set when the watermark step and the event check it.
		final PdfResource generatedResource = saveResource(fixPdfResource(res), pdfAuth);
		applyFileWatermark(generatedResource);
		fireResourceEvent(generatedResource);

		return generatedResource;
	}

	/**
	 * fixedRes is only assigned once convert returns, so a failure inside convert deletes just the
	 * input file here; a later failure deletes both files. SeldavexException passes through; other
	 * errors become IO_RESOURCE_READ_WRITE.
	 */
	private PdfResource fixPdfResource(PdfResource res) throws IOException {
		PdfResource fixedRes = null;
		try {
			fixedRes = convert(res);
			// The encryption probe runs only when this flag is true, and it defaults to false.
			if (Config.getBoolean("com.seldavex.pdf.sd.check.document.password", false))
				buildCryptedInfo(fixedRes);
			
			return fixedRes;
		} catch (final Exception e) {
			// 파일 변환중 예외가 발생하면 생성된 리소스 모두 삭제
			if(fixedRes != null) FileUtils.deleteFile(fixedRes.resource());
			FileUtils.deleteFile(res.resource());
			throw e instanceof SeldavexException ? (SeldavexException)e : new StreamDocsException(SdErrors.IO_RESOURCE_READ_WRITE, e);
		}
	}

	/**
	 * Public, so it can be called without the convert step. It sets the owner to the current user
	 * and falls back from docName to givenName before registering with pdfAuth.
	 */
	public PdfResource saveResource(final PdfResource fixedRes, final PdfAuth pdfAuth) {
		try{
			fixedRes.setOwner(userService.getUser());

			if(StringUtils.isEmpty(fixedRes.getDocName()))
				fixedRes.setDocName(fixedRes.getGivenName());

			// Purging first makes externalId a replacement key: registering the same external
			// document again force-deletes the old record and its files before the new insert.
			purgePdfResource(fixedRes.getExternalId());
			persistenceService.register(fixedRes, pdfAuth);

			return fixedRes;
		} catch(final Exception e) {
			// An integrity violation anywhere in the cause chain is not reported as an error: the
			// method returns the record found by the same externalId and leaves the files of
			// fixedRes in place.
			if (ExceptionExplorer.of(e).isCausedBy(
					DataIntegrityViolationException.class)) {
				logger.warn("if streamdocs was in redundancy system, plz set jvm.no differently in site-context");
				return refetchUsingExternalId(fixedRes);
			} else {
				// Any other failure force-deletes the new resource and its files.
				// SeldavexException is rethrown as is; anything else is wrapped as
				// IO_RESOURCE_CREATE_SAVE.
				deletePdfResource(fixedRes, false, true);
				throw e instanceof SeldavexException ? (SeldavexException)e : new StreamDocsException(SdErrors.IO_RESOURCE_CREATE_SAVE, e);
			}
		}
	}

	/**
	 * Only cacheable resources are announced; others are logged at debug level with their crypted
	 * and password state. The REGISTERED info line is written either way.
	 */
	private void fireResourceEvent(final PdfResource generatedResource) {
		if (generatedResource.cachable()) {
			this.publisher.publishEvent(new SdResourceEvent(
					SdResourceEvent.Type.REGISTERED, generatedResource));
		} else if (logger.isDebugEnabled()) {
			logger.debug(
					"Skipped to fire resourceEvent[{}]. cause - crypted[{}], hasPassword[{}]",
					new Object[] { SdResourceEvent.Type.REGISTERED,
							generatedResource.getCrypted(),
							!StringUtils.isBlank(generatedResource
									.getPassword()) });
		}

		logger.info("REGISTERED. {}", generatedResource);
	}

	/**
	 * Does nothing for an empty external id. Otherwise it force-deletes the matching record, and
	 * deletePdfResource ignores null, so an unknown id is also a no-op.
	 */
	private void purgePdfResource(final String externalId) {
		if (StringUtils.isEmpty(externalId))
			return;
		deletePdfResource(persistenceService.fetchByExternalId(externalId), false, true);
	}

	/**
	 * Watermarks the stored file only when the FILE preference is enabled and the resource is
	 * neither temporary nor crypted. DAP files use their own apply method, and the preference is
	 * fetched on every call.
	 */
	private void applyFileWatermark(final PdfResource pdf) throws IOException {
		final WatermarkPreference preference = watermarkPrefService.fetchWatermarkByType(WatermarkType.FILE);
		if (!pdf.isTemporary() && preference.isEnabled() && !pdf.getCrypted()) {
			final String value = preference.getValue();
			if (pdf.isDap()) {
				watermarkService.applyDapWatermark(pdf, value);
			} else {
				watermarkService.applyWatermark(pdf, value);
			}
			logger.debug("File Watermark applied to PdfResource. {}", pdf.getId());
		}
	}

	/**
	 * Package-private fallback for the integrity-violation path in saveResource.
	 */
	PdfResource refetchUsingExternalId(final PdfResource resource) {
		PdfResource pdfResource = null;
		int retryCount = 0;

		// Looks up at most three times, stopping at the first non-null result or an interrupt. Each
		// lookup is followed by a 100 ms pause, even a successful one, so this waits up to about
		// 300 ms before failing with DB_NOTFOUND.
		while (retryCount++ < 3 && pdfResource == null) {
			try {
				pdfResource = fetchWithExternalId(resource.getExternalId());
				Thread.sleep(100);
			} catch (final InterruptedException ex) {
				// keeps the interrupt for the caller
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (pdfResource == null) {
			// Reached when all three lookups found nothing or the thread was interrupted.
			throw new StreamDocsException(SdErrors.DB_NOTFOUND)
				.message("Neigher creating pdf resource nor fetching with given externalid failed. resource : %s", resource);
		}

		return pdfResource;
	}

	/**
	 * Deletes everything, including the PDF file itself.
	 */
	public boolean deleteAssociatedFiles(final PdfResource resource) {
		return this.deleteAssociatedFiles(resource, false);
	}

	/**
	 * For DAP resources the DAP directory goes first. The origin file and the cache and misc
	 * directories are always attempted. The return value reflects only the PDF-file deletion: it
	 * is true when that file was skipped or missing, even if the other deletions failed, and
	 * deletedAll is only logged. Example: excludePdf=true on a plain PDF keeps the file and
	 * returns true.
	 */
	public boolean deleteAssociatedFiles(final PdfResource resource,
			final boolean excludePdf) {
		boolean deleted = true;
		boolean dap = isDap(resource);

		if (dap) {
			FileDeleter.tryDeleteDirectory(StreamdocsUtils.resourceDirDap(resource.getId()));
		}

		// DELETE PDF RESOURCE
		final File resourceFile = resource.resource();
		final boolean exists = resourceFile.exists();
		logger.debug("Deleting resource. [{}] - [{}] excludePdf[{}], dap[{}], exists[{}]",
				new Object[] {resource.getId(), resourceFile, excludePdf, dap, exists});

		// DAP files are removed even when excludePdf is true.
		if ((!excludePdf || dap) && exists) {
			deleted = FileDeleter.tryDelete(resourceFile);
		}

		// DELETE Origin Resource
		boolean deletedAll = FileDeleter.tryDelete(resource.getOriginResource());

		// deleteCache is first in the && chain, so it runs whatever the earlier results were.
		deletedAll = deleteCache(resource) && deleted && deletedAll;
		logger.debug("Deleted all associated files for the pdf resource[{}], deleted[{}] ,deletedAll[{}],",
				new Object[] {resource.getId(), deleted, deletedAll});

		return deleted;
	}

	/**
	 * Attempts both directories in one call and returns FileDeleter's combined result.
	 */
	public boolean deleteCache(final PdfResource resource) {
		final File cacheDir = resource.cacheDir(false);
		final File miscDir = resource.miscDir(false);
		logger.debug("Deleting caches. [{}] - [{}, {}]", new Object[] {resource.getId(), cacheDir, miscDir});

		return FileDeleter.tryDelete(cacheDir, miscDir);
	}

	/**
	 * Skips anything not named as a PDF, DAP included. A null result from the first auth call
	 * marks the document crypted. If it is crypted and a docPassword was given, that password is
	 * copied into password and auth is retried; an empty result throws BUSINESS_UNAUTHENTICATED,
	 * which fixPdfResource rethrows after deleting the files. A crypted document with no
	 * docPassword is accepted.
	 */
	private void buildCryptedInfo(final PdfResource pdf) {
		if (!isPdf(pdf)) {
			return;
		}
		logger.debug("Checking pdf[{}] docuement-encryption.", pdf.getId());
		pdf.setCrypted(authenticator.auth(pdf, true) == null);

		if (pdf.getCrypted() && !StringUtils.isBlank(pdf.getDocPassword())) {
			pdf.setPassword(pdf.getDocPassword());
			logger.debug("Checking pdf[{}] password validation.", pdf.getId());
			if (StringUtils.isEmpty(authenticator.auth(pdf, true)))
				throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED).message("Wrong document password.");
		}
	}

	/**
	 * PDF and DAP resources pass through unchanged. Otherwise the converted file gets a new
	 * resource named by givenName, or by the PDF file name when that is empty, keeping externalId
	 * and uri.
	 */
	private PdfResource convert(final PdfResource resource)	throws IOException {
		if (isKindOfPdf(resource)) {
			return resource;
		}
		final File pdfFile = pdfConverters.convert(resource);
		final PdfResource newResource = new PdfResourceBuilder(pdfFile,
				StringUtils.defaultIfEmpty(resource.getGivenName(),
						pdfFile.getName()), resource.getExternalId(),
				resource.getUri()).build();

		newResource.setCategory(resource.getCategory());
		newResource.setDocPassword(resource.getDocPassword());
		newResource.setDocName(resource.getDocName());
		newResource.setLifespan(resource.getLifespan());

		final File resourceFile = resource.resource();
		// With this flag the source file is renamed, in its own directory, to the new resource's
		// id without an extension; without it the source record and its files are force-deleted.
		if (Config.getBoolean("com.seldavex.pdf.sd.conv.vu.origin.save")) {
			FileUtils.rename(resourceFile, new File(resourceFile.getParent(), newResource.getId().toString()));
		} else {
			deletePdfResource(resource, false, true);
		}

		return newResource;
	}

	public boolean isPdf(final PdfResource resource) {
		return FileNameUtils.isPdfFile(resource.getFileName());
	}

	private boolean isDap(final PdfResource resource) {
		return FileNameUtils.isDapFile(resource.getFileName());
	}

	private boolean isKindOfPdf(final PdfResource resource) {
		return isPdf(resource) || isDap(resource);
	}

	/**
	 * Returns its argument on every path and ignores null. Without force it does nothing when the
	 * record is already deleted, or when temporaryOnly is set and the record is not temporary.
	 * Non-temporary records without force are flagged and updated; forced or temporary ones are
	 * removed. Files are deleted in both cases, so even a soft delete removes the PDF. Example:
	 * force=false, temporaryOnly=true on a temporary record removes the row.
	 */
	public PdfResource deletePdfResource(final PdfResource resource,
			final boolean temporaryOnly, final boolean force) {
		if (null == resource) {
			return resource;
		} else if (!force && (temporaryOnly && !resource.isTemporary() || resource.isDeleted())) {
			return resource;
		}

		if (!force && !resource.isTemporary()) {
			resource.setDeleted(true);
			persistenceService.update(resource);
		} else {
			persistenceService.delete(resource);
		}

		// delete file
		deleteAssociatedFiles(resource);
		publisher.publishEvent(new SdResourceEvent(
				SdResourceEvent.Type.UNREGISTERED, resource));
		logger.info("UNREGISTERED. {}", resource);

		return resource;
	}

	/**
	 * Copies the origin file into today's resource directory as generatedId_suffix.ext and leaves
	 * the origin untouched. The copy's file URI serves as both externalId and uri. It is
	 * registered directly, with no conversion, purge, watermark or REGISTERED event. Because it is
	 * temporary, deletePdfResource removes it outright even without force.
	 */
	public PdfResource createTemp(final PdfResource originResource,
			final String suffix) {
		final File originalFile = originResource.resource();
		final File tempResourceFile = new File(
				StreamdocsUtils.resourceDirToday(true), new StringBuilder(64)
						.append(idHandler.generateId()).append('_')
						.append(suffix).append('.')
						.append(FileNameUtils.getExtension(originalFile.getName()))
						.toString());

		FileUtils.copyFile(originalFile, tempResourceFile);

		final String externalId = tempResourceFile.toURI().toString();
		final PdfResource temp = new PdfResourceBuilder(tempResourceFile).givenName(originalFile.getName()).externalId(externalId).uri(externalId).build();

		temp.setTemporary(true);
		temp.setCreatedAt(new Date());
		temp.setDocPassword(originResource.getDocPassword());
		temp.setCrypted(originResource.getCrypted());
		persistenceService.register(temp);

		logger.info("Created temp[{}] [{}][{}] from [{}][{}]", new Object[] {
				suffix, temp.getId(), temp.resource(),
				originResource.getId(), originResource.resource() });
		return temp;
	}


	/**
	 * Never returns null: when no auth record exists, an empty one bound to the id is saved and
	 * returned.
	 */
	public PdfAuth fetchPdfAuth(Long streamdocsId) {
		PdfAuth pdfAuth = persistenceService.fetchAuth(streamdocsId);

		if(pdfAuth == null) {
			// PdfAuth 미존재시
			pdfAuth = new PdfAuth();
			pdfAuth.setStreamdocsId(streamdocsId);
			pdfAuthDao.save(pdfAuth);
			return pdfAuth;
		}
		return pdfAuth;
	}


	/**
	 * Injected like the other fields; declaring it after the methods has no effect on injection.
	 */
	@Autowired
	private PdfAuthDao pdfAuthDao;
}
