package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.process.core.ProcessException;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PDF 인증과 관련된 사항을 관리한다.
 * 
 * <p>
 * 만약에 암호 문서나 인증 문서가 필요 하면 해당 객체를 통해서 구현한다.
 * 
 */
@Component
public class SdPdfioAuthenticator {

    @Autowired
    private SdPdfioCls cls;

    /**
     * 
     * @param resource
     *            시그니처 또는 암호화 대상
     * @param testOnly
     *            처리 (테스트)
     * @return 인증 결과 파일의 내용, exit code 가 -11 이면 null
     */
    public String auth(PdfResource resource, boolean testOnly) {

        File result = null;

        SdPdfioClContext auth = cls.auth(resource);

        // The password is passed only in test mode, and an empty password is sent as null rather
        // than as an empty string.
        if (testOnly) {
            final String password = StringUtils.isEmpty(resource.getPassword()) ? null : resource.getPassword();
            auth.setPassword(password);
        }

        try {

            result = auth.execute();

            return FileUtils.readFileToString(result, StreamdocsConstants.defaultCharset());

        } catch (Exception e) {
            // The process exit code may be wrapped several causes deep, so the whole cause chain
            // is searched.
            final ProcessException p = findProcessException(e);

            if (null != p) {
                // -11 -> 비밀 번호가 틀림.
                switch (p.getExitCode()) {
                // Exit code -11 is a wrong password; the caller gets null instead of an exception.
                case StreamdocsConstants.ModuleCodes.PDFIO_WRONG_PASSWORD:
                    return null;
                }
            }
            throw new StreamDocsException(e);
        } finally {
            // The result file is removed whether reading succeeded or failed, and a failed delete
            // is ignored.
            if (null != result && FileUtils.exists(result) && FileUtils.deleteFile(result)) {
                // NOP
            }
        }
    }

    /**
     * Returns the first ProcessException in the cause chain, starting with e itself, or null if
     * there is none.
     */
    private ProcessException findProcessException(Exception e) {
        Throwable r = e;
        do {
            if (r instanceof ProcessException) {
                return (ProcessException)r;
            }
            r = r.getCause();
        } while (null != r);
        return null;
    }
}
