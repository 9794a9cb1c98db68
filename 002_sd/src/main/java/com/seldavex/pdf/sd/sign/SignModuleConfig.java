/*
 * Creates the TSA and PKI signer beans from JSON files under classpath config/signature, only
 * after the streamdocsInitializer bean exists. Each factory call is wrapped so any failure, from
 * loading the resource or building the signer, becomes a StreamDocsException with
 * SYSTEM_INITIALIZE and a hint to check the settings, which aborts bean creation.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.security.pki.PkiSignable;
import com.seldavex.security.pki.PkiSignerFactory;
import com.seldavex.security.tsa.TsaSignable;
import com.seldavex.security.tsa.TsaSignerFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.Resource;

@Configuration
@DependsOn("streamdocsInitializer")
class SignModuleConfig {

    /**
     * A missing or unreadable tsaProperties.json fails here, at context startup, rather than on
     * first use.
     */
    @Bean
    TsaSignable tsaSignable(final @Value("classpath:config/signature/tsaProperties.json") Resource resource) {
        try {
            return TsaSignerFactory.create(StreamdocsUtils.load(resource));
        } catch (Exception e) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE, e)
                    .message("TSA 모듈 초기화에 실패했습니다. TSA 설정 정보를 확인하세요.");
        }
    }

    /**
     * The same rule holds for pkiProperties.json: any failure surfaces at startup as
     * SYSTEM_INITIALIZE.
     */
    @Bean
    PkiSignable pkiSignable(final @Value("classpath:config/signature/pkiProperties.json") Resource resource) {
        try {
            return PkiSignerFactory.create(StreamdocsUtils.load(resource));
        } catch (Exception e) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE, e)
                    .message("PKI 모듈 초기화에 실패했습니다. PKI 설정 정보를 확인하세요.");
        }
    }
}
