/*
 * Active Objects entity mapped to table NOISY_NEIGHBOURS with only the inherited ID; @Preload
 * loads its columns eagerly.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("NOISY_NEIGHBOURS")
public interface NoisyNeighbourEntity extends Entity {

}
