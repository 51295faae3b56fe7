/*
 * Holds one immutable JMX bean name; the no-argument constructor leaves it null.
 */
package com.atlassian.diagnostics.noisyneighbour.web.dto;

public class JmxBeanName {
    public final String name;

    public JmxBeanName() {
        this.name = null;
    }

    public JmxBeanName(final String name) {
        this.name = name;
    }
}
