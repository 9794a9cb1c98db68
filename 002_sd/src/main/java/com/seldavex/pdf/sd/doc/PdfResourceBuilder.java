/*
 * Moves a source file into the resource storage directory and returns a new PdfResource that
 * describes it. Callers set options through chained setters, then call build. build picks the id,
 * derives the destination from the id, the prefix and an optional id subdirectory, renames the
 * file there, and fills in the path, name, hash, uri and creation time. The static bindHash adds a
 * SHA-256 hash only when a configuration flag turns off skipping it.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.env.Config;
import com.seldavex.common.util.DigestUtils;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class PdfResourceBuilder {

    /**
     * Hashes only when the config key resolves to false (its default true skips hashing) and the
     * path is a regular file. A missing file is logged and leaves the hash unset.
     */
    public static void bindHash(PdfResource resource, File source) {
        if(!Config.getBoolean("com.seldavex.pdf.skip.compare.resource.hash.when.modified", true) && source.isFile()){
            try {
                resource.setHash(DigestUtils.getHashCode(source, "sha-256"));
            } catch (FileNotFoundException e) {
                LoggerFactory.getLogger(PdfResource.class).warn("Failed to generate file-hash. id[{}] file[{}]", resource.getId(), source);
            }   
        }
    }

    /**
     * Zero-length default, so generateId and buildDest can read ids.length when ids was never set.
     */
    private static final Long[] EMPTY_IDS = {};

	private File resourceFile;
    private String givenName;
    private String externalId;
    private String uri;
    private Long[] ids = EMPTY_IDS;
    private String prefix;
    private boolean willUseIdtoPath = false; 
    private boolean ignoreErrorResource;

    public PdfResourceBuilder() {
        super();
    }
    public PdfResourceBuilder(File resourceFile) {
        super();
        resourceFile(resourceFile);
    }
    public PdfResourceBuilder(File resourceFile, String givenName, String externalId, String uri, Long ... ids) {
        this(resourceFile);
        givenName(givenName).externalId(externalId).uri(uri).ids(ids);
    }
    public PdfResourceBuilder resourceFile(File resourceFile) {
		this.resourceFile = resourceFile; return this;
	}
    public PdfResourceBuilder givenName(String givenName) {
		this.givenName = givenName; return this;
	}
    public PdfResourceBuilder externalId(String externalId) {
		this.externalId = externalId; return this;
	}
    public PdfResourceBuilder uri(String uri) {
        this.uri = uri; return this;
    }
    public PdfResourceBuilder ids(Long ... ids) {
        this.ids = ids; return this;
    }
    public PdfResourceBuilder useIdToPath(boolean useIdToPath) {
        willUseIdtoPath = useIdToPath; return this;
	}
    public PdfResourceBuilder prefix(String prefix) {
        this.prefix = prefix; return this;
    }
    public PdfResourceBuilder ignoreErrorResource(boolean ignoreErrorResource) {
        this.ignoreErrorResource = ignoreErrorResource; return this;
    }
    /**
     * A missing source throws IO_RESOURCE_NOT_FOUND unless ignoreErrorResource is set. In that
     * case the resource still points at the destination path, though nothing was moved.
     */
    public PdfResource build() {
        long id = generateId();

        PdfResource pdf = new PdfResource();
        pdf.setId(id);

        File dest = buildDest(id);
        try {
            if(resourceFile.exists()) {
                FileUtils.rename(resourceFile, dest);
            } else if(!ignoreErrorResource) {
                throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message("no resourceFile[%s] for %s", resourceFile, externalId);
            }
		} catch (SeldavexException e) {
            throw e;
        } catch (Exception e) {
            if(!ignoreErrorResource) {
                throw new StreamDocsException(SdErrors.IO_RESOURCE_COPY_MOVE, e).message("Failed to rename file. externalId : %s", externalId); 
            }
		}

        pdf.setExternalId(externalId);
        pdf.setParentDirPath(dest.getAbsoluteFile().getParent());
        pdf.setFileName(dest.getName());
        // Hashes the destination after the move. If nothing was moved, isFile is false and no hash
        // is set.
        bindHash(pdf, dest);
        pdf.setGivenName(givenName);
        pdf.setUri(uri);
        pdf.setCreatedAt(new java.util.Date());
        return pdf;
    }
    /**
     * Reuses ids[0] as the resource id only when id-to-path mode is off and ids[0] is non-null. In
     * id-to-path mode ids[0] names a subdirectory instead. Example: ids {42} with the mode off
     * gives id 42; with it on, a new id is stored under folder 42.
     */
    private long generateId() {
        return !willUseIdtoPath && ids != null && ids.length != 0 && ids[0] != null ? ids[0] : IdHandler.getInstance().generateId();
    }
    /**
     * The extension comes from the source file. Example: id 7 and source a.pdf give
     * <resourceDir>/7_0.pdf, or <resourceDir>/<ids[0]>/7_0.pdf in id-to-path mode.
     */
    private File buildDest(long id) {
        File destDir = StreamdocsUtils.resourceDir(id, prefix);
        if(willUseIdtoPath) {
            if(ids.length == 0 ) throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("willUseIdtoPath enabled but not set ids.");
            destDir = new File(destDir, String.valueOf(ids[0])); 
        }
        destDir.mkdirs();
        return new File(destDir, id + "_0." + FileNameUtils.getExtension(resourceFile.getName()));
    }
}
