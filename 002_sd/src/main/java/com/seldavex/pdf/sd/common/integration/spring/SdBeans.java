/*
 * Declares shared Spring beans: the IdHandler singleton, the primary Gson and the Jackson mapper
 * from SdJsons, the graceful shutdown trigger and a default Apache HTTP client. When the context
 * is destroyed, it also deregisters the JDBC drivers known to DriverManager.
 */
package com.seldavex.pdf.sd.common.integration.spring;

import com.seldavex.common.GracefulShutdownTrigger;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.annotation.PreDestroy;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;

@Configuration
public class SdBeans {

    /**
     * Created only after streamdocsInitializer, so the startup steps have run before the IdHandler
     * singleton is handed out.
     */
    @Bean
    @DependsOn({ "streamdocsInitializer" })
    public IdHandler getIdHandler() {
        return IdHandler.getInstance();
    }

    @Bean
    @Primary
    public Gson defaultGson() {
        return SdJsons.GSON;
    }

    /**
     * Spring calls shutdown on this singleton when the context is destroyed.
     */
    @Bean(destroyMethod = "shutdown")
    public GracefulShutdownTrigger shutdowner() {
        return GracefulShutdownTrigger.getInstance();
    }

    /**
     * Deregisters each driver that DriverManager returns to this class; a failure is logged and
     * the loop moves on to the next driver.
     */
    @PreDestroy
    public void releaseSqlDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                LoggerFactory.getLogger(StreamDocsCore.class)
                        .warn(MarkerFactory.getMarker("ENVIRONMENT"), "Failed to deregisterDriver - {}", driver);
            }
        }

    }

    @Bean
    CloseableHttpClient apacheHttpClient() {
        return HttpClientBuilder.create().build();
    }

    @Bean
    ObjectMapper objectMapper() {
        return SdJsons.mapper();
    }

}
