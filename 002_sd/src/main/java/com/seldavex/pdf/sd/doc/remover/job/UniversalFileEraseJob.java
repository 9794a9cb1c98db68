/*
 * Empty deprecated class with no members and no behavior.
 */
package com.seldavex.pdf.sd.doc.remover.job;

@Deprecated
public class UniversalFileEraseJob {}
