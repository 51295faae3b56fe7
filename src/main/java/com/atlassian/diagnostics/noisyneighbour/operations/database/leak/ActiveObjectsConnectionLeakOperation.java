/*
 * Holds one Active Objects transaction open for 16 minutes on the calling thread. There is no
 * thread pool here: execute blocks its caller for the full sleep and ties up one connection. After
 * the sleep it runs an entity lookup inside the same transaction, then returns.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.leak;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.database.entity.NoisyNeighbourEntity;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService({NoisyNeighbourOperation.class})
public class ActiveObjectsConnectionLeakOperation extends ConnectionLeakOperation {

    private final ActiveObjects activeObjects;

    @Autowired
    public ActiveObjectsConnectionLeakOperation(@ComponentImport final I18nResolver i18nResolver,
                                                @ComponentImport("ao") final ActiveObjects activeObjects) {
        super(i18nResolver);
        this.activeObjects = activeObjects;
    }

    @Override
    public String getKey() {
        return "ACTIVE_OBJECTS_LEAK";
    }

    @Override
    public void execute() {
        // If the calling thread is interrupted, the sleep ends early and the find still runs
        // before the transaction closes.
        activeObjects.executeInTransaction(() -> {
                    sleep();
                    return activeObjects.find(NoisyNeighbourEntity.class);
                }
        );
    }

}
