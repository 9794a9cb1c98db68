/*
 * Spring configuration that builds the CPU usage probe and the system capacity bean, created after
 * the "streamdocsInitializer" bean. It makes sure the PDF cache root directory exists and gives it
 * to DefaultSystemCapacity as its storage path.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.management.CpuUsage;
import com.seldavex.pdf.sd.core.management.CpuUsageFactory;
import com.seldavex.pdf.sd.core.management.SystemCapacity;
import com.seldavex.pdf.sd.core.management.support.DefaultCpuUsageFactory;
import com.seldavex.pdf.sd.core.management.support.DefaultSystemCapacity;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@DependsOn("streamdocsInitializer")
class ManagementConfig
{
	/**
	 * Optional; without a CpuUsageFactory bean this stays null and is handed on as the extra
	 * factory as is.
	 */
	@Autowired(required = false)
	private CpuUsageFactory extraCpuUsageFactory;


	@Bean
	SystemCapacity systemCapacity(CpuUsage cpuUsage)
	{
		final File file = new File(StreamdocsSettings.pdfCacheRootDir());
		// Start-up fails when the path is neither an existing directory nor creatable.
		if(!file.isDirectory() && !file.mkdirs())
		{
			throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
				.message("Failed to create the pdfCacheRootDir[%s]", file);
		}


		return new DefaultSystemCapacity(cpuUsage)
				.setStoragePath(file);
	}


	@Bean
	CpuUsage cpuUsage()
	{

		DefaultCpuUsageFactory defaultCpuUsageFactory = new DefaultCpuUsageFactory();
		defaultCpuUsageFactory.setExtraFactory(extraCpuUsageFactory);
		// The factory receives every configuration property along with the optional extra factory
		// before creating the probe.
		defaultCpuUsageFactory.setProperties(Config.getAllProperties());

		return  defaultCpuUsageFactory.create();
	}
}
