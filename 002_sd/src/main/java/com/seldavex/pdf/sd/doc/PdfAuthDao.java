/*
 * Data access for PdfAuth records: lookup by streamdocsId, and saving with an id generated when
 * none is set.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfAuth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PdfAuthDao extends CommonDao<PdfAuth> {

	@Autowired
	private IdHandler idhandler;


	public PdfAuth fetchByStreamdocsId(Long streamdocsId) {
		Map<String, Serializable> conditions = new HashMap<>();
		conditions.put("streamdocsId", streamdocsId);
		
		return fetchByProperties(PdfAuth.class, conditions);
	}

	/**
	 * The caller decides whether the entity is inserted or updated; no lookup is done.
	 */
	public void saveOrUpdate(PdfAuth pdfAuth, boolean isNew) {
		if(isNew){
			save(pdfAuth);
		}else{
			update(pdfAuth);
		}
	}

	@Override
    public void save(PdfAuth entity){
    	// A preset id is kept; only a null id is replaced by a new one.
    	if(entity.getId() == null)entity.setId(idhandler.generateId());
        super.save(entity);
    }

}
