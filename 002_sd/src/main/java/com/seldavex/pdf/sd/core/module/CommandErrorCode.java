package com.seldavex.pdf.sd.core.module;

/**
 * Exit code of a command, paired with the code that means success.
 */
public interface CommandErrorCode {

    int getCode();

    /**
     * 성공 코드
     */
    int getSuccessCode();

    /**
     * 성공 여부 확인
     */
    boolean isSuccessCode();
}
