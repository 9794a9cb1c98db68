/*
 * Counts live HTTP sessions in a static total, raising it when the container creates a session and
 * lowering it when one is destroyed. On destruction it also releases that session's place in the
 * ViewCountChecker count if the session carried the View attribute.
 */
package com.seldavex.pdf.sd.common.security;

import com.seldavex.pdf.sd.common.ViewCountChecker;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Servlet Listener for keeping session count
 */
public class SessionCounterListener implements HttpSessionListener {
    private static SessionCounterListener sessionCounterListener;
    private static int totalActiveSessions = 0;

    public static SessionCounterListener getInstance() {
        if (null != sessionCounterListener)
            return sessionCounterListener;

        synchronized (SessionCounterListener.class) {
            if (null != sessionCounterListener)
                return sessionCounterListener;

            sessionCounterListener = new SessionCounterListener();
        }
        return sessionCounterListener;
    }

    public void sessionCreated(HttpSessionEvent event) {
        increaseCounter();
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        // The View attribute is set by ViewCountChecker.incrementCount, so only sessions that were
        // added to the view count are taken off it here.
        if (null != event.getSession().getAttribute("View")) {
            ViewCountChecker.decrementCount();
        }
        decreaseCounter();
    }

    private synchronized void increaseCounter() {
        SessionCounterListener.totalActiveSessions++;
    }

    private synchronized void decreaseCounter() {
        // Never goes below zero, even for a session destroyed without a matching creation.
        if (SessionCounterListener.totalActiveSessions > 0)
            SessionCounterListener.totalActiveSessions--;
    }

    /**
     * Get total Active Sessions count.
     *
     * @return integer value of total Active Sessions count
     */
    public int getTotalActiveSessions() {
        return SessionCounterListener.totalActiveSessions;
    }
}
