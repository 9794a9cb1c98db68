/*
 * Spring event announcing that a PdfResource was registered, modified or unregistered, optionally
 * with a target and a task string. The resource is the event source, and getSource narrows it back
 * to PdfResource.
 */
package com.seldavex.pdf.sd.core.lang;

import com.seldavex.pdf.sd.PdfResource;

import org.springframework.context.ApplicationEvent;

public class SdResourceEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	public enum Type {REGISTERED, MODIFIED, UNREGISTERED}
	private final Type type;
	private final String target;
	private final String task;
	public SdResourceEvent(Type type, PdfResource resource, String target, String task) {
		super(resource);
		this.type = type;
		this.target = target;
		this.task = task;
	}
	public SdResourceEvent(Type type, PdfResource resource) {
		// Leaves target and task null.
		this(type, resource, null, null);
	}
	@Override
	public PdfResource getSource() {
		return PdfResource.class.cast(super.getSource());
	}
	public Type getType() {
		return type;
	}
	
	public String getTarget() {
		return target;
	}
	
	public String getTask() {
		return task;
	}
	@Override
	public String toString() {
	  // Reads the id and version from the source; the superclass already rejects a null source
	  // when the event is built.
	  return String.format("%s: type[%s] resource[%s][%s]", getClass().getSimpleName(),
	      type, getSource().getId(), getSource().getVersion());
	}
}
