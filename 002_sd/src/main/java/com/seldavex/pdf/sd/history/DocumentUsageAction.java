/*
 * Actions a usage history record can log; criteria filter on them.
 */
package com.seldavex.pdf.sd.history;

public enum DocumentUsageAction {
	OPEN, UPLOAD, DELETE, DOWNLOAD, PRINT
}
