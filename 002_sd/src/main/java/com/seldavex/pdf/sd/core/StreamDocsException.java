/*
 * Pairs each exception with an SdErrors value, passing its product code and numeric code to the
 * base class. Wrapping a bare Throwable uses code 999999 and records SYSTEM_UNDEFINED.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.code.SeldavexProducts;

public class StreamDocsException extends BaseSeldavexException {

    private SdErrors errors;
    private static final long serialVersionUID = 1L;

    public StreamDocsException(Throwable e) {
        super(SeldavexProducts.STREAMDOCS, 999999, e);
        this.errors = SdErrors.SYSTEM_UNDEFINED;
    }

    public StreamDocsException(SdErrors errors) {
        super(errors.getProductCode(), errors.getCode());
        this.errors = errors;
    }

    public StreamDocsException(SdErrors errors, Throwable e) {
        super(errors.getProductCode(), errors.getCode(), e);
        this.errors = errors;
    }

    @Override
    protected String defaultErrorMessage() {
        // For BUSINESS_INVALID_ARGUMENT this gives "BUSINESS_INVALID_ARGUMENT exited with
        // [400000]".
        return errors.toString() + " exited with [" + errors.getCode() + "]";
    }
}
