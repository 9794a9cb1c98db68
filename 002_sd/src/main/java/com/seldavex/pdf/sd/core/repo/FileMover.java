/*
 * Contract for moving a file to a new location and getting a future for a location file.
 */
package com.seldavex.pdf.sd.core.repo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

public interface FileMover {

	void move(File from, File to) throws IOException;

	Future<File> asyncResult(File locationFile);
}
