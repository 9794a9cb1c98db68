package com.seldavex.pdf.sd.env;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Environment validator run in priority order. On failure it must first try to recover, then
 * report a java.util.logging Level with an error code.
 */
public interface EnvValidatable {

	/**
	 * Do validate environment with given properties and return the result.
	 * The result will be supplied as {@link Map.Entry Map.Entry&lt;Level, Object&gt;} format. 
	 * <br>
	 * If the validation is failed, must do all processes that can recover it, 
	 * and return corresponding error code by {@code Entry<Level, Object>}.
	 * 
	 * @param props properties to validate against
	 * @return {@code Entry<Level, Object>} of corresponding error code
	 * */
	Map.Entry<Level, Object> validate(Properties props);
	
	/**
	 * Identifies the validator.
	 */
	String name();
	
	/**
	 * This is order of validator. When we validate environemt set of streamdocs, 
	 * we must validate things by order.
	 * @return priority of validation
	 * */
	int priority();
}
