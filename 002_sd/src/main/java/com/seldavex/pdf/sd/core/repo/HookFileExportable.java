/*
 * Contract for writing an event's hook definitions to a returned file and exposing the root
 * directory.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.core.lang.HookDef;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface HookFileExportable {

	File export(String eventName, List<HookDef> hookDefs) throws IOException;

	File root();

}
