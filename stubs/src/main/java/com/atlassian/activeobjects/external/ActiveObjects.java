/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;

public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters);

    <T extends Entity> int count(Class<T> type);

    <T extends Entity, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback);

    <T extends Entity> int deleteWithSQL(Class<T> type, String criteria, Object... parameters);

    void delete(Entity... entities);
}
