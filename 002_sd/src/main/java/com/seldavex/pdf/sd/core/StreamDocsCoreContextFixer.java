/*
 * Adjusts configuration Properties handed to handle. On Windows, it appends ".exe" to the
 * com.seldavex.pdf.lib.exec entry when that name has no extension. The given Properties object is
 * changed in place and nothing is returned.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.lang.Handleable;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.pdf.sd.common.StreamdocsConstants;

import java.util.Properties;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Order(1)
@Configuration
class StreamDocsCoreContextFixer implements Handleable<Properties> {

    @Override
    public void handle(Properties properties) {
        updateSiteProperties(properties);
    }

    private void updateSiteProperties(Properties properties) {
        String execName = properties.getProperty("com.seldavex.pdf.lib.exec");
        String extension = FileNameUtils.getExtension(execName);

        // For example, "pdflib" becomes "pdflib.exe", while "pdflib.bin" stays as it is, and
        // nothing changes off Windows.
        if (StreamdocsConstants.WINDOWS && (null == extension || extension.isEmpty())) {
            properties.setProperty("com.seldavex.pdf.lib.exec", execName + ".exe");
        }
    }
}
