/*
 * A servlet whose GET handler blocks for 65 seconds and then sets status 200, or 500 if the sleep
 * is interrupted; no body is written in either case.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SlowServletEndpoint extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(SlowServletEndpoint.class);

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        logger.debug("Executing expensive HTTP request");
        try {
            Thread.sleep(65_000);
            // Nothing is written to the response before the sleep ends, so the client gets no
            // status for the full 65 seconds.
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
