/*
 * A deprecated job whose execute() does nothing; RemoveService.create has no branch that builds
 * it.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

@Deprecated
class AllResourceRemoveJob extends AbstractRemoveJob {

    public AllResourceRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
    }

}
