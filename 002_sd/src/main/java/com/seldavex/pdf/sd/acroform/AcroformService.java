/*
 * Runs the acroform operation of SdPdfioCls on a PDF to extract, apply or flatten its form fields.
 * Extraction asks for XFDF output and reduces it to a fields-only XFDF document. Applying reduces
 * the incoming XFDF the same way before passing it as input contents. Flattening first merges the
 * given annotation JSON through PdfService.applyChanges, then runs a transform with the flatten
 * operation.
 */
package com.seldavex.pdf.sd.acroform;

import com.seldavex.common.util.FileOperator;
import com.seldavex.common.util.RegexUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.PdfService;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioTask;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AcroformService {
	@Autowired
	private SdPdfioCls cls;
	@Autowired
	private PdfResourceManager pdfResourceManager;
	@Autowired
	private PdfService pdfService;

	/**
	 * Extract acroform feilds from the PDF file.
	 * 
	 * @param pdf
	 * @param recache
	 * @return
	 * 
	 * @deprecated
	 */
	@Deprecated
	public File extractAcroforms(PdfResource pdf, boolean recache) {
		// Delegates with async set to false.
		return extractAcroforms(pdf, recache, false);
	}

	/**
	 * Extract acroform feilds from the PDF file.
	 * 
	 * @param pdf
	 * @param recache
	 * @param async
	 * @return
	 * 
	 * @deprecated
	 */
	@Deprecated
	public File extractAcroforms(PdfResource pdf, boolean recache, boolean async) {
		return cls.acroform(pdf).execute(async).outputLocation();
	}

	/**
	 * Flatten acroform fields to a PDF
	 * 
	 * @param pdf
	 * @param annots
	 * @param task
	 */
	public void flattenAcroformFields(PdfResource pdf, String annots, String task) {
		// Any task other than exactly "flatten", including null, is rejected before any work is
		// done.
		if (!"flatten".equals(task)) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("task parameter should not be null or empty.");
		}
		
		// Wraps the annotations as {"annot":...}. For example, annots "[]" becomes {"annot":[]}.
		// The extra 16 chars of capacity cover the 10-char wrapper. Null or empty annots skip this
		// step.
		if (null != annots && !"".equals(annots)) {
			pdfService.applyChanges(pdf, new StringBuilder(annots.length() + 16).append("{\"annot\":").append(annots).append('}').toString());
		}
		
		// Runs only after any annotation changes have been applied.
		cls.acroform(pdf)
				.setTask(PdfioTask.TRANSFORM)
				.setOperation(PdfioOperation.FLATTEN)
				.execute();	
		
	}

	/**
	 * Looks the PDF up by its streamdocs id, runs the extraction with XFDF output, and reduces the
	 * resulting text to its fields section.
	 */
	public String extractAcroformData(String streamdocsId) {
		return refineFieldsOnly(
				new FileOperator(
						cls.acroform(pdfResourceManager.fetchWithStreamdocsId(streamdocsId))
								.outputTypeWithSuffix("xfdf")
								.setExtension(null)
								.execute())
						.toString());
	}

	/**
	 * The incoming XFDF is cut down to its fields before being applied, so nothing outside
	 * <fields> reaches the operation.
	 */
	public void applyAcroformData(String streamdocsId, String xfdf) {
		cls.acroform(pdfResourceManager.fetchWithStreamdocsId(streamdocsId))
		.setTask(PdfioTask.APPLY)
		.setInputResourceType("xfdf")
		.setInputResourceContents(refineFieldsOnly(xfdf))
		.execute();		
	}

	/**
	 * Rebuilds a minimal XFDF document around the captured fields section. The lookbehind accepts
	 * "<fields" plus at most one character before '>'. The greedy capture runs to the last
	 * "</fields", so for "<xfdf><fields><field name=\"a\"/></fields><ids/></xfdf>" it keeps <field
	 * name="a"/>.
	 */
	private String refineFieldsOnly(String plainXfdf) {
		return String.format(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xml:space=\"preserve\" xmlns=\"http://ns.adobe.com/xfdf/\"><fields>%s</fields></xfdf>", 
				RegexUtils.getFirstMatched(plainXfdf, "(?<=\\<fields.?\\>)[\\s\\S]*(?=\\<\\/fields)"));
	}
}
