package com.seldavex.pdf.sd.conversion;

import java.util.Arrays;
import java.util.List;

/**
 * Each type is used as a config key segment: com.seldavex.pdf.conv.<type>.module.path.
 */
public enum ConvertModule {
    SMARTOFFICE("smartoffice"),
    POLARIS("polaris"),
    COMBINED("jayoo","libre");

    private List<String> moduleTypes;

    ConvertModule(String... moduleTypes){
        this.moduleTypes = Arrays.asList(moduleTypes);
    }

	public List<String> types() {
		return moduleTypes;
	}
}
