/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface TransactionCallback<A> {
    A execute(Connection connection);
}
