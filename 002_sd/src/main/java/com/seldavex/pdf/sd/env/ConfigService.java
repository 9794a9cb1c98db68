/*
 * Spring service that returns the nested client configuration from ClientConfig and a status map
 * holding the vu conversion enable flag from Config.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {

	@Autowired
	private ClientConfig clientConfig;

	public Map<String, Object> extractClientConfig() {
		return clientConfig.getClientConfigJson();
	}

	public Map<String, Object> getVuStatus() {
		Map<String, Object> status = new HashMap<>();
		// The flag is returned under the key "isEnable".
		status.put("isEnable", Config.getBoolean("com.seldavex.pdf.sd.vu.conv.enable"));
		return status;
	}
}
