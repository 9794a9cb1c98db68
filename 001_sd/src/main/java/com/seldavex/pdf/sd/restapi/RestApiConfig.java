/*
 * Configures Spring MVC for the REST API: it serves static files from the web root, turns off
 * format choice by parameter or extension, registers every converter bean, replaces validation
 * with a no-op, and defines beans for version reporting and error messages.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.code.SeldavexErrorMessages;
import com.seldavex.common.code.SeldavexMessageSource;
import com.seldavex.common.env.VersionSuppliable;
import com.seldavex.common.env.ver.LibraryVersion;
import com.seldavex.common.env.ver.PackageVersion;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsCore;

import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.support.ExecutorServiceAdapter;
import org.springframework.format.FormatterRegistry;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
class RestApiConfig extends WebMvcConfigurerAdapter {

  /**
   * Every Converter bean in the context is injected here and registered in addFormatters.
   */
  @Autowired
  private List<Converter<?, ?>> converters;

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    // Requests for any path can be served from files under the web application root.
    registry.addResourceHandler("/**").addResourceLocations("/");
  }

  @Override
  public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    /*
     * 명시적으로 파라미터 지시자 사용(favorParameter)을 비활성화 함.
     */
    configurer.favorParameter(false);

    /*
     * 명시적으로 확장자를 무시
     */
    configurer.favorPathExtension(false);
  }

  @Override
  public void addFormatters(FormatterRegistry registry) {
    for (Converter<?, ?> c : converters) {
      registry.addConverter(c);
    }
  }

  @Override
  public Validator getValidator() {
    LoggerFactory.getLogger(StreamDocsRestApi.class).debug("Disabled spring-mvc-validator.");
    // supports returns false for every class, so validate is never called and @Valid arguments go
    // unchecked.
    return new Validator() {

      @Override
      public void validate(Object target, Errors errors) {
      }

      @Override
      public boolean supports(Class<?> clazz) {
        return false;
      }
    };
  }

  @Bean
  VersionSuppliable backend() {
    // Describes the core library by its group and artifact id, with StreamDocsCore as its base
    // class.
    PackageVersion version = new PackageVersion();
    version.setGroupId("com.seldavex.pdf");
    version.setArtifactId("streamdocs-core");
    version.setBaseClass(StreamDocsCore.class);
    return version;
  }

  @Bean
  VersionSuppliable pdfio(@Qualifier("sdResExec") TaskExecutor taskExecutor) {
    LibraryVersion version = new LibraryVersion();
    // The pdfio version comes from running the configured binary with --version, on the sdResExec
    // executor adapted to an ExecutorService.
    version.setCommands(new String[] { StreamdocsSettings.libPdfioPath(), "--version" });
    version.setExec(new ExecutorServiceAdapter(taskExecutor));
    return version;
  }

  @Bean
  SeldavexErrorMessages seldavexErrorMessages(final MessageSource messageSource,
                                               SeldavexErrorMessages.ThrowableCodeMappable errorMapper) {
    // Adapts the Spring MessageSource: codes are looked up without arguments, and a code with no
    // message falls back to the code itself as text; unmapped errors get the UNDEFINED code.
    return new SeldavexErrorMessages(new SeldavexMessageSource() {
      @Override
      public String getMessage(String errorCode, Locale locale) {
        return messageSource.getMessage(errorCode, null, errorCode, locale);
      }
    }, errorMapper).setUndefinedCode(StreamDocsErrorCodeMapper.UNDEFINED);
  }
}
