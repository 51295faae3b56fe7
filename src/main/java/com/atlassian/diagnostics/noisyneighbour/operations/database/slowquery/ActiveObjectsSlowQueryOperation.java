/*
 * Runs one long query through Active Objects. execute sends a raw SQL select that calls sleep and
 * maps the single row to NoisyNeighbourEntity by its ID column. The executor factory is only
 * passed to the base class, which uses it at startup to register a SLEEP alias for H2.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.database.entity.NoisyNeighbourEntity;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService({NoisyNeighbourOperation.class})
public class ActiveObjectsSlowQueryOperation extends SlowQueryOperation {

    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectsSlowQueryOperation.class);
    private final ActiveObjects activeObjects;

    @Autowired
    public ActiveObjectsSlowQueryOperation(@ComponentImport final TransactionalExecutorFactory executorFactory,
                                           @ComponentImport("ao") final ActiveObjects activeObjects,
                                           @ComponentImport final I18nResolver i18nResolver) {
        super(executorFactory, i18nResolver);
        this.activeObjects = activeObjects;
    }

    @Override
    public String getKey() {
        return "ACTIVE_OBJECTS_SLOW_DB_QUERY";
    }

    @Override
    public void execute() {
        // String.format produces "select 1 as ID, sleep(10000) from dual". Aliasing the constant 1
        // as ID gives findWithSQL the key column named in the second argument. On H2 the alias
        // maps sleep to Thread.sleep(long), so 10000 means 10,000 milliseconds, which is 10
        // seconds.
        activeObjects.executeInTransaction(() -> activeObjects.findWithSQL(NoisyNeighbourEntity.class,
                "ID",
                String.format("select 1 as ID, sleep(%d) from dual", 10_000)));
    }
}
