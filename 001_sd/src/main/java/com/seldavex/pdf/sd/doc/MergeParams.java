/*
 * Wraps the list of merge targets; the list stays null until setMergeTargets is called.
 */
package com.seldavex.pdf.sd.doc;

import java.util.List;

public class MergeParams {
    private List<MergeParam> mergeTargets;

    public List<MergeParam> getMergeTargets() {
        return mergeTargets;
    }

    public void setMergeTargets(List<MergeParam> mergeTargets) {
        this.mergeTargets = mergeTargets;
    }
}
