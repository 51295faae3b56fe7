/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api.transformer;

/** What a transformer is made for; this plug-in's transformers read none of it. */
public interface TransformerParameters {
}
