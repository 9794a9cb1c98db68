/*
 * Base for product exceptions whose text is looked up in a resource bundle by error code, falling
 * back to a subclass-supplied default. The bundle is loaded into a shared static field by the
 * first constructor call that finds it. getMessage then builds "code (message)" and appends the
 * snapshots when any are present.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.ProductCode;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSeldavexException extends SeldavexException
{
	public static final String BASE_NAME = "msg/error_codes";
	private static final Logger log = LoggerFactory.getLogger(BaseSeldavexException.class);

	/**
	 * Shared by all subclasses; it stays null while the bundle cannot be found.
	 */
	public static ResourceBundle resourceBundle;

	public BaseSeldavexException(Throwable throwable)
	{
		super(throwable);
		loadBundle();
	}

	public BaseSeldavexException(ProductCode productCode, int errorCode, Throwable t)
	{
		super(productCode, errorCode, t);
		loadBundle();
	}

	public BaseSeldavexException(ProductCode productCode, int errorCode)
	{
		super(productCode, errorCode);
		loadBundle();
	}

	/**
	 * Returns at once after a successful load; a failed load is logged at warn and leaves the
	 * field null, so the next constructor tries again.
	 */
	private static void loadBundle()
	{
		if( resourceBundle != null )
			return ;

		try
		{
			resourceBundle = ResourceBundle.getBundle(BASE_NAME, Locale.getDefault());
		}
		catch (MissingResourceException e)
		{
			log.warn("Cannot find [{}] message source.", BASE_NAME);
		}
	}

	@Override
	public String getMessage()
	{
		String message = null;
		try
		{
            // Takes the major version: "1.8.0_292" gives 1, "11.0.2" gives 11.
            String version = System.getProperty("java.version");
            int pos = version.indexOf(".");
            // versions such as "17" carry no dot
            int major = Integer.parseInt(pos < 0 ? version : version.substring(0, pos));
            String code = null;
            // Above 1 the bundle string is used as is; on 1.x its characters are turned back into
            // ISO-8859-1 bytes and decoded as UTF-8, since Java 8 reads property files as Latin-1.
            if( major > 1 )
            {
            	code = super.getCode();
            	message = resourceBundle.getString(code);
            }
            else
            {
        		code = super.getCode();
        		message = new String(resourceBundle.getString(code).getBytes("ISO-8859-1"), "UTF-8");
            }
		}
		catch (NullPointerException e)
		{
			// A null bundle reaches here as NullPointerException; this and the other three
			// failures all use defaultErrorMessage().
			message = defaultErrorMessage();
		}
		catch (MissingResourceException e)
		{
			message = defaultErrorMessage();
		}
		catch (ClassCastException e)
		{
			message = defaultErrorMessage();
		}
		catch (UnsupportedEncodingException e)
		{
			message = defaultErrorMessage();
		}

		// With message "x" and no snapshots the result is the code followed by " (x)".
		return super.getCode()
				+ " (" + message + ")"
				+ ((snapshots != null && !snapshots.isEmpty() ? " " + snapshots : ""));
	}

	/**
	 * Supplies the text used when the bundle lookup fails.
	 */
	protected abstract String defaultErrorMessage();
}
