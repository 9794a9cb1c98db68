/*
 * Central JSON helpers: GSON and ISO_GSON read and write without HTML escaping, with ISO_GSON
 * adding a fixed date pattern, while toJJson goes through a single lazily built Jackson
 * ObjectMapper. Conversion failures surface as StreamDocsException with
 * BUSINESS_CONVERSION_FAILED.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.util.Closer;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.common.integration.spring.SdBeans;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.env.WatermarkPreferenceJsonFilter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;

public final class SdJsons {
	public static final Gson GSON = new GsonBuilder()
			.disableHtmlEscaping()
			.create();
	public static final Gson ISO_GSON = findIsoGson();
	private static final Gson findIsoGson() {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
				.disableHtmlEscaping()
				.create();
	}
	
	
	private static volatile ObjectMapper mapper;
	
	private SdJsons() {
	}
	
	public static ObjectMapper mapper() {
		if(null != mapper) {
			return mapper;
		}
		// The lock is taken on SdBeans.class rather than this class, so it is shared with any
		// other code synchronizing on SdBeans.
		synchronized(SdBeans.class) {
			if(null != mapper) {
				return mapper;
			}
			// Built in a local and published only once configured, so no thread sees a half-set mapper.
			ObjectMapper mapper = new ObjectMapper();
			Hibernate4Module module = new Hibernate4Module();
			// With this feature off, the Hibernate module does not drop properties marked with the
			// JPA @Transient annotation.
			module.disable(Hibernate4Module.Feature.USE_TRANSIENT_ANNOTATION );
			mapper.registerModule(module);
			
			// Every number is written as a JSON string, so 42 becomes "42" in the output of
			// toJJson.
			mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
			
			// Types whose @JsonFilter id is "watermarkPreferenceJsonFilter" have their properties
			// chosen by WatermarkPreferenceJsonFilter.
			mapper.setFilterProvider(new SimpleFilterProvider()
                    .addFilter("watermarkPreferenceJsonFilter", new WatermarkPreferenceJsonFilter()));
			SdJsons.mapper = mapper;
		}
		return mapper;
	}
	
	public static String toJJson(Object o) {
		try {
			return mapper().writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new StreamDocsException(SdErrors.BUSINESS_CONVERSION_FAILED, e);
		}
	}

	public static String toIsoJson(Object o) {
		return ISO_GSON.toJson(o);
	}

	public static <T> T fromIsoJson(String body, Class<T> bodyType) {
		return ISO_GSON.fromJson(body, bodyType);
	}

	public static <T> T fromJson(File file, Class<T> type) {
		Reader r = null;
		try {
			// The reader is closed in finally. An SeldavexException passes through as is, and any
			// other failure is wrapped as a conversion failure.
			return GSON.fromJson(r = new InputStreamReader(new FileInputStream(file), StreamdocsConstants.defaultCharset()), type);
		} catch (Exception e) {
			throw e instanceof SeldavexException ? (SeldavexException)e : new StreamDocsException(SdErrors.BUSINESS_CONVERSION_FAILED, e);
		} finally {
			Closer.closeQuietly(r);
		}
	}

	/**
	 * Taking a Type rather than a Class lets callers read generic targets such as a list of some
	 * element type.
	 */
	public static <T> T fromJson(InputStream is, Type type) {
		Reader r = null;
		try {
			return GSON.fromJson(r = new InputStreamReader(is, StreamdocsConstants.defaultCharset()), type);
		} catch (Exception e) {
			throw e instanceof SeldavexException ? (SeldavexException)e : new StreamDocsException(SdErrors.BUSINESS_CONVERSION_FAILED, e);
		} finally {
			Closer.closeQuietly(r);
		}
	}
}
