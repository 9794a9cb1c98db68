/*
 * Adjusts the MVC handler mapping around its initialization: before it, suffix pattern matching is
 * turned off and a CachedAntPathMatcher installed; after it, once handler methods are registered,
 * every mapped pattern is pre-tokenized into that matcher's static cache, plus a slash-terminated
 * copy when trailing-slash matching is on.
 */
package com.seldavex.pdf.sd.restapi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
class RestApiContextFixer implements BeanPostProcessor {

  @Override
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof RequestMappingHandlerMapping) {
      preHandlerMapping((RequestMappingHandlerMapping) bean);
    }
    return bean;
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof RequestMappingHandlerMapping) {
      postHandlerMapping((RequestMappingHandlerMapping) bean);
    }
    return bean;
  }

  private void preHandlerMapping(RequestMappingHandlerMapping mapping) {
    /*
     * 명시적으로 확장자를 무시
     */
    mapping.setUseSuffixPatternMatch(false);
    mapping.setPathMatcher(new CachedAntPathMatcher());
  }

  private void postHandlerMapping(RequestMappingHandlerMapping mapping) {
    // This cast relies on preHandlerMapping having installed the matcher on the same bean.
    CachedAntPathMatcher pathMatcher = (CachedAntPathMatcher) mapping.getPathMatcher();
    Set<Map.Entry<RequestMappingInfo, HandlerMethod>> entrySet = mapping.getHandlerMethods().entrySet();
    for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : entrySet) {
      for (String pattern : entry.getKey().getPatternsCondition().getPatterns()) {
        pathMatcher.cacheTokenizePath(pattern);
      }
      // Called once per handler entry; patterns already cached are skipped, so repeat calls add
      // nothing new.
      cacheTrailingSlashMatch(mapping, pathMatcher);
    }
  }

  private void cacheTrailingSlashMatch(RequestMappingHandlerMapping mapping, CachedAntPathMatcher pathMatcher) {
    /*
     * 캐시된 패턴마다 끝에 '/'를 붙인 패턴도 캐시에 등록하여, trailing slash가 붙은 경로로도
     * 접근할 수 있도록 함.
     */
    if (mapping.useTrailingSlashMatch()) {
      // The key set is copied because new keys are added to the live map while looping.
      Set<String> keySet = new HashSet<>(pathMatcher.getCacheStaticPathToken().keySet());
      for (String pattern : keySet) {
        // A pattern such as /api/docs also gets /api/docs/, while one already ending in '/' is
        // left alone.
        if (pattern.charAt(pattern.length() - 1) != '/') {
          pathMatcher.cacheTokenizePath(pattern + '/');
        }
      }
    }
  }

}
