package com.seldavex.pdf.sd.common;

import com.seldavex.pdf.sd.StreamdocsSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The Spring MVC controller for Forwarding Unknown Paths(re. the Url Paths not registed spring mvc controller) to index page.
 */
@Controller
@RequestMapping("/view")
public class AngularController {

    /**
     * Forwards Unknown Request Paths to index page.
     *
     * @param req the HttpServletRequest.
     * @param res the HttpServletResponse.
     * @throws ServletException when an error occurs while forwarding a request.
     * @throws IOException      when an I/O error occurs while forwarding a request.
     */
    @RequestMapping(value = {"", "/**"}, method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    public void welcome(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.getRequestDispatcher(StreamdocsSettings.welcomePagePath()).forward(req, res);
    }
}
