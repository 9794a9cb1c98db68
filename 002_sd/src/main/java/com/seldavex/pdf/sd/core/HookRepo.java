/*
 * Looks up the hook definitions registered under an event name.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.pdf.sd.core.lang.HookDef;

import java.util.List;

public interface HookRepo
{
	List<HookDef> findBy(String event);
}
