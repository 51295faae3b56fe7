/*
 * Web condition that never displays its item: both shouldDisplay overloads end in a roughly 950 ms
 * sleep before returning false, while init and addToUrl do nothing.
 */
package com.atlassian.diagnostics.noisyneighbour.web.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SlowLegacyCondition implements Condition, UrlReadingCondition {

    public void init(final Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(final Map<String, Object> context) {
        // The context map is ignored; passing a null QueryParams works because the overload below
        // never reads its argument.
        return this.shouldDisplay((QueryParams)null);
    }

    public void addToUrl(UrlBuilder urlBuilder) {
    }

    public boolean shouldDisplay(QueryParams params) {
        // Just return false, but while you're at it, run very slow
        try {
            TimeUnit.MILLISECONDS.sleep(950);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so false comes back early with the
            // flag intact.
            Thread.currentThread().interrupt();
        }
        return false;
    }

}
