/*
 * Serves statistics under /v4/statistic as JSON strings built with SdJsons.toJJson. The timezone
 * endpoints turn startDate and endDate query values into Dates and ask TimeZoneStatisticsService
 * for grouped or accumulated figures, passing either null or one document fetched through
 * PersistenceService. Other endpoints count documents through PdfResourceDao, list top-rated
 * documents, search usage history and, under @AdminOnly, report system usage.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.PdfResourceCriteria;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.history.DocumentUsageHistoryCriteria;
import com.seldavex.pdf.sd.history.DocumentUsageHistoryService;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.security.AdminOnly;
import com.seldavex.pdf.sd.security.RegisteredOrHigher;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 통계기록 관련 컨트롤러
 */
@Controller
@RequestMapping(value = "/v4/statistic")
class StatisticsController {
	@Autowired private TimeZoneStatisticsService statisticsService;
	@Autowired private DocumentUsageHistoryService documentUsageHistoryService;
	@Autowired private SystemUsageStatisticsService systemService;
	@Autowired private PdfResourceDao pdfResourceDao;
	@Autowired private PersistenceService persistenceService;
	@Autowired private SdRestConverters restConverters;

	/**
	 * startDate and endDate are epoch milliseconds and both must be present, since new Date(long)
	 * unboxes them; null goes where the per-document variant passes a fetched document.
	 */
	@RequestMapping(value="/timezone", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> individualStatistics(Long startDate, Long endDate, StatisticsPeriodUnit periodUnit) throws IOException {
		return new ResponseEntity<>(SdJsons.toJJson(statisticsService.getGroupedStatistics(new Date(startDate), new Date(endDate), null, periodUnit)), HttpStatus.OK);
	}

	@RequestMapping(value="/timezone/accumulated", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> accumulatedStatistics(Long startDate, Long endDate, StatisticsPeriodUnit periodUnit) throws IOException {
		return new ResponseEntity<>(SdJsons.toJJson(statisticsService.getAccumulatedStatistics(new Date(startDate), new Date(endDate), null, periodUnit)), HttpStatus.OK);
	}
	
	@RequestMapping(value="/timezone/documents/{streamdocsId:[0-9]+}", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> documentStatistics(@PathVariable("streamdocsId") String streamdocsId, Long startDate, Long endDate, StatisticsPeriodUnit periodUnit) throws IOException {
		// The id is resolved through persistenceService.fetch first, so the range and periodUnit
		// apply to that one document.
		return new ResponseEntity<>(SdJsons.toJJson(statisticsService.getGroupedStatistics(new Date(startDate), new Date(endDate), persistenceService.fetch(streamdocsId), periodUnit)), HttpStatus.OK);
	}
	
	/**
	 * Overloads the accumulated endpoint above with the path id and returns accumulated rather
	 * than grouped figures.
	 */
	@RequestMapping(value="/timezone/documents/{streamdocsId:[0-9]+}/accumulated", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> accumulatedStatistics(@PathVariable("streamdocsId") String streamdocsId, Long startDate, Long endDate, StatisticsPeriodUnit periodUnit) throws IOException {
		return new ResponseEntity<>(SdJsons.toJJson(statisticsService.getAccumulatedStatistics(new Date(startDate), new Date(endDate), persistenceService.fetch(streamdocsId), periodUnit)), HttpStatus.OK);
	}
	
	@RequestMapping(value="/documents/total", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> extractTotalDocumentStatistics(String propertyName) throws IOException {
		// propertyName comes from the query string and reaches sumCountByProperty unchanged.
		return new ResponseEntity<>(SdJsons.toJJson(statisticsService.sumCountByProperty(propertyName)), HttpStatus.OK);
	}

	/**
	 * Runs three counts with getTotalCount and derives availableOpenCount as total minus deleted;
	 * for 120 uploads with 20 deleted it reports 100.
	 */
	@RequestMapping(value="/documents/register/increment", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@ResponseBody ResponseEntity<String> extractIncrementRegister() throws IOException {
		Map<String, Long> result = new HashMap<>();
		// Left with no field set, unlike the two helper criteria.
		PdfResourceCriteria totalCriteria = new PdfResourceCriteria();
		PdfResourceCriteria totalDeleteCriteria = createDeletedTotalCriteria();
		PdfResourceCriteria monthUploadCriteria = createMonthUploadedCriteria();

		long totalCount = pdfResourceDao.getTotalCount(totalCriteria);
		long totalDeleteCount = pdfResourceDao.getTotalCount(totalDeleteCriteria);
		long monthUploadCount = pdfResourceDao.getTotalCount(monthUploadCriteria);
		long availableOpenCount = totalCount - totalDeleteCount;

		result.put("totalUploadCount", totalCount);
		result.put("totalDeleteCount", totalDeleteCount);
		result.put("monthUploadCount", monthUploadCount);
		// The key is spelled avaliableOpenCount, and callers read it under that spelling.
		result.put("avaliableOpenCount", availableOpenCount);

		return new ResponseEntity<>(SdJsons.toJJson(result), HttpStatus.OK);
	}

	/**
	 * Only the deleted flag is set, so this count covers deleted documents.
	 */
	private PdfResourceCriteria createDeletedTotalCriteria() {
		PdfResourceCriteria criteria = new PdfResourceCriteria();
		criteria.setDeleted(true);
		return criteria;
	}

	/**
	 * Builds a window from one month before now to today as yyyy.MM.dd strings in the default time
	 * zone; Calendar.add clamps the day, so on the 31st after a 30-day month the from day is the
	 * 30th.
	 */
	private PdfResourceCriteria createMonthUploadedCriteria() {
		PdfResourceCriteria criteria = new PdfResourceCriteria();
		// A fresh SimpleDateFormat per call, because that class is not thread-safe and this
		// controller is shared across requests.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MONTH, -1);

		Date today = new Date();

		String from = format.format(before.getTime());
		String to = format.format(today);

		criteria.setFrom(from);
		criteria.setTo(to);

		return criteria;
	}

	/**
	 * listingCount defaults to 5 and type is required, so a request without type fails during
	 * binding; each resource becomes its statisticsInfo form in the service's order.
	 */
	@RequestMapping(value="/documents/top", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@RegisteredOrHigher
	ResponseEntity<String> extractTopRateDocuments(HttpServletRequest req, HttpServletResponse res,@RequestParam(defaultValue="5") Integer listingCount, @RequestParam String type) throws IOException {
		List<PdfResource> result = statisticsService.fetchTopRateDocuments(listingCount,type);
		List<Object> statistics = new ArrayList<>(result.size());
		for (PdfResource resource : result) {
			statistics.add(restConverters.statisticsInfo(resource));
		}
		return new ResponseEntity<>(SdJsons.toJJson(statistics), HttpStatus.OK);
	}
	
	/**
	 * Criteria fields bind from query parameters, and the whole search result is serialized.
	 */
	@RequestMapping(value="/documents/histories", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@ResponseBody ResponseEntity<String> fetchHistories(DocumentUsageHistoryCriteria criteria) throws IOException {
		return new ResponseEntity<>(SdJsons.toJJson(documentUsageHistoryService.search(criteria)), HttpStatus.OK);
	}
	
	/**
	 * Unlike the timezone endpoints, the system service call takes no document argument.
	 */
	@RequestMapping(value="/system-usage", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	@AdminOnly
	ResponseEntity<String> individualSystemStatistics(Long startDate, Long endDate, StatisticsPeriodUnit periodUnit) throws IOException {
		return new ResponseEntity<>(SdJsons.toJJson(systemService.getGroupedStatistics(new Date(startDate), new Date(endDate), periodUnit)), HttpStatus.OK);
	}
}
