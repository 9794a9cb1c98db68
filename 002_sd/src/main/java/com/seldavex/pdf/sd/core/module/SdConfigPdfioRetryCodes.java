package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.lang.Convertable;
import com.seldavex.pdf.sd.core.util.ConfigCache;
import com.seldavex.process.module.ProcessModuleProvideable;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * pdfio 재시도가 가능한 process error type을 설정에서 읽어낸다.
 * <p>
 * 설정은 key와 value 형태로 {@link Gson}으로 설정됩니다. json 형태로 설정된 exit code들은 각종 연산에 쓰이기
 * 쉬운 {@link Set}로 변환합니다.
 * </p>
 * <code>
 * com.seldavex.pdf.pdfio.maxRetry.codes=[1, 2, 3]
 * </code>
 * 
 */
@Component
public class SdConfigPdfioRetryCodes extends ConfigCache<Set<Integer>> implements
        ProcessModuleProvideable<Set<Integer>> {

    @Autowired
    public SdConfigPdfioRetryCodes(final Gson gson) {
        // Defaults to an empty JSON array, so when the key is not set no exit code is retried.
        super("com.seldavex.pdf.pdfio.maxRetry.codes", "[]", new Convertable<String, Set<Integer>>() {

            @Override
            public Set<Integer> convert(String from) {
                // Parses the JSON array into a Set, so duplicate codes collapse: [1, 1, 2] gives
                // {1, 2}.
                return gson.fromJson(from, new TypeReference<Set<Integer>>() {
                }.getType());
            }
        });
    }

    @Override
    public Set<Integer> provide() {
        return get();
    }
}
