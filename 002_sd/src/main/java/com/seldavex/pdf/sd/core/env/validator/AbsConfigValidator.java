/*
 * Base for property checks that return null when a value passes and otherwise a level-and-message
 * entry. validate(Properties) reads the property named by key, settles a missing or empty value
 * itself, and passes any other value to the subclass's validate(String). Fluent setters set the
 * level, priority and empty-value tolerance, and Spring supplies the name through setBeanName.
 */
package com.seldavex.pdf.sd.core.env.validator;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.env.EnvValidatable;

import java.util.AbstractMap;
import java.util.Formatter;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.beans.factory.BeanNameAware;

abstract
class AbsConfigValidator implements BeanNameAware, EnvValidatable {
  protected final String key;
  private String name;
  /**
   * Unlike message, this adds no "KEY[...] - " prefix, so callers write the key into the format
   * themselves.
   */
  protected static Map.Entry<Level, Object> entryOf(Level level, String format, Object... args) {
    return new AbstractMap.SimpleEntry<>(level, String.format(format, args));
  }
  
  private Level level = Level.WARNING;
  private int priority;
  
  private boolean emptyValue;
  
  public AbsConfigValidator(String key) {
    this.key = key;
  }
  
  protected Level level() {
    return level;
  }
  
  public String name() {
    return name;
  }
  
  public int priority() {
    return priority;
  }
  
  public void setBeanName(String name) {
    this.name = name;
  }
  
  public AbsConfigValidator setLevel(Level level) {
    this.level = level;
    return this;
  }
  public AbsConfigValidator mandatory() {
    return setLevel(Level.SEVERE);
  }
  
  public AbsConfigValidator allowEmptyValue() {
    this.emptyValue = true;
    return this;
  }
  
  public AbsConfigValidator setPriority(int priority) {
    this.priority = priority;
    return this;
  }
  
  public Map.Entry<Level, Object> validate(Properties p) {
    String value = p.getProperty(key);
    if (StringUtils.isEmpty(value)) {
      // An allowed empty value passes. Otherwise it is reported at the configured level, which is
      // WARNING unless mandatory() made it SEVERE.
      return emptyValue ? null : entryOf(level(),"KEY[%s] - 설정없음 혹은 빈 설정값", key);
    }
    return validate(value);
  }
  protected abstract Map.Entry<Level, Object> validate(String value);
  
  /**
   * Prefixes the key: key "a.b", format "[%s] no access" and value "x" give "KEY[a.b] - [x] no
   * access".
   */
  protected  Map.Entry<Level, Object> message(String format, Object... values) {
    StringBuilder builder = new StringBuilder(256);
    Formatter formatter = new Formatter(builder);
    try {
      formatter.format("KEY[%s] - ", key);
      formatter.format(format, values);
      return new AbstractMap.SimpleEntry<>(level(), builder.toString());
    } finally {
      formatter.close();
      builder.setLength(0);
    }
  }
}
