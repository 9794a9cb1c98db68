/*
 * Stores, reads, changes and deletes PdfResource records, together with the PdfAuth, open-limit
 * and TimeZoneStatistics rows tied to them, through the injected DAOs and services. The class is
 * read-only transactional by default, so each method that writes carries its own @Transactional.
 * register fills in defaults, then saves the resource before its auth row, which takes the
 * resource's id. delete removes the dependent rows before the resource itself. The update methods
 * keyed by a string id go through fetch(String) and then update, so a non-numeric id fails with
 * NumberFormatException.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfAuth;
import com.seldavex.pdf.sd.PdfOpenLimitInfo;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.PdfResourceCriteria;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.doc.PdfAuthDao;
import com.seldavex.pdf.sd.doc.PdfOpenLimitService;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.doc.PdfResourceLifespanManager;
import com.seldavex.pdf.sd.statistics.TimeZoneStatistics;
import com.seldavex.pdf.sd.statistics.TimeZoneStatisticsDao;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PersistenceService {

    @Autowired
    private PdfResourceDao dao;

    @Autowired
    private TimeZoneStatisticsDao statisticsDao;

    @Autowired
    private PdfAuthDao pdfAuthDao;

    @Autowired
    private PdfResourceLifespanManager lifespanManager;

    @Autowired
    private PdfOpenLimitService pdfOpenLimitService;

    /**
     * Same as register(resource, null), so a fresh default PdfAuth is created and saved for the
     * resource.
     */
    @Transactional
    public void register(PdfResource resource) {
        register(resource, null);
    }

    @Transactional
    public void register(PdfResource resource, PdfAuth pdfAuth) {
        if (resource == null) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("resource(PdfResource) should not be null");
        }

        // touch
        resource.cacheDir();

        // The resource must point to an existing regular file; otherwise IO_RESOURCE_NOT_FOUND is
        // thrown before anything is saved.
        if (!resource.resource().isFile()) {
            throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message("문서가 표기된 위치에 존재하지 않습니다.");
        }

        // An empty password is stored as null, so "" and null end up the same in storage.
        resource.setDocPassword(StringUtils.isEmpty(resource.getDocPassword()) ? null : resource.getDocPassword());
        //  초기 수신시 외부 리소스 명시가 없다면 streamdocsId와 동일하게 매핑
        if (resource.getExternalId() == null) {
            // getId() is read here, before dao.save, so the external id becomes whatever id the
            // resource holds at this moment.
            resource.setExternalId(String.valueOf(resource.getId()));
        }

        if (resource.getLifespan() == null) {
            resource.setLifespan(StreamdocsSettings.defaultLifespan());
        }

        if (pdfAuth == null) {
            pdfAuth = new PdfAuth();
        }

        // Saved before the auth row, because the next line copies resource.getId() into the auth
        // row's streamdocsId.
        dao.save(resource);

        pdfAuth.setStreamdocsId(resource.getId());
        pdfAuthDao.save(pdfAuth);
    }

    public PdfResource fetch(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("id should not be null or empty");
        }

        // Only null or empty text is caught above; text such as "abc" makes Long.parseLong throw
        // NumberFormatException.
        return fetch(Long.parseLong(id));
    }

    public PdfResource fetch(long id) {
        return dao.fetchById(id);
    }

    public PdfResource fetchByExternalId(String externalId) {
        if (StringUtils.isEmpty(externalId)) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("externalId should not be null or empty");
        }

        // register sets externalId to the id as text when none was given, so such a resource can
        // also be found here by that text.
        return dao.fetchUniqueResultByProperty(PdfResource.class, "externalId", externalId);
    }

    public boolean exists(PdfResource resource) {
        if (resource == null) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("resource(PdfResource) should not be null");
        }

        return exists(resource.getId());
    }

    private boolean exists(long id) {
        return dao.exists(PdfResource.class, id);
    }

    @Transactional
    public void update(PdfResource resource) {
        if (resource == null) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("resource(PdfResource) should not be null");
        }

        dao.update(resource);
    }

    @Transactional
    public void delete(PdfResource resource) {
        if (resource == null) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("resource(PdfResource) should not be null");
        }

        //  클라이언트에 등록된 pdf 권한 삭제
        PdfAuth pdfAuth = pdfAuthDao.fetchByStreamdocsId(resource.getId());
        if (pdfAuth != null) {
            pdfAuthDao.delete(pdfAuth);
        }

        // The open-limit entry for this id is removed along with the auth row, and only if one
        // exists.
        PdfOpenLimitInfo openLimitInfo = pdfOpenLimitService.fetchByStreamdocsId(resource.getId());
        if (openLimitInfo != null) {
            pdfOpenLimitService.delete(openLimitInfo);
        }

        // Statistics rows whose "resource" property is this resource are deleted before
        // dao.delete, so dependent rows go first.
        Map<String, Serializable> condition = new HashMap<>();
        condition.put("resource", resource);
        statisticsDao.deleteByProperties(TimeZoneStatistics.class, condition);
        dao.delete(resource);
    }

    @Transactional
    public void updatePdfAuth(String streamdocsId, Map<String, ?> body) {
        PdfAuth pdfAuth = pdfAuthDao.fetchByStreamdocsId(Long.parseLong(streamdocsId));

        // isNew tells saveOrUpdate whether to insert a new auth row or update the one that was
        // found.
        boolean isNew = pdfAuth == null;
        pdfAuth = pdfAuth == null ? new PdfAuth() : pdfAuth;
        pdfAuth.setStreamdocsId(Long.parseLong(streamdocsId));
        // A missing key keeps the flag as it is, and a value that is not a Boolean fails the cast
        // with ClassCastException.
        if (null != body.get("save")) pdfAuth.setSave((Boolean) body.get("save"));
        if (null != body.get("download")) pdfAuth.setDownload((Boolean) body.get("download"));
        if (null != body.get("print")) pdfAuth.setPrint((Boolean) body.get("print"));
        if (null != body.get("annots")) pdfAuth.setAnnots((Boolean) body.get("annots"));
        if (null != body.get("form")) pdfAuth.setForm((Boolean) body.get("form"));

        pdfAuthDao.saveOrUpdate(pdfAuth, isNew);
    }

    @Transactional
    public void updateLifespan(String streamdocsId, Map<String, ?> body) {
        // Both values are cast to String, so a non-string value in the body throws
        // ClassCastException.
        String lifeSpan = (String) body.get("lifespan");
        String expiredAt = (String) body.get("expiredAt");
        boolean hasExpiredAt = !StringUtils.isEmpty(expiredAt);

        // The caller may give lifespan or expiredAt, but not both.
        if (hasExpiredAt && !StringUtils.isEmpty(lifeSpan)) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("Only lifespan or expiredAt value must be entered.");
        }

        PdfResource resource = fetch(streamdocsId);
        // A resource marked deleted is refused with DB_NOTFOUND instead of getting a new lifespan.
        if (resource.isDeleted()) {
            throw new StreamDocsException(SdErrors.DB_NOTFOUND).message("Already deleted resource. streamdocsId : %s",
                    resource.getId());
        }

        if (hasExpiredAt) {
            // expiredAt is read as milliseconds since the epoch, and lifespanManager then works
            // from the new expiry date. Non-numeric text throws NumberFormatException.
            resource.setExpiredAt(new Date(Long.parseLong(expiredAt)));
            lifespanManager.assurePdfResourceLifespan(resource);
        } else {
            // Reached also when neither value was given, in which case lifespan is set to that
            // null or empty value.
            resource.setLifespan(lifeSpan);
        }

        // One Date is used for both fields so that updatedAt and lastAccessedAt are equal.
        Date updatedAt = new Date();
        resource.setUpdatedAt(updatedAt);
        resource.setLastAccessedAt(updatedAt);
        update(resource);
    }

    @Transactional
    public void updateDocName(String streamdocsId, Map<String, ?> body) {
        // No deleted check is made here, and a missing "docName" key sets the name to null.
        String docName = (String) body.get("docName");
        PdfResource resource = fetch(streamdocsId);
        resource.setDocName(docName);
        update(resource);
    }

    @Transactional
    public void updateDescription(String streamdocsId, Map<String, ?> body) {
        // A missing "description" key sets the description to null, and a non-string value throws
        // ClassCastException.
        String description = (String) body.get("description");
        PdfResource resource = fetch(streamdocsId);
        resource.setDescription(description);
        update(resource);
    }

    public PdfAuth fetchAuth(Long streamdocsId) {
        return pdfAuthDao.fetchByStreamdocsId(streamdocsId);
    }

    public Map<String, Object> search(PdfResourceCriteria criteria) {
        return dao.search(criteria);
    }
}
