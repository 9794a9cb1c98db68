/*
 * Chooses whether the dispatcher adds or removes a job's entry.
 */
package com.seldavex.pdf.sd.doc.remover;

public enum RemoveEventType {
    REGISTER, DELETE
}
