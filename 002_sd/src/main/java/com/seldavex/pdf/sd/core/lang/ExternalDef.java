/*
 * Holds an external command definition: a scheme, the command as a list of tokens, and the
 * positions of the input, output and argument-file tokens in that list. The positions are set from
 * outside and are not derived here.
 */
package com.seldavex.pdf.sd.core.lang;

import java.util.List;

public class ExternalDef {
	public static final String TOKEN_INPUT = "${i}";
	public static final String TOKEN_OUTPUT = "${o}";
	public static final String TOKEN_ARGUMENT = "${a}";
	private String scheme;
	protected List<String> command;
	/**
	 * These positions are transient, so serialization that honours the modifier leaves them out.
	 */
	private transient Integer inputIndex;
	private transient Integer outputIndex;
	private transient Integer argumentIndex;
	
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getScheme() {
		return scheme;
	}

	public void setCommand(List<String> command) {
		this.command = command;
	}

	public List<String> getCommand() {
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
	public boolean hasInput() {
		return inputIndex != null;
	}
	public boolean hasArgumentFilePath() {
		return argumentIndex != null;
	}
	/**
	 * Prints the list through its own toString, for example external[x] command[a, ${i}].
	 */
	public String toString() {
      return String.format("external[%s] command%s", scheme, command);
	}
	public Integer getArgumentIndex() {
		return argumentIndex;
	}

	public void setArgumentIndex(Integer argumentFilePathIndex) {
		this.argumentIndex = argumentFilePathIndex;
	}
}
