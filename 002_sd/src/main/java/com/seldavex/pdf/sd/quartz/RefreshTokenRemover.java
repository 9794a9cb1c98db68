/*
 * Quartz job that asks RefreshTokenService to delete all expired refresh tokens and logs the
 * deleted count at debug level.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.user.RefreshTokenService;

import org.quartz.JobExecutionContext;

/**
 * 만료된 refresh token 들을 모두 폐기함.
 */
public class RefreshTokenRemover extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        RefreshTokenService tokenService = Beans.bean(RefreshTokenService.class);
        int deletedCount = tokenService.deleteAllExpiredTokens();
        logger.debug("Deleted RefreshToken Count : {}", deletedCount);
    }
}
