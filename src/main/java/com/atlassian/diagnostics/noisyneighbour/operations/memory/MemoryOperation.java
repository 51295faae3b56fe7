/*
 * A noisy-neighbour operation under the key MEMORY_USE_OPERATION that drives the JVM heap toward
 * exhaustion. execute first adds 1 MB arrays to a field list until used heap reaches 80% of the
 * max heap. It then keeps doubling a string until OutOfMemoryError, pausing one second after each
 * error. It ends only when that pause is interrupted, or when an error escapes the fill loop, and
 * its finally block then drops the held arrays.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.memory;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class MemoryOperation implements NoisyNeighbourOperation {

    private static final Logger log = LoggerFactory.getLogger(MemoryOperation.class);
    private final static String KEY = "MEMORY_USE_OPERATION";

    private final I18nResolver i18nResolver;
    /**
     * Holds the filler arrays so the garbage collector cannot reclaim them while execute runs;
     * only the finally block in execute empties it.
     */
    private final List<byte[]> leakedMemory = new ArrayList<>();

    @Autowired
    public MemoryOperation(@ComponentImport final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() {
        try {
            while (!memoryAboveOrEqualToPercent(80d)) {
                // Each pass adds 1,000,000 bytes. With a 1000 MB max heap and 500 MB in use, the
                // check reads 50% and the loop goes on; it stops once usage reaches 800 MB.
                leakedMemory.add(new byte[1_000_000]);
            }
            while (true) { // Make sure we keep the OOM errors going
                try {
                    String someString = "blahblah";
                    while (true) {
                        // Each pass doubles the length, from 8 to 16 to 32 characters and so on,
                        // so the string soon outgrows the heap left after the filler arrays.
                        someString += someString;
                    }
                } catch (OutOfMemoryError th) {
                    log.info("Received an expected OOM, waiting 1s and retrying");
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            // leave peacefully.
        } finally {
            leakedMemory.clear();
        }
    }

    private boolean memoryAboveOrEqualToPercent(double percent) {
        // Used memory is the committed heap minus its free part, taken against the max heap.
        float maxMemory = Runtime.getRuntime().maxMemory();
        float usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        return (usedMemory * 100d / maxMemory) >= percent;
    }
}
