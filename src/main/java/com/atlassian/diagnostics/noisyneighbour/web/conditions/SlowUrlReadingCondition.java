/*
 * URL-reading condition that adds nothing to resource URLs and ignores its init parameters. Its
 * shouldDisplay always answers false after blocking the caller for about 800 ms.
 */
package com.atlassian.diagnostics.noisyneighbour.web.conditions;

import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SlowUrlReadingCondition implements UrlReadingCondition {

    @Override
    public void init(final Map<String, String> params) {
                             // do nothing
    }

    @Override
    public void addToUrl(final UrlBuilder urlBuilder) {
                             // no URL
    }

    @Override
    public boolean shouldDisplay(final QueryParams queryParams) {
        // Just return false, but while you're at it, run very slow
        try {
            TimeUnit.MILLISECONDS.sleep(800);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag that sleep cleared, so an interrupted caller gets false
            // early and can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
