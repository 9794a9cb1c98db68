// Stand-in for the maker's TSA signing module: its settings, read from tsaProperties.json.
package com.seldavex.security.tsa.entity;

import com.seldavex.common.util.FormatUtils;

public class TsaProperty {

	private boolean enable;
	/** Which time-stamp authority signs; here always the local one. */
	private String enableType;
	/** Whether the time-stamp text is rendered into DAP documents. */
	private boolean renderTimeStamp;

	public boolean isEnable() {
		return enable;
	}

	public Object getEnableType() {
		return enableType;
	}

	public boolean isRenderTimeStamp() {
		return renderTimeStamp;
	}

	public String toJson() {
		return FormatUtils.toJson(this);
	}
}
