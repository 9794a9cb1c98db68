// Stand-in for the PDF engine maker's process library: the argv of an outside program.
package com.seldavex.process.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The argv of an outside program. getCommands() gives the raw arguments for a ProcessBuilder; the quoting
 * flags only affect toString() (an argument with a blank is shown in double quotes).
 */
public class EpCommandLine {

	private final List<String> commands = new ArrayList<String>();

	private final List<String> shown = new ArrayList<String>();

	public EpCommandLine(String executable) {
		addArgument(executable, true);
	}

	public EpCommandLine addArgument(String argument) {
		return addArgument(argument, true);
	}

	public EpCommandLine addArgument(String argument, boolean handleQuoting) {
		commands.add(argument);
		shown.add(handleQuoting && argument.contains(" ") ? '"' + argument + '"' : argument);
		return this;
	}

	/** A single switch such as "--headless". */
	public EpCommandLine addSingle(String argument, boolean handleQuoting) {
		return addArgument(argument, handleQuoting);
	}

	/** Two arguments: the key, then the value, e.g. "-o" and a path. */
	public EpCommandLine addProperty(String key, String value) {
		return addArgument(key).addArgument(value);
	}

	public List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	@Override
	public String toString() {
		return String.join(" ", shown);
	}

	/**
	 * Splits a command line as a shell does for words: blanks separate, single or double quotes group (and
	 * are removed), a backslash outside single quotes keeps the next character.
	 */
	public static List<String> parseRaw(String commandLine) {
		final List<String> words = new ArrayList<String>();
		final StringBuilder word = new StringBuilder();
		boolean inWord = false;
		char quote = 0;
		for (int i = 0; i < commandLine.length(); i++) {
			char c = commandLine.charAt(i);
			if (c == '\\' && quote != '\'' && i + 1 < commandLine.length()) {
				word.append(commandLine.charAt(++i));
				inWord = true;
			} else if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					word.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				inWord = true;
			} else if (Character.isWhitespace(c)) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if (quote != 0) {
			throw new IllegalArgumentException("Unbalanced quote in: " + commandLine);
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words;
	}
}
