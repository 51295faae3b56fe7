/*
 * Picks a free port, starts host.HostMain in a child JVM with a heap of 16 to 256 MB and its
 * output in target/memory-host.log, and waits until the admin API answers. It then attaches to the
 * child and reads the child's heap through a MemoryMXBean proxy over JMX. The heap is checked
 * before, during and after MEMORY_USE_OPERATION: below half after a collection, at 80% once
 * started, at least 70% kept across repeated collections while the operation is still listed as
 * running, and below half again after the stop. The child is detached and killed at the end even
 * when a check fails.
 */
package com.atlassian.diagnostics.noisyneighbour.operations;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.ADMIN;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.CREDENTIALS;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the host in a JVM of its own with a small heap, as the operation fills the heap it runs in,
 * and reads that heap over the JVM's own management agent.
 */
class MemoryOperationTest {
    private final HttpClient client = HttpClient.newHttpClient();
    private String baseUrl;

    /**
     * Returns the body, or null on any failure, which lets the await below tell when the host does
     * not answer yet; the status is not checked.
     */
    private String call(final String method, final String path, final String body) {
        try {
            return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .header("Content-Type", "application/json")
                    .header("Authorization", CREDENTIALS)
                    .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
                    .body();
        } catch (Exception e) {
            return null;
        }
    }

    private static double heapUsed(final MemoryMXBean memory) {
        final MemoryUsage heap = memory.getHeapMemoryUsage();
        // The share of the maximum heap in use; with -Xmx256m, 205 MB used gives about 0.8.
        return (double) heap.getUsed() / heap.getMax();
    }

    @Test
    void fillsTheHeapToEightyPercentUntilStopped() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 gets a free port from the system. The socket closes at the end of the block,
            // so the child JVM can bind the port.
            baseUrl = "http://localhost:" + socket.getLocalPort();
        }
        // Uses the java binary of the running JVM when its path is known, otherwise java from the
        // PATH, with this test's class path.
        final Process host = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Xms16m", "-Xmx256m",
                "-Dhost.port=" + URI.create(baseUrl).getPort(), "-cp", System.getProperty("java.class.path"), "host.HostMain")
                .redirectErrorStream(true).redirectOutput(new File("target/memory-host.log")).start();
        try {
            await("the host answers", () -> call("GET", ADMIN + "/running", "") != null);
            // Attaches to the child by its process id; the next line starts the child's local
            // management agent and connects to it over JMX.
            final VirtualMachine vm = VirtualMachine.attach(String.valueOf(host.pid()));
            try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()))) {
                final MemoryMXBean memory = ManagementFactory.newPlatformMXBeanProxy(
                        jmx.getMBeanServerConnection(), ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
                memory.gc();
                // After a collection the idle host uses under half the heap, which is the baseline
                // for the checks below.
                assertTrue(heapUsed(memory) < 0.5);

                call("POST", ADMIN, "[\"MEMORY_USE_OPERATION\"]");
                await("the heap is 80% full", () -> heapUsed(memory) >= 0.8);
                // The least heap in use over more than a second, through a pause between two
                // rounds of OutOfMemoryError: what the operation keeps.
                double kept = 1;
                // Fifteen rounds of a collection and a 100 ms sleep span more than 1.5 s.
                for (int i = 0; i < 15; i++) {
                    memory.gc();
                    kept = Math.min(kept, heapUsed(memory));
                    Thread.sleep(100);
                }
                assertTrue(kept >= 0.7, "the filled heap is kept: " + kept);
                // The exact body means this operation is the only one listed as running.
                await("the operation runs on", () -> "[\"MEMORY_USE_OPERATION\"]".equals(call("GET", ADMIN + "/running", "")));

                call("DELETE", ADMIN, "[\"MEMORY_USE_OPERATION\"]");
                await("the operation lets the heap go", () -> {
                    // Collected on each poll, since memory the operation lets go shows as free
                    // only after a collection.
                    memory.gc();
                    return heapUsed(memory) < 0.5;
                });
            } finally {
                vm.detach();
            }
        } finally {
            // Kills the child JVM even when an assertion fails.
            host.destroyForcibly();
        }
    }
}
