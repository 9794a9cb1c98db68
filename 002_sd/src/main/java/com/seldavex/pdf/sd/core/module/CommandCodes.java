package com.seldavex.pdf.sd.core.module;

/**
 * ep-module exit codes
 * 
 */
@Deprecated
public final class CommandCodes {
}
