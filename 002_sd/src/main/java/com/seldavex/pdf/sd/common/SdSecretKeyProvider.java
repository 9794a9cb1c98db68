/*
 * Supplies the process-wide AES secret key from the path given by
 * CommonApiSettings.jwtSecretKeyPath, and creates and saves one when the file is absent. The key
 * lives in a static field, so all instances share it. The file is read or written only on the
 * first successful call.
 */
package com.seldavex.pdf.sd.common;

import com.seldavex.common.CommonApiSettings;
import com.seldavex.common.secure.DefaultSecretKeyProvider;
import com.seldavex.common.secure.SecretKeyProvider;
import com.seldavex.common.util.FileOperator;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component("secretKeyProvider")
public class SdSecretKeyProvider implements SecretKeyProvider {

    private static SecretKey secretKey;

    @Override
    public SecretKey secretKey() {
        // This is double-checked locking: the lock is taken only while the key is unset, and the
        // second check stops a waiting thread from loading it again.
        if (secretKey == null) {
            synchronized (SdSecretKeyProvider.class) {
                if (secretKey == null) {
                    init();
                }
            }
        }
        return secretKey;
    }

    private static void init() {
        try {
            String keyPath = CommonApiSettings.jwtSecretKeyPath();
            File keyFile = new File(keyPath);
            if (keyFile.exists()) {
                byte[] key = new FileOperator(keyFile).toByteArray();
                secretKey = new SecretKeySpec(key, "AES");
            } else {
                // The new key's encoded bytes are written to the path so that later starts reuse
                // the same key.
                secretKey = new DefaultSecretKeyProvider().secretKey();
                FileUtils.writeByteArrayToFile(keyFile, secretKey.getEncoded());
            }
        } catch (IOException e) {
            throw new StreamDocsException(SdErrors.SYSTEM_STARTUP, e).message("fail to write secretKey.");
        }
    }

}
