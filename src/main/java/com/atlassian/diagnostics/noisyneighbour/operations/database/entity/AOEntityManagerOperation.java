/*
 * Operation AO_ENTITY_MANAGER runs, inside one Active Objects transaction, a fixed sequence of
 * entity-manager calls on NoisyNeighbourEntity: create a row, get it by ID, find, count, stream,
 * delete by SQL, then delete the created entity. Every read result is discarded; the calls are
 * made for their own sake. Each step is preceded by a debug log line, so the last message logged
 * shows how far a run got.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import net.java.ao.EntityStreamCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class AOEntityManagerOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(AOEntityManagerOperation.class);
    private static final String KEY = "AO_ENTITY_MANAGER";
    private final I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;

    public AOEntityManagerOperation(@ComponentImport final I18nResolver i18nResolver,
                                    @ComponentImport("ao") final ActiveObjects activeObjects) {
        this.i18nResolver = i18nResolver;
        this.activeObjects = activeObjects;
    }
    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    @Override
    public void execute() {
        activeObjects.executeInTransaction(() -> {

            logger.debug("Creating new AO entity");
            // Inserts one row; its generated ID feeds the get call below and the returned object
            // is what delete uses at the end.
            final NoisyNeighbourEntity entity = activeObjects.create(NoisyNeighbourEntity.class);
            logger.debug("Getting new AO entity");
            activeObjects.get(NoisyNeighbourEntity.class, entity.getID());
            logger.debug("Finding new AO entity");
            // find with no criteria selects every row of the table; the array is discarded.
            activeObjects.find(NoisyNeighbourEntity.class);
            logger.debug("Counting Noisy Neighbour entities");
            activeObjects.count(NoisyNeighbourEntity.class);
            logger.debug("Streaming AO entity");
            // stream hands each row to onRowRead, whose empty body drops it; Integer is the key
            // type of the entity.
            activeObjects.stream(NoisyNeighbourEntity.class, new EntityStreamCallback<NoisyNeighbourEntity, Integer>() {

                @Override
                public void onRowRead(NoisyNeighbourEntity t) {

                }
            });
            logger.debug("Delete with SQL AO entities");
            // With null criteria no WHERE clause restricts the delete, so it targets every row of
            // the table.
            activeObjects.deleteWithSQL(NoisyNeighbourEntity.class, null);
            logger.debug("Deleting new AO entity");
            // Deletes the entity created at the start through the object create returned.
            activeObjects.delete(entity);
            logger.debug("Finished executing");
            // The callback must return a value; null is returned because execute ignores it.
            return null;
        });
    }
}
