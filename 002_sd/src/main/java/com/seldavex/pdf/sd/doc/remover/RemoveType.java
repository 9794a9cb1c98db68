package com.seldavex.pdf.sd.doc.remover;

public enum RemoveType {
    // PDF 리소스 관련 타입
    EXPIRED_PDF, TEMPORARY, ORPHAN, CACHE,
    // Sign Cache 타입
    SIGN_CACHE,
    UNASSOCIATED,
    // 삭제가 마킹된 리소스 삭제
    DELETED_PDF,
    /**
     * RemoveService builds no job for this type and rejects it.
     */
    UNIVERSAL
}
