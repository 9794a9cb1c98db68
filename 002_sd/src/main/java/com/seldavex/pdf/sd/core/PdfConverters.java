/*
 * Maps file extensions to PDF converters and dispatches each conversion by the source's extension.
 * Spring injects every PdfConvertable bean into build, which indexes them by lower-cased
 * extension. convert looks up the source's extension, writes the PDF in the source's own directory
 * with the extension changed to "pdf", and checks that the output exists. The image converter
 * declared here is one such bean, backed by the pdfio module.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PdfConverters
{
	protected final transient Logger log = LoggerFactory.getLogger(StreamDocsCore.class);

	private Map<String, PdfConvertable> extConversionMap; // key - lower-case file extension

   /**
    * Rebuilds the map from scratch on each call; when two converters claim one extension, the
    * later one in the injected list wins.
    */
   @Autowired
    void build(List<PdfConvertable> converters)
    {
		if ((null == extConversionMap))
		{
			extConversionMap = new HashMap<String, PdfConvertable>();
		}

		extConversionMap.clear();
		for (PdfConvertable pdfConvertable : converters)
		{
			if (pdfConvertable == null)
			{
				continue;
			}

			for (String ext : pdfConvertable.supports())
			{
				extConversionMap.put(ext.toLowerCase(), pdfConvertable);
			}
		}
    }

	public File convert(PdfResource resource) throws IOException
	{
		// The canonical form resolves links and relative parts, so the output lands in the real
		// parent directory.
		File source = resource.resource().getCanonicalFile();
		String filename = source.getName();
		// Lower-casing matches the keys, so "Photo.JPG" finds the converter registered for "jpg".
		String extension = FileNameUtils.getExtension(filename).toLowerCase();

		PdfConvertable convertable = extConversionMap.get(extension);
		log.debug("extension[{}], converter[{}]", extension, convertable);
		if( null == convertable )
		{
			throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED)
				.message("Unsupported extension %s", extension);
		}

		File destinationFile = new File(source.getParentFile(), FileNameUtils.changeExtension(filename, "pdf"));
		convertable.convert(source, destinationFile);

		// The converter returns nothing, so this existence check is the only proof that it wrote
		// output.
		if( FileUtils.notExistsFile(destinationFile) )
		{
			throw new StreamDocsException(SdErrors.REGISTER_DOCUMENT_CONVERT_FAIL)
				.snapshot("not exists conversion output", destinationFile);
		}

		return destinationFile;
	}


	/**
	 * A static bean method lets Spring create the converter without instantiating this
	 * configuration class first.
	 */
	@Bean
	static PdfConvertable pdfioConverter()
	{
		return new PdfConvertable()
		{
			// Eight image extensions, all lower-case so they match the keys build stores.
			private HashSet<String> supportedPdfioConvExtensions = new HashSet<String>( Arrays.asList(new String[] {
				"jpeg", "jpe", "jpg", "png", "bmp", "gif", "tif", "tiff"
			}));

			// Spring injects this field because the anonymous object is returned from a bean
			// method and so goes through bean processing.
			@Autowired
			private SdPdfioCls cls;

			@Override
			public void convert(File sourceFile, File destinationFile)
			{
				cls.pdf(null) // no originating PdfResource is passed here
					.setTask(PdfioTask.CONVERT)
					.setInput(sourceFile)
					.setOutput(destinationFile)
					.setDocFormat(FileNameUtils.getExtension(sourceFile.getName()))
					.setRange(PdfioRange.ALL)
					.execute();
			}

			@Override
			public Set<String> supports()
			{
				return supportedPdfioConvExtensions;
			}
		};
	}
}
