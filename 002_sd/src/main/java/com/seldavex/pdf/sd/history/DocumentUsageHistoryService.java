/*
 * Writes and reads usage history records through the DAO, inside Spring transactions. The
 * resource-based create builds a record from the resource, the client's address and user agent,
 * and the current user, if any. It hands that record to the record-based create, which rejects
 * null and runs prePersist before persisting. Lookups by resource id and criteria searches pass
 * straight to the DAO.
 */
package com.seldavex.pdf.sd.history;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.Browsers;
import com.seldavex.pdf.sd.user.User;
import com.seldavex.pdf.sd.user.UserService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentUsageHistoryService {
    @Autowired
    private DocumentUsageHistoryDao documentHistoryDao;

    @Autowired
    private UserService userService;

    /**
     * Create stores the DocumentHistory given as a parameter.
     */
    public DocumentUsageHistory create(DocumentUsageHistory documentHistory){
        if(documentHistory == null){
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("Input parameter DocumentHistory is null.");
        }
        documentHistory.prePersist();
        this.documentHistoryDao.persist(documentHistory);
        return documentHistory;
    }

	/**
	 * Records one action on a resource. Temporary resources are not logged, and deleted ones only
	 * for the DELETE itself.
	 */
	public void create(PdfResource resource, DocumentUsageAction action, String ipAddress, String userAgent) {
		// && binds tighter than ||, so this skips temporary resources and deleted ones whose
		// action is not DELETE.
		if (resource.isTemporary() || resource.isDeleted() && action != DocumentUsageAction.DELETE)
			return;

        DocumentUsageHistory history = new DocumentUsageHistory();
    	history.setAction(action);
    	history.setHostname(ipAddress);

    	if (null != userAgent && !userAgent.isEmpty()) {
    		history.setUserAgent(userAgent);
    	}
    	// detect is called even when the user agent is null or empty, cases that leave the
    	// userAgent field unset.
    	history.setBrowser(Browsers.detect(userAgent));
    	history.setPdfResourceId(resource.getId());
        history.setDocName(resource.getReplacedDocName());
        history.setSize(resource.resource().length());

        // With no current user the record keeps no user id or name; with one, the user is also
        // passed to userService.update.
        User owner = userService.getUser();
        if (owner != null) {
		    history.setUserId(owner.getUserId());
		    history.setUserName(owner.getName());
            userService.update(owner);
        }
		
		this.create(history);
	}

    /**
     * fetchByPdfResourceIdOrderedByCreatedAt returns all DocumentHistories
     * assigned to given PdfResource object id and ordered by CreatedAt property.
     */
    public List<DocumentUsageHistory> fetchByPdfResourceIdOrderedByCreatedAt(String pdfResourceId){
        //Fire search for DocumentHistories.
        Map<String, Serializable> conditions = new HashMap<>();
        // The id string must parse as a long, or Long.valueOf throws NumberFormatException.
        conditions.put("pdfResourceId", Long.valueOf(pdfResourceId));
        return this.documentHistoryDao.fetchOrderedList(DocumentUsageHistory.class,  conditions, documentHistoryDao.propertyNameForRange(), true);
    }

    /**
     * delete deletes the DocumentHistory given as a parameter.
     */
    void delete(DocumentUsageHistory documentHistory){
    	this.documentHistoryDao.delete(documentHistory);
    }

	public Map<String, Object> search(DocumentUsageHistoryCriteria criteria) {
	    return documentHistoryDao.search(criteria);
	}
}
