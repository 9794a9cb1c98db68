/*
 * Admin-only endpoints over the document removal queue. GET reports the running and queued removal
 * jobs, read from the RemoveEventDispatcher singleton and serialized with Jackson. DELETE and POST
 * /delete take a RemoveType name from the "type" query parameter and removal conditions from the
 * JSON body. They ask RemoveService to build a job and then enqueue it. A job is built before it
 * is enqueued, so a request that generateRemoveJob rejects never reaches the queue.
 */
package com.seldavex.pdf.sd.tool;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.doc.remover.RemoveEventDispatcher;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;
import com.seldavex.pdf.sd.security.AdminOnly;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/v4/remove")
public class PdfRemoveController {
	@Autowired
	private RemoveService    service;
	@Autowired
    private ObjectMapper     objectMapper;
	
	/**
	 * 현재 구동중이거나, 대기열에 있는 삭제작업물의 정보를 가져온다.
	 */
	@RequestMapping(value = {}, method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
	@AdminOnly
    public ResponseEntity<String> getRemoverInfo() throws JsonProcessingException {
        return new ResponseEntity(objectMapper.writeValueAsString(RemoveEventDispatcher.getInstance().getRemoveInfoMap()), 
        		HttpStatus.OK);
    }
	
	/**
     * 시스템의 파일 삭제 요청을 받고 해당 기능을 실행하기 위한 진입점이다.
     * 삭제 작업을 생성하여 RemoveService 의 대기열에 추가시킨다.
     * 삭제하고자 하는 정보를 담고 있는 type 파라미터와 조건을 담고 있는 body 는 필수적으로 전달되어야 한다.
     */
    @RequestMapping(value = {}, method = RequestMethod.DELETE)
    @AdminOnly
    public ResponseEntity<String> resource(HttpServletRequest req, @RequestBody String body) {
        // The type is read from the query string, not from the body, so it must be sent as
        // ?type=NAME next to the JSON conditions.
        String type = req.getParameter("type");
        if (null == type || type.isEmpty()) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("required param[type]");
        }
        // valueOf needs the exact, case-sensitive constant name. An unknown name throws
        // IllegalArgumentException instead of a StreamDocsException.
        RemoveType removeType = RemoveType.valueOf(type);
        // The body is parsed into a plain map of conditions that goes unchanged to the job
        // factory, together with the ADMIN requester.
        Map<String, Object> args = SdJsons.fromIsoJson(body, HashMap.class);
        AbstractRemoveJob job;
		try {
			job = service.generateRemoveJob(removeType, RemoveRequester.ADMIN, args);
		} catch (SeldavexException e) {
			// Only error code BEP200000 is turned into a 202 reply saying the job is duplicated.
			// Every other SeldavexException is rethrown to the caller.
			if("BEP200000".equals(e.getCode()))
				return new ResponseEntity<>("This job is duplicated", HttpStatus.ACCEPTED);
			else throw e;
		}
		
		// Enqueuing only schedules the job. The 200 reply does not mean any file has been removed
		// yet.
		service.enqueue(job);
		return new ResponseEntity<>("Remove Job Enqueue!", HttpStatus.OK);
    }
    
    /**
     * 위와 마찬가지로 시스템의 파일 삭제 요청을 받아 대기열에 추가시킨다.
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @AdminOnly
    public ResponseEntity<String> deleteResource(HttpServletRequest req, @RequestBody String body) {
        // POST alias of the DELETE endpoint, with the same parameters, checks and replies.
        return  resource(req, body);
    }
}
