package com.seldavex.pdf.sd.common;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides methods for storing numbers of visitors using the view directly connecting to the browser.
 */
public class ViewCountChecker {
    private static final AtomicInteger viewCount = new AtomicInteger(0);

    /**
     * Increment the view-count by 1, if this the first request by a user.
     * @param req the HttpServletRequest whose session is marked as counted
     */
    public static void incrementCount(HttpServletRequest req) {
        if (null == req.getSession().getAttribute("View")) {
            req.getSession().setAttribute("View", 0);
            viewCount.incrementAndGet();
        }
    }

    /**
     * Decrement the view-count by 1.
     * Be executed by sessionDestroyed(HttpSessionEvent event) of session listener.
     */
    public static void decrementCount() {
        if (viewCount.get() > 0) {
            viewCount.decrementAndGet();
        }
    }

    /**
     * Returns numbers of visitors using the view directly connecting to the browser.
     *
     * @return integer value of numbers of visitors
     */
    public static int getViewCount() {
    	return viewCount.get();
    }
    
    private ViewCountChecker() {}
}
