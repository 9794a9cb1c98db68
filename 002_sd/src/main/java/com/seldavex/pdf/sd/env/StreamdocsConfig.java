/*
 * JPA entity for one row of sd_config: a key, its value and metadata such as category, input type
 * and example. It implements Map.Entry, so the same object can be handed to Map.Entry handlers,
 * and most setters return this for chaining.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.util.ReflectionUtils;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sd_config")
public class StreamdocsConfig implements Map.Entry<String, String> {
    @Id
    @Column(name = "id", length = 23)
    private Long id;

    /**
     * Unique and non-null, so a lookup by key returns at most one row.
     */
    @Column(name = "n_key", length = 1024, unique = true, nullable = false)
    protected String key;

    @Column(name = "n_value", length = 1024)
    protected String value;

    @Column(name = "description", length = 1024)
    protected String description;

    @Column(name = "set_on", length = 1)
    protected String setOn;

    @Column(name = "input_type", length = 10)
    protected String inputType;

    @Column(name = "regular_expression", length = 1024)
    protected String regExp;

    /**
     * EnvironmentUpdater loads rows by this column into the Properties of the same name, e.g.
     * applicationProperties.
     */
    @Column(name = "category", length = 64)
    protected String category;

    /**
     * Defaults to false for entries that never set it.
     */
    @Column(name = "secret")
    protected boolean secret = false;

    @Column(name = "value_example", length = 1024)
    protected String example;

    public Long getId() {
        return id;
    }

    public StreamdocsConfig setId(Long id) {
        this.id = id;

        return this;
    }

    @Override
    public String getKey() {
        return key;
    }

    public StreamdocsConfig setKey(String key) {
        this.key = key;

        return this;
    }

    @Override
    public String getValue() {
        // A null column reads as an empty string, so callers never see null, while the field
        // itself can still hold null.
        return value == null ? "" : value;
    }

    @Override
    public String setValue(String value) {
        // Stores the value as given, null included, and returns that same value.
        this.value = value;

        return this.value;
    }

    public String getDescription() {
        return description;
    }

    public StreamdocsConfig setDescription(String description) {
        this.description = description;

        return this;
    }

    public String getSetOn() {
        return setOn;
    }

    public StreamdocsConfig setSetOn(String setOn) {
        this.setOn = setOn;

        return this;
    }

    public String getInputType() {
        return inputType;
    }

    public String getCategory() {
        return category;
    }

    public StreamdocsConfig setCategory(String category) {
        this.category = category;

        return this;
    }

    public boolean isSecret() {
        return secret;
    }

    public StreamdocsConfig setSecret(boolean secret) {
        this.secret = secret;

        return this;
    }

    public String getExample() {
        return example;
    }

    public StreamdocsConfig setExample(String example) {
        this.example = example;

        return this;
    }

    public String getRegExp() {
        return regExp;
    }

    @Override
    public String toString() {
        // Renders all fields as a map built by reflection.
        return ReflectionUtils.toMap(this).toString();
    }
}
