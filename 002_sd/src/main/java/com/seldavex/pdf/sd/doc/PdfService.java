/*
 * Runs PDF operations on stored documents through the cls builders and records each result as a
 * new version of the resource. Each builder call sets a task, its input and options, then
 * execute() runs it and yields an output file. versionUp is the shared commit step: it rejects a
 * missing or empty output, has update() repoint the resource at the new file and persist it, and
 * publishes a MODIFIED event for cachable, non-temporary resources. The class also listens for
 * finished SdPdfioClEvent tasks and commits apply, transform and merge results itself.
 * getChangeJsonFieldsOnly trims the change JSON down to form fields with their values removed.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.FormatUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.module.SdPdfioClContext;
import com.seldavex.pdf.sd.core.module.SdPdfioClEvent;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.pdf.sd.core.module.SdPdfioDocument;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class PdfService implements ApplicationListener<SdPdfioClEvent> {
	/**
	 * The only top-level keys of the change JSON that leaveAnnotsAndAcroformsOnly keeps; every
	 * other key is dropped.
	 */
	private static final Set<String> VALID_KEYS = new HashSet<String>(Arrays.asList("annot", "acroform"));
	protected final Logger log = LoggerFactory.getLogger(PdfService.class);

	@Autowired
	@Qualifier("commonDao")
	private CommonDao<OrphanResource> orphanResourceDao;
	@Autowired
	private PersistenceService persistenceService;
	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private DapService dapService;
	@Autowired
	private PageService pageService;
	@Autowired
	private SdPdfioDocument pdfioDocument;
	@Autowired
	private SdPdfioCls cls;
	@Autowired
	private Gson gson;

	@Override
	public void onApplicationEvent(SdPdfioClEvent event) {
		SdPdfioClContext source = event.getSource();
		String task = source.getTask();
		// Download tasks produce a copy for the caller, so their output is never committed as a
		// new version.
		if (source.isDownload()) {
			return;
		}
		// Only these three tasks commit their output location as a new version; every other task
		// is ignored.
		if (PdfioTask.APPLY.matches(task) || PdfioTask.TRANSFORM.matches(task) || PdfioTask.MERGE.matches(task)) {
			versionUp(source.getResource(), source.outputLocation(), source.getTarget(), task);
		}
	}

	/**
	 * Builds the dynamic-form input by hand: the subpage path with backslashes turned to slashes
	 * (C:\a\b.pdf becomes C:/a/b.pdf), forceAddPage set, and empty static and dynamic values.
	 */
	public void addDynamicPage(PdfResource source, PdfResource subpage) throws IOException {
		cls.dynamicForm(source)
			.setTask(PdfioTask.APPLY)
			.setOperation(PdfioOperation.DYNAMIC)
			.setInputResourceContents(String.format("{\"dynamicSubPdf\": \"%s\",\"forceAddPage\": true,"
				+ "\"value\":{"
				+ "\t\t\"static\":{},"
				+ "\"dynamic\":[]"
				+ "}"
			+ "}", subpage.resourcePath().replaceAll("\\\\", "/")))
			.execute();
	}
	
	public File demoWatermarkApply(PdfResource resource) {
		return cls.demoWatermarkApply(resource).execute();
	}

	/**
	 * Deletes pages by keeping their complement: with 5 pages and pageIndices {"1","3"},
	 * targetPages becomes [0,2,4], and only those pages are extracted into the new version.
	 * Indices are zero-based and matched as decimal strings, so "01" would not match page 1.
	 */
	public void deleteDynamicPage(PdfResource resource, String[] pageIndices) {
		try {
			int pageCount = pageService.extractPageCount(resource, false, false);
			List<Integer> targetPages = new ArrayList<>();
			HashSet<String> indices = new HashSet<>(Arrays.asList(pageIndices));
			
			for (int count = 0; count < pageCount; count++) {
				if (!indices.contains(String.valueOf(count))) {
					targetPages.add(count);
				}
			}
			
			String ranges = StreamdocsUtils.rangeString(targetPages);
			File newVersion;
			// The extracted temp file is moved to the next version name in the resource's own
			// directory before versionUp checks and records it.
			FileUtils.rename(extractPage(resource, PdfioRange.create(ranges)), newVersion = StreamdocsUtils.newVersion(resource.getParentDirPath(), resource.getFileName()));
			versionUp(resource, newVersion, PdfioTarget.PAGE.toString(), PdfioTask.EXTRACT.toString());
		} catch (IOException e) {
			// Any IOException from counting, extracting or renaming is reported as
			// EDIT_DOCUMENT_FAIL.
			throw new StreamDocsException(SdErrors.EDIT_DOCUMENT_FAIL, e)
				.message("문서 페이지 삭제에 실패했습니다.");
		}
	}

	public String getChangeJson(PdfResource pdf) {
		return FileUtils.readFileToString(cls
			.change(pdf)
			.execute());
	}
	
	/**
	 * Keys are trimmed first, so the two passes below only see annot and acroform entries. The map
	 * is then serialized back to JSON.
	 */
	public String getChangeJsonFieldsOnly(PdfResource pdf) throws IOException {
		String fileContents = getChangeJson(pdf);
		Map<String, Object> map = gson.fromJson(fileContents, StreamdocsConstants.TOKEN_STRING_OBJECT_MAP.getType());
		leaveAnnotsAndAcroformsOnly(map);

		processAnnots(map);
		processAcroforms(map);

		return FormatUtils.toJson(map);
	}

	@SuppressWarnings("unchecked")
	private void processAnnots(Map<String, Object> map) {
		List<Map<String, Object>> annots = getValueAsList(map, "annot");
		for (Map<String, Object> annotsPerPage : annots) {
			List<Map<String, Object>> pageAnnots = getValueAsList(annotsPerPage, "annots");
			List<Map<String, Object>> trashes = new ArrayList<Map<String, Object>>();
			
			for (int i = 0; i < pageAnnots.size(); i++) {
				Map<String, Object> eachAnnot = pageAnnots.get(i);
				if (!"Widget".equalsIgnoreCase((String)eachAnnot.get("type"))) {
					trashes.add(eachAnnot);
				} else {
					Map<String, Object> attributes = (Map<String, Object>) eachAnnot.get("attributes");
					if (attributes.containsKey("V")) {
						attributes.remove("V");
					}
				}
			}
			for (Map<String, Object> trash : trashes) {
				pageAnnots.remove(trash);
			}
		}
	}

	private void processAcroforms(Map<String, Object> map) {
		// Strips the "V" entry from each acroform map and leaves the other fields in place.
		List<Map<String, Object>> acroforms = getValueAsList(map, "acroform");
		for (Map<String, Object> acroform : acroforms) {
			acroform.remove("V");
		}
	}

	private void leaveAnnotsAndAcroformsOnly(Map<String, Object> map) {
		// retainAll on keySet() removes the dropped entries from the map itself.
		map.keySet().retainAll(VALID_KEYS);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getValueAsList(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value != null ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
	}

	public void applyChanges(PdfResource pdf, String changes) {
		cls.changeApply(pdf).setInputResourceContents(changes).execute();
	}
	
	/**
	 * The extracted file's URI serves as both the external ID and the URI, and the given name
	 * becomes the original name plus "_splitted.pdf".
	 */
	public PdfResource extractPagesToPdf(PdfResource pdf, PdfioRange range) {
		File tempResourceFile = extractPage(pdf, range);
		String externalId = tempResourceFile.toURI().toString();
		return new PdfResourceBuilder()
				.resourceFile(tempResourceFile)
				.givenName(pdf.getGivenName() + "_splitted.pdf")
				.externalId(externalId)
				.uri(externalId)
				.build();
	}

	private File extractPage(PdfResource pdf, PdfioRange range) {
		File tempResourceFile;
		// DAP resources are converted by DapService. All others go through the page task, which
		// writes a PDF limited to the range.
		if (pdf.isDap()) {
			tempResourceFile = dapService.convert(pdf, range, false);
		} else {
			tempResourceFile = cls
					.page(pdf)
					.setExtension("pdf")
					.setRange(range)
					.execute();
		}
		return tempResourceFile;
	}

	public void merge(PdfResource resource, String merge) {
		cls.page(resource).setTask(PdfioTask.MERGE).setInputResourceContents(merge).execute();
	}

	public File getDocument(PdfResource pdf) {
		return pdfioDocument.executeExtract(pdf);
	}

	public PdfResource versionUp(PdfResource resource, File newVersionFile, String causeTarget, String causeTask) {
		// Guard runs before anything changes, so a missing or zero-length output leaves the
		// resource untouched.
		if (!newVersionFile.isFile() || newVersionFile.length() < 1) {
			throw new StreamDocsException(SdErrors.EDIT_DOCUMENT_FAIL)
					.message("Failed to version-up[%s]. empty file[%s]", resource.getId(), newVersionFile);
		}
		
		update(resource, newVersionFile);
		if(resource.cachable() && !resource.isTemporary()) {
			publisher.publishEvent(new SdResourceEvent(SdResourceEvent.Type.MODIFIED, resource, causeTarget, causeTask)); 
		}
		return resource;
	}

	private void update(PdfResource pdf, File out) {
		// The orphan record is built before any field changes, and it is saved only after the new
		// state has been persisted.
		OrphanResource orphan = new OrphanResource(pdf);
		// A non-empty document password takes precedence over the stored password.
		pdf.setPassword(StringUtils.defaultIfEmpty(pdf.getDocPassword(), pdf.getPassword()));
		pdf.setFileName(out.getName());
		// Version goes up by one per commit, e.g. 3 becomes 4. Directory and hash are taken from
		// the new file.
		pdf.setVersion(pdf.getVersion() + 1);
		pdf.setParentDirPath(out.getParentFile().getAbsolutePath());
		PdfResourceBuilder.bindHash(pdf, out);
		pdf.setUpdatedAt(new Date());
		
		// If validation throws, nothing is persisted and no orphan is saved, although the
		// in-memory resource already carries the new fields.
		cls.validation(pdf).execute();
		persistenceService.update(pdf);
		orphanResourceDao.save(orphan);
	}

}
