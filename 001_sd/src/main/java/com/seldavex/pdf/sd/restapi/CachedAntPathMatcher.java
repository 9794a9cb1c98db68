/*
 * Speeds up Spring path matching by memoizing path tokenization in two tiers: handler patterns
 * registered once at startup, and all other paths in a second cache filled on demand.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.pdf.sd.common.util.CacheKeyMap;
import com.seldavex.pdf.sd.common.util.CacheMap;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.AntPathMatcher;

/**
 * <b>주의!</b> 동시성 경합 가능성 불분명. 프레임워크에 대한 깊은 이해가 필요.
 */
class CachedAntPathMatcher extends AntPathMatcher implements CacheMap.Supplier<String, String[]> {

  private Map<String, String[]> cacheStaticPathToken = new HashMap<>(256);

  /**
   * This matcher is passed as the cache's supplier, so a miss is filled by supply, which runs the
   * uncached base tokenizer.
   */
  private CacheKeyMap<String, String[]> cacheApplicationPathToken = new CacheKeyMap<>(10000, this);

  @Override
  protected String[] tokenizePath(final String path) {
    String[] tokens = cacheStaticPathToken.get(path);
    return null != tokens ? tokens : getApplicationTokenPath(path);
  }

  private String[] getApplicationTokenPath(String path) {
    return cacheApplicationPathToken.getIfAbsent(path);
  }

  /*
   * 캐시를 구축하는 시점이 빈 생성 후 단계인 것을 전제한다.
   */
  void cacheTokenizePath(String path) {
    if (cacheStaticPathToken.containsKey(path)) {
      return;
    }
    cacheStaticPathToken.put(path, super.tokenizePath(path));
  }

  /**
   * Returns the live map, not a copy; a caller that adds entries while iterating its keys must
   * copy them first.
   */
  Map<String, String[]> getCacheStaticPathToken() {
    return cacheStaticPathToken;
  }

  @Override
  public String[] supply(String key) {
    return super.tokenizePath(key);
  }

}
