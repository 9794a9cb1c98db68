/*
 * Provides the list of available fonts as a file at the configured path. When the file is missing,
 * it is generated on demand through the font-list command of the injected module.
 * availableFontList regenerates the file once and throws if it is still not there.
 * getAvailableFontList returns the file's text.
 */
package com.seldavex.pdf.sd.font;

import com.seldavex.common.util.FileOperator;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FontService {
	@Autowired
	private SdPdfioCls cls;
	
	private transient File availableFontListFile;
	
	public void generateAvailableFontList() {
		File output = availableFontListFile();
		// The old list is removed first, so a missing file afterwards means generation produced
		// nothing, which availableFontList checks.
		FileUtils.deleteFile(output);
		
		cls.fontList().setOutput(output).execute();
	}
	
	public String getAvailableFontList(){
		return new FileOperator(availableFontList()).toString();
	}
	
	public File availableFontList() {
		File file = availableFontListFile();
		
		if (!file.isFile()) {
			generateAvailableFontList();
			
			if (!file.isFile()) {
				throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND)
					.message("Font list file [%s] is not exists", file);
			}
		}
		
		return file;
	}

	private File availableFontListFile() {
		String availableFontListPath = StreamdocsSettings.availableFontList();
		// The path is read on every call; the File is rebuilt only when the setting differs from
		// the File's string form.
		if (null == availableFontListFile || !availableFontListPath.equals(availableFontListFile.toString())) {
			synchronized(this) {
				if (null == availableFontListFile || !availableFontListPath.equals(availableFontListFile.toString())) {
					availableFontListFile = new File(availableFontListPath);
				}
			}				
		}
		
		return availableFontListFile;
	}
}
