/*
 * Holds one merge target: an id and a range string. Setters return the same object so calls can be
 * chained.
 */
package com.seldavex.pdf.sd.doc;

public class MergeParam {
    private String id;
    private String range;

    public String getId() {
        return id;
    }

    public MergeParam setId(String id) {
        this.id = id;
        return this;
    }

    public String getRange() {
        return range;
    }

    public MergeParam setRange(String range) {
        this.range = range;
        return this;
    }
}
