/*
 * Reports runtime figures under /v4/monitor: a view count, the active session count, a CPU, memory
 * and disk summary, and a bare liveness ping. The view and session counts come from static
 * holders, while the summary reads the injected SystemCapacity on every call. If any capacity read
 * throws, the summary falls back to a response built once in the constructor, whose fields are all
 * empty strings.
 */
package com.seldavex.pdf.sd.monitor;

import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.common.ViewCountChecker;
import com.seldavex.pdf.sd.common.security.SessionCounterListener;
import com.seldavex.pdf.sd.core.management.SystemCapacity;
import com.seldavex.pdf.sd.restapi.StreamDocsRestApi;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/monitor")
public class MonitoringController {
    private final Gson gson;
    /**
     * This fallback is shared by every failed summary call and is never rebuilt; it carries no
     * memTotal key, so clients get one field fewer when the live read fails.
     */
    private final ResponseEntity<String> cacheCapacitySummary;

    @Autowired
    private SystemCapacity systemCapacity;

    /**
     * Gson comes in through the constructor because the fallback JSON is built here; the
     * field-injected systemCapacity is not set until after construction, so it cannot be used in
     * this constructor.
     */
    @Autowired
    MonitoringController(Gson gson) {
        this.gson = gson;
        JsonObject capacitySummary = new JsonObject();
        capacitySummary.addProperty("cpuUsage", "");
        capacitySummary.addProperty("cpuTotalCores", "");
        capacitySummary.addProperty("memUsage", "");
        capacitySummary.addProperty("diskUsage", "");
        capacitySummary.addProperty("diskUsed", "");
        capacitySummary.addProperty("diskTotal", "");
        cacheCapacitySummary = new ResponseEntity<>(gson.toJson(capacitySummary), HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(value = "/view", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    public ResponseEntity<String> getViewCount() {
        // The body is a bare number such as 42, not a JSON object.
        return new ResponseEntity<>(String.valueOf(ViewCountChecker.getViewCount()), HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(value = "/session", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    public ResponseEntity<String> getSessionCount() {
        // Like the view count, this is a bare number, read from the singleton listener rather than
        // from an injected bean.
        return new ResponseEntity<>(String.valueOf(SessionCounterListener.getInstance().getTotalActiveSessions()), HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(value = "/summary", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    public ResponseEntity<String> getSummaryStatus() {
        // Every read sits in one try block, so a single failure throws away any values already
        // collected and returns the whole cached fallback instead.
        try {
            JsonObject capacitySummary = new JsonObject();
            capacitySummary.addProperty("cpuUsage", String.valueOf(systemCapacity.cpuUsage()));
            capacitySummary.addProperty("cpuTotalCores", String.valueOf(systemCapacity.cpuCores()));
            capacitySummary.addProperty("memUsage", String.valueOf(systemCapacity.ramUsage()));
            capacitySummary.addProperty("memTotal", String.valueOf(systemCapacity.ramTotal()));
            capacitySummary.addProperty("diskUsage", String.valueOf(systemCapacity.storageUsage()));
            // Disk used and total are divided by SI_GIGA, while diskUsage and the memory figures
            // are passed through as SystemCapacity returns them.
            capacitySummary.addProperty("diskUsed", String.valueOf(systemCapacity.storageUsed() / StreamdocsConstants.SI_GIGA));
            capacitySummary.addProperty("diskTotal", String.valueOf(systemCapacity.storageTotal() / StreamdocsConstants.SI_GIGA));
            return new ResponseEntity<>(gson.toJson(capacitySummary), HttpStatus.OK);
        } catch (Exception e) {
            // The warning is logged under the StreamDocsRestApi logger, not under this class.
            LoggerFactory.getLogger(StreamDocsRestApi.class).warn("Failed to extractSummaryCapacity.", e);
            return cacheCapacitySummary;
        }
    }

    @ResponseBody
    @RequestMapping(value = "/ping", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
    public ResponseEntity<String> checkStatus() {
        // An empty 200 response is enough to show that the controller is reachable.
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
