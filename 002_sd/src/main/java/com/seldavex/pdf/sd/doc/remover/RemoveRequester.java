/*
 * Records whether an administrator or a scheduled trigger started the removal.
 */
package com.seldavex.pdf.sd.doc.remover;

/**
 * @see com.seldavex.pdf.sd.doc.remover.job
 */
public enum RemoveRequester {
    ADMIN, SCHEDULED
}
