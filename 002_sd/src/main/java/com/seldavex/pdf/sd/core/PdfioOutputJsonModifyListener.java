/*
 * Base listener that rewrites the JSON output of pdfio document-extraction runs in place. For each
 * pdfio event whose target is the document and whose task is extraction, it parses the output file
 * as a JSON tree and lets the subclass change the tree. It then writes the tree back over the same
 * file in the default charset.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.util.Closer;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.module.SdPdfioClContext;
import com.seldavex.pdf.sd.core.module.SdPdfioClEvent;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.google.gson.JsonElement;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.springframework.context.ApplicationListener;

public abstract class PdfioOutputJsonModifyListener implements ApplicationListener<SdPdfioClEvent>
{
	protected void modify(PdfResource pdf, File outputFile)
	{
		JsonElement json;
		Reader r = null;
		try
		{
			// The whole file is parsed and the reader closed before the path is reopened for
			// writing, since opening a FileOutputStream truncates it.
			r = new InputStreamReader(new FileInputStream(outputFile), StreamdocsConstants.defaultCharset());
			json = SdJsons.ISO_GSON.fromJson(r, JsonElement.class);
		}
		catch (Exception e)
		{
			throw new StreamDocsException(SdErrors.IO_RESOURCE_READ_WRITE, e)
					.message("Failed to modify output")
					.snapshot("pdf", pdf)
					.snapshot("output", outputFile)
					;
		}
		finally
		{
			Closer.closeQuietly(new Closeable[]{r});
		}

		Writer w = null;
		try
		{
			// The output stream opens only after modify returns, so a subclass exception leaves
			// the file untouched; it is wrapped just like read and write failures.
			modify(pdf, json);
			SdJsons.ISO_GSON.toJson(json, w = new OutputStreamWriter(new FileOutputStream(outputFile), StreamdocsConstants.defaultCharset()));
		}
		catch (Exception e)
		{
			throw new StreamDocsException(SdErrors.IO_RESOURCE_READ_WRITE, e)
					.message("Failed to modify output")
					.snapshot("pdf", pdf)
					.snapshot("output", outputFile)
					;
		}
		finally
		{
			Closer.closeQuietly(new Closeable[]{w});
		}
	}

	/**
	 * Subclasses change the parsed tree in place; that tree is what gets written back.
	 */
	abstract protected void modify(PdfResource pdf, JsonElement json) throws Exception;

	@Override
	public void onApplicationEvent(SdPdfioClEvent event)
	{
		SdPdfioClContext context = event.getSource();
		// Events with any other target or task are ignored.
		if(PdfioTarget.DOCUMENT.matches(context.getTarget())
			&& PdfioTask.EXTRACT.matches(context.getTask()))
		{
			modify(context.getResource(), context.outputLocation());
		}
	}

}
