/*
 * Part of the host stand-in: entities on their table (name from @Table, one ID column) over JDBC,
 * in the thread's transaction. Entities are proxies that answer getID().
 */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.schema.Table;

/**
 * Unlike Active Objects, which maps each accessor of an entity interface to a column, this stub
 * keeps only the ID: createTable makes a single ID column, and every entity method but getID,
 * equals, hashCode and toString throws UnsupportedOperationException, so reading or writing an
 * entity field fails here.
 */
public class HostActiveObjects implements ActiveObjects {
    private final HostDatabase database;

    public HostActiveObjects(final HostDatabase database) {
        this.database = database;
    }

    public void createTable(final Class<? extends Entity> type) {
        database.inTransaction(true, false, connection -> connection.createStatement()
                .execute("CREATE TABLE IF NOT EXISTS " + table(type) + " (ID INT AUTO_INCREMENT PRIMARY KEY)"));
    }

    @Override
    public <T> T executeInTransaction(final TransactionCallback<T> callback) {
        return database.inTransaction(true, false, connection -> callback.doInTransaction());
    }

    @Override
    public <T extends Entity> T create(final Class<T> type) {
        return database.inTransaction(true, false, connection -> {
            final PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table(type) + " DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS);
            insert.executeUpdate();
            final ResultSet keys = insert.getGeneratedKeys();
            keys.next();
            return entity(type, keys.getInt(1));
        });
    }

    @Override
    public <T extends Entity> T get(final Class<T> type, final int id) {
        final T[] found = findWithSQL(type, "ID", "SELECT ID FROM " + table(type) + " WHERE ID = ?", id);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends Entity> T[] find(final Class<T> type) {
        return findWithSQL(type, "ID", "SELECT ID FROM " + table(type));
    }

    @Override
    public <T extends Entity> T[] findWithSQL(final Class<T> type, final String keyField, final String sql,
                                              final Object... parameters) {
        final List<T> entities = new ArrayList<>();
        query(sql, parameters, resultSet -> entities.add(entity(type, resultSet.getInt(keyField))));
        @SuppressWarnings("unchecked") final T[] array = (T[]) Array.newInstance(type, entities.size());
        return entities.toArray(array);
    }

    @Override
    public <T extends Entity> int count(final Class<T> type) {
        final int[] count = new int[1];
        query("SELECT COUNT(*) FROM " + table(type), new Object[0], resultSet -> count[0] = resultSet.getInt(1));
        return count[0];
    }

    @Override
    public <T extends Entity, K> void stream(final Class<T> type, final EntityStreamCallback<T, K> callback) {
        query("SELECT ID FROM " + table(type), new Object[0],
                resultSet -> callback.onRowRead(entity(type, resultSet.getInt("ID"))));
    }

    @Override
    public <T extends Entity> int deleteWithSQL(final Class<T> type, final String criteria, final Object... parameters) {
        return update("DELETE FROM " + table(type) + (criteria == null ? "" : " WHERE " + criteria), parameters);
    }

    @Override
    public void delete(final Entity... entities) {
        for (final Entity entity : entities) {
            update("DELETE FROM " + table(entityType(entity)) + " WHERE ID = ?", entity.getID());
        }
    }

    private void query(final String sql, final Object[] parameters, final RowReader reader) {
        database.inTransaction(true, false, connection -> {
            final PreparedStatement statement = connection.prepareStatement(sql);
            bind(statement, parameters);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    reader.read(resultSet);
                }
            }
            return null;
        });
    }

    private int update(final String sql, final Object... parameters) {
        return database.inTransaction(true, false, connection -> {
            final PreparedStatement statement = connection.prepareStatement(sql);
            bind(statement, parameters);
            return statement.executeUpdate();
        });
    }

    private static void bind(final PreparedStatement statement, final Object[] parameters) throws java.sql.SQLException {
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
    }

    private static String table(final Class<?> type) {
        final Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        return table.value();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Entity> entityType(final Entity entity) {
        return (Class<? extends Entity>) entity.getClass().getInterfaces()[0];
    }

    private static <T extends Entity> T entity(final Class<T> type, final int id) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getID":
                    return id;
                case "hashCode":
                    return Objects.hash(type, id);
                case "equals":
                    return args[0] instanceof Entity && entityType((Entity) args[0]) == type
                            && ((Entity) args[0]).getID() == id;
                case "toString":
                    return type.getSimpleName() + "{ID=" + id + "}";
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet resultSet) throws java.sql.SQLException;
    }
}
