// Stand-in for the maker's TSA signing module, which asks an RFC 3161 time-stamp server: here the authority is local.
package com.seldavex.security.tsa;

import com.seldavex.security.LocalCredential;
import com.seldavex.security.tsa.entity.TsaProperty;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TsaSignerFactory {

	/** json: the text of tsaProperties.json; keyStoreDir there names where the authority's key is kept. */
	public static TsaSignable create(String json) {
		JsonObject config = JsonParser.parseString(json).getAsJsonObject();
		JsonElement dir = config.get("keyStoreDir");
		return new LocalTsaSigner(new Gson().fromJson(config, TsaProperty.class),
				LocalCredential.dir(dir == null || dir.isJsonNull() ? null : dir.getAsString()));
	}
}
