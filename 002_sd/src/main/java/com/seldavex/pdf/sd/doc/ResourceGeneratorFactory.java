/*
 * Supplies the externalResourceGenerator bean, which registers a document from an external
 * location once per external ID. generateResource first looks for an existing non-deleted
 * resource, then repeats that check under a per-ID lock. Only then does doLookup fetch the file,
 * pass it through the pre-upload hook and register it with the manager. Temporary files from the
 * fetch and the hook are deleted whatever the outcome.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.HookService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.HookEvent;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetchable;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetcherFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataIntegrityViolationException;

@Configuration
class ResourceGeneratorFactory {
	protected final Logger log = LoggerFactory.getLogger(ResourceGeneratorFactory.class);
	@Autowired
	private PdfResourceManager manager;
	@Autowired
	private HookService hookService;
	@Autowired
	private @Qualifier("pdfResourceFetcherFactoryDap") PdfResourceFetcherFactory providerFactoryDap;
	@Autowired
	private @Qualifier("pdfResourceFetcherFactory") PdfResourceFetcherFactory providerFactory;
	@Value("${streamdocs.home}/temp")
	private File tempDir;
	
	@Bean(name="externalResourceGenerator")
	public ResourceGeneratable<ResourceInfo> externalResourceGenerator() {
		return new ExternalResource();
	}
	
	private class ExternalResource implements ResourceGeneratable<ResourceInfo> {
		/**
		 * One lock per external ID; an entry lives only while a generation for that ID is running.
		 */
		private Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

		@Override
		public PdfResource generateResource(final ResourceInfo resourceInfo) {
			String externalId = resourceInfo.getExternalId();
			PdfResource result = manager.fetchWithExternalId(externalId);
			if(null != result && !result.isDeleted()) {
				// The "exists" entry in the temp map marks a reused resource, as opposed to a
				// newly created one.
				result.getTempMap().put("exists", "");
				return result;
			}
			
			Lock lock = getLock(externalId);
			lock.lock();
			try {
				// Checked again after locking, since the thread that held the lock may have just
				// created the resource.
				result = manager.fetchWithExternalId(externalId);
				if(null != result && !result.isDeleted()) {
					result.getTempMap().put("exists", "");
					return result;
				}
				result = doLookup(resourceInfo);
			} catch (Exception e) {
				// Other failures are wrapped as REGISTER_DOCUMENT_FAIL. StreamDocsExceptions pass
				// through unchanged.
				throw (e instanceof StreamDocsException)? (StreamDocsException) e : new StreamDocsException(SdErrors.REGISTER_DOCUMENT_FAIL, e);
			} finally {
				lock.unlock();
				// The entry is removed right after unlocking, so the map holds only IDs currently
				// being generated.
				removeLock(externalId);
			}
			
			return result;
		}

		/**
		 * Always uses the non-DAP fetcher factory. The ids from the ResourceInfo are passed on to
		 * the fetch.
		 */
		private PdfResource doLookup(ResourceInfo resourceInfo) throws IOException {
			PdfResourceFetchable provider = providerFactory.create(resourceInfo.getLocation());
			File src = provider.fetch(resourceInfo.getLocation(), false, resourceInfo.getIds()).resource();

			File trg = hookService.hook(new HookEvent("pre-upload.json", src));
			// When the hook returns a different file, that file is registered under the same
			// external ID and settings, with the source file's name as the given name.
			boolean hooked = !src.equals(trg);
			ResourceInfo trgResource = hooked
					? new ResourceInfo(trg.toURI().toString(), resourceInfo.getExternalId(), src.getName(), resourceInfo.getIds())
							.setCategory(resourceInfo.getCategory()).setPassword(resourceInfo.getPassword())
					: resourceInfo;
			if (hooked) {
				trgResource.setLifespan(resourceInfo.getLifespan());
				trgResource.setExpiredAt(resourceInfo.getExpiredAt());
				trgResource.setDescription(resourceInfo.getDescription());
				trgResource.setDocName(resourceInfo.getDocName());
				// flags that were not given stay unset
				if (null != resourceInfo.getSave()) trgResource.setSave(resourceInfo.getSave());
				if (null != resourceInfo.getDownload()) trgResource.setDownload(resourceInfo.getDownload());
				if (null != resourceInfo.getPrint()) trgResource.setPrint(resourceInfo.getPrint());
				if (null != resourceInfo.getAnnots()) trgResource.setAnnots(resourceInfo.getAnnots());
				if (null != resourceInfo.getForm()) trgResource.setForm(resourceInfo.getForm());
			}
			PdfResource result;
			try {
				result = manager.generateResource(trgResource);
			} catch (DataIntegrityViolationException e) {
				log.warn("A concurrent input external resource has already been created. {}", resourceInfo.getExternalId());
				result = manager.fetchWithExternalId(resourceInfo.getExternalId());
			} finally {
				if(hooked) {
					FileUtils.deleteDir(trg.getParentFile());
				}
				src.delete();
			}
			return result;
		}

		/**
		 * The fast path is a plain read of the concurrent map. The synchronized re-check makes two
		 * threads that both miss share a single ReentrantLock instead of creating two.
		 */
		private Lock getLock(String externalId) {
			Lock lock = locks.get(externalId);
			if(null != lock) {
				return lock;
			}
			
			synchronized (locks) {
				lock = locks.get(externalId);
				if(null != lock){
					return lock;
				}
				locks.put(externalId, lock = new ReentrantLock());
			}
			return lock;
		}

		private Lock removeLock(String externalId) {
			Lock lock;
			synchronized (locks) {
				lock = locks.remove(externalId);
			}
			return lock;
		}
		
	}
}
