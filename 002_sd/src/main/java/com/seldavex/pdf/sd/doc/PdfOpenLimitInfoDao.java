/*
 * Builds three HQL strings once in the constructor, using the entity's simple class name as the
 * table name, and runs them against the current session. Two are in-place updates keyed by id: one
 * increments the open count and one writes the first-open time. The third loads the single limit
 * row that belongs to a resource id.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.pdf.sd.PdfOpenLimitInfo;

import java.util.Date;

import org.springframework.stereotype.Repository;

@Repository
public class PdfOpenLimitInfoDao extends CommonDao<PdfOpenLimitInfo> {

    private final String updateOpenCount;
    private final String updateOpenedAt;
    private final String findByResource;

    public PdfOpenLimitInfoDao() {
        String tableName = PdfOpenLimitInfo.class.getSimpleName();
        updateOpenCount = new StringBuilder().append("UPDATE ").append(tableName).append(" SET")
                .append(" openCount = openCount + 1")
                .append(" WHERE id = :id AND openCount < maxCount").toString(); // @formatter:off

        updateOpenedAt = new StringBuilder().append("UPDATE ").append(tableName).append(" SET")
                .append(" openedAt = :openedAt")
                .append(" WHERE id = :id AND openedAt = null").toString(); // @formatter:on

        findByResource = "FROM " + tableName + " WHERE streamdocsId = :streamdocsId";
    }

    /**
     * Increments inside the database, not by read-modify-write. The openCount < maxCount guard
     * leaves a row at its limit unchanged: with maxCount 3 and openCount 3, zero rows are updated.
     */
    public void updateOpenCount(long id) {
        currentSession().createQuery(updateOpenCount).setLong("id", id).executeUpdate();
    }

    public void updateOpenedAt(long id, Date openedAt) {
        currentSession().createQuery(updateOpenedAt).setLong("id", id)
                .setTimestamp("openedAt", openedAt).executeUpdate();
    }

    /**
     * uniqueResult gives null when no row matches the id and throws if more than one row shares
     * it.
     */
    public PdfOpenLimitInfo findByResource(Long streamdocsId) {
        return (PdfOpenLimitInfo) currentSession().createQuery(findByResource).setParameter("streamdocsId", streamdocsId).uniqueResult();
    }
}
