// Stand-in for the maker's PKI signing module, which signs with a vendor module or HSM: here with keys kept on this machine.
package com.seldavex.security.pki;

import com.seldavex.security.LocalCredential;
import com.seldavex.security.pki.entity.PkiProperty;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PkiSignerFactory {

	/** json: the text of pkiProperties.json; keyStoreDir there names where the keys are kept. */
	public static PkiSignable create(String json) {
		JsonObject config = JsonParser.parseString(json).getAsJsonObject();
		JsonElement dir = config.get("keyStoreDir");
		return new LocalPkiSigner(new Gson().fromJson(config, PkiProperty.class),
				LocalCredential.dir(dir == null || dir.isJsonNull() ? null : dir.getAsString()));
	}
}
