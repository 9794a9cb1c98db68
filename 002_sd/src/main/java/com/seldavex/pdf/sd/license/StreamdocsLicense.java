/*
 * Binds a license to this machine and keeps the com.seldavex.pdf.demo property in step with it.
 * init must run first: it reads the three file paths and sets currentMacAddress, which every
 * validity check compares a license's key against. registerLicense and deactivateLicense swap
 * between the license file and the deactivate-code file, clear the PDF and watermark caches and
 * set the demo flag. getLicenseTier rereads the license file on every call, so changes on disk
 * take effect without a restart.
 */
package com.seldavex.pdf.sd.license;

import com.seldavex.common.CommonApiSettings;
import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.env.Config;
import com.seldavex.common.util.NetUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.license.LicensableProduct;
import com.seldavex.license.LicenseInfo;
import com.seldavex.license.LicenseService;
import com.seldavex.license.LicenseTier;
import com.seldavex.license.util.LicenseUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.util.Base64;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the license, subkey and deactivate-code files for this machine and sets the
 * com.seldavex.pdf.demo property from whether the stored license is valid.
 */
@Component
public class StreamdocsLicense {
    
    static final String version = "lv3";
    
    /**
     * Created for the same version string that getVersion reports.
     */
    private LicenseService service = LicenseService.create(version);
    
    private String licenseFilePath = null;
    private String subkeyPath = null;
    protected String deactivateCodePath = null;
    
    /**
     * The address a license key must equal to count as valid; null until init has run, so every
     * license check fails before then.
     */
    String currentMacAddress = null; 

    /**
     * Must be called before any other method, since all of them use the paths and address set
     * here; a missing path aborts with SYSTEM_INITIALIZE before any file is touched.
     */
    public void init () {
    	licenseFilePath = CommonApiSettings.licenseFilePath();

        if (StringUtils.isEmpty(licenseFilePath)) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
            .message("License file path must have been designated.")
            .snapshot("license-file-path", licenseFilePath);
        }

        subkeyPath = CommonApiSettings.licenseSubkeyPath();
        if (StringUtils.isEmpty(subkeyPath)) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
            .message("Subkey path must have been designated.")
            .snapshot("subkey-path", subkeyPath);
        }

    	deactivateCodePath = Config.getProperty("com.seldavex.pdf.deactivate.file.path");
        if (StringUtils.isEmpty(deactivateCodePath)) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
            .message("deactivate file path must have been designated.")
            .snapshot("deactivate-file-path", deactivateCodePath);
        }

        try {

            // A stored subkey wins over the live address, so licenses stay bound to the address
            // recorded on first start; only when no subkey file exists is the live address read
            // and saved.
            if(new File(subkeyPath).exists()) {
                currentMacAddress = readStringFromFile(subkeyPath);
                LoggerFactory.getLogger(StreamdocsLicense.class).debug("The subkey file detected and applied.");
            }
            else{
                currentMacAddress = NetUtils.getMacAddress();
                writeStringToFile(subkeyPath, currentMacAddress, false);      
            }

            // A missing license file is created blank and leaves the demo property as configured;
            // an existing one sets demo to false only if it is valid for this machine.
            if (!new File(licenseFilePath).exists()) {
                writeStringToFile(licenseFilePath, "", false);
                LoggerFactory.getLogger(StreamdocsLicense.class).debug("Blank license file has been generated.");
            }
            else {
                String license = readLicense();
                boolean valid = isValidLicense(license);
                if (valid) {
                    Config.setProperty("com.seldavex.pdf.demo", "false");
                }
            }
        
            if (!new File(deactivateCodePath).exists()) {
                writeStringToFile(deactivateCodePath, "", false);
                LoggerFactory.getLogger(StreamdocsLicense.class).debug("Blank deactivate code file has been generated.");
            }
        } catch (Exception e) {
            // An SeldavexException is rethrown as it is. Any other failure is wrapped as
            // SYSTEM_STARTUP.
            throw e instanceof SeldavexException ? (SeldavexException)e : 
                new StreamDocsException(SdErrors.SYSTEM_STARTUP, e)
                .message("Failed to achieve the MAC address from system due to");
        } 
        LoggerFactory.getLogger(StreamdocsLicense.class).debug("CurrentMacAddress set to {}", currentMacAddress);
    }

    /**
     * The license is checked against this machine before anything is written, so an invalid code
     * throws BUSINESS_INVALID_LICENSE and leaves every file as it was.
     */
    public void registerLicense(String license) throws IOException {
        boolean valid = isValidLicense(license);
        if (!valid) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_LICENSE)
            .message("This license code is invalid");
        }
        
        // Overwrites rather than appends, replacing any previous license.
        writeStringToFile(licenseFilePath, license, false);;
        deleteDeactivate();
        removeCaches();

        Config.setProperty("com.seldavex.pdf.demo", "false");
    }

    /**
     * 덱티베이트 코드파일을 삭제한다.
     */
    private void deleteDeactivate() {
        deleteFile(new File(deactivateCodePath));
    }

    /**
     * 저장된 덱티베이트 코드를 반환한다.
     */
    public String getDeactivateCode() {
        File deactivateFile = new File(deactivateCodePath);
        if (!deactivateFile.exists()) {
            return "";
        }
        return readStringFromFile(deactivateCodePath);
    }

    /**
     * 현재 적용중인 라이선스를 제거한다.
     */
    public void deactivateLicense() {
        // Does nothing when the stored license is empty, unreadable or not valid here; the
        // deactivation code is generated from the license before the license file is deleted.
        String licenseCode = readLicense();
        if (!isValidLicense(licenseCode)) {
        	return;
        }

        String token = service.generateDeactivationCode(licenseCode);
        
        writeStringToFile(deactivateCodePath, token, false);
        deleteLicense();
        removeCaches();

        Config.setProperty("com.seldavex.pdf.demo", "true");
    }

    /**
     * 라이선스 파일을 삭제한다.
     */
    private void deleteLicense() {
        deleteFile(new File(licenseFilePath));
    }

    private void deleteFile(File f) {
        // f.delete() runs while the log arguments are built, so the file is deleted even when
        // debug logging is off; a failed delete is only logged as false.
        LoggerFactory.getLogger(StreamdocsLicense.class).debug("Deleted[{}] license-info[{}].", f.delete(), f.getName());
    }

    /**
     * Valid means the service accepts the code and the parsed key equals currentMacAddress; a
     * license valid elsewhere fails here.
     */
    private boolean isValidLicense(String licenseCode) {
        if (!service.isValidLicense(licenseCode)) {
            return false;
        }

        LicenseInfo licenseInfo = service.parseLicense(licenseCode);

        return licenseInfo.key().equals(currentMacAddress);
    }
    
    private String readLicense() {
    	// A read failure yields an empty string, which callers treat as no license.
    	return readStringFromFile(licenseFilePath).trim();
    }

    public String getVersion() {
        return version;
    }

    public boolean isDemoLicense() {
        return getLicenseTier() == LicenseTier.DEMO;
    }

    /**
     * Encodes the address bytes as Base64 on a single line, with no chunk breaks.
     */
    public String generateToken () {
        return Base64.encodeBase64StringUnChunked(LicenseUtils.convertMacAddressToByteArray(currentMacAddress));
    }

    /**
     * Falls back to DEMO when the file is missing, empty, invalid, unparsable, for another product
     * or keyed to another address; only otherwise does the tier come from the license.
     */
    public LicenseTier getLicenseTier () {

        String license = readLicense();
        File licenseFile = new File(licenseFilePath);
        if (!licenseFile.exists() || StringUtils.isEmpty(license) || !isValidLicense(license)) {
        	return LicenseTier.DEMO;
        }

        LicenseInfo licenseInfo = service.parseLicense(license);
        if (licenseInfo == null || !LicensableProduct.STREAMDOCS.equals(licenseInfo.product())
        		|| !licenseInfo.key().equals(currentMacAddress)) {
            return LicenseTier.DEMO;

        }
        
        return licenseInfo.tier();
    }

	/**
	 * Write failures are logged and swallowed, so callers continue as if the write succeeded while
	 * the file keeps its old content.
	 */
	private void writeStringToFile(String filePath, String data, boolean append) {
        try {
            FileUtils.writeStringToFile(new File(filePath), data, StreamdocsConstants.defaultCharset(), append);
        } catch (IOException e) {
            LoggerFactory.getLogger(StreamdocsLicense.class).warn("Failed to write data to {} due to", filePath, e);
        }
	}
    
	/**
	 * Returns an empty string when the file cannot be read.
	 */
	private String readStringFromFile(String filePath) {
    	String data = "";
        try {
        	data = FileUtils.readFileToString(new File(filePath), StreamdocsConstants.defaultCharset());
        } catch (IOException e) {
            LoggerFactory.getLogger(StreamdocsLicense.class).warn("Failed to read data from {} due to", filePath, e);
        }
        
        return data;
    }
	
	/**
	 * PDF 캐시와 워터마크 캐시 파일을 삭제한다.
	 */
	private void removeCaches () {
        com.seldavex.common.util.FileUtils.deleteChildren(new File(StreamdocsSettings.pdfCacheRootDir()));
        com.seldavex.common.util.FileUtils.deleteChildren(new File(StreamdocsSettings.watermarkCacheDir()));
	}

}
