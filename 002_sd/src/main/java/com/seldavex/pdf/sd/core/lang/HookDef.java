/*
 * Names a hook, holds its command as a list of tokens, and records where the ${i} and ${o} tokens
 * sit in that list. hasOutput reports whether an output position was set.
 */
package com.seldavex.pdf.sd.core.lang;

import java.util.List;

public class HookDef {
	
	private String name;
	private List<String> command;
	/**
	 * These positions are transient, so serialization that honours the modifier leaves them out.
	 */
	private transient Integer inputIndex;
	private transient Integer outputIndex;
	
	public static final String
				TOKEN_OUTPUT = "${o}",
				TOKEN_INPUT ="${i}";
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCommand(List<String> command) {
		this.command = command;
	}

	public  List<String> getCommand() {
		return command;
	}

	public Integer getInputIndex() {
		return inputIndex;
	}

	public void setInputIndex(Integer inputIndex) {
		this.inputIndex = inputIndex;
	}

	public Integer getOutputIndex() {
		return outputIndex;
	}

	public void setOutputIndex(Integer outputIndex) {
		this.outputIndex = outputIndex;
	}

	public boolean hasOutput() {
		return outputIndex != null;
	}
	
	public String toString() {
		return String.format("hook[%s] command%s", name, command);
	}
}
