/*
 * Looks operations up by key in the register and runs each on the shared executor. It keeps the
 * futures for each key, so a key cannot start again while any of its tasks is unfinished. Stopping
 * calls the operation's terminate, cancels its futures with interruption and forgets the key. The
 * synchronized methods share the futures map, while getAllOperations reads only the register.
 */
package com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperationRegister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import static java.util.stream.Collectors.toList;

/**
 * Starts and stops the registered operations; a key is running while any task started for it is not done.
 */
public class NoisyNeighbourService {
    private final NoisyNeighbourOperationRegister register;
    private final ExecutorService executorService;
    /**
     * A plain HashMap guarded by this object's lock. A key whose tasks have all finished stays
     * here until it is stopped, but it no longer counts as running.
     */
    private final Map<String, List<Future<?>>> futuresByKey = new HashMap<>();

    public NoisyNeighbourService(NoisyNeighbourOperationRegister register, ExecutorService executorService) {
        this.register = register;
        this.executorService = executorService;
    }

    public List<NoisyNeighbourOperationDescription> getAllOperations() {
        return register.getRegisteredOperations().stream()
                .map(operation -> new NoisyNeighbourOperationDescription(operation.getKey(), operation.getLocalizedDescription()))
                .collect(toList());
    }

    public synchronized List<String> getAllRunningOperations() {
        return futuresByKey.keySet().stream().filter(this::isRunning).collect(toList());
    }

    public void startOperations(List<String> operationKeys) {
        // Each key starts one task and takes the lock on its own. Keys that are unknown or already
        // running are skipped without error.
        operationKeys.forEach(key -> startOperationManyTimes(key, 1));
    }

    public synchronized void startOperationManyTimes(String operationKey, int numberOfSimultaneousExecutions) {
        Optional<NoisyNeighbourOperation> operation = find(operationKey);
        if (!operation.isPresent() || isRunning(operationKey)) {
            return;
        }
        List<Future<?>> futures = new ArrayList<>();
        // With a count of zero or less, no task is submitted, yet an empty list is stored, so the
        // key is listed as not running.
        for (int count = 0; count < numberOfSimultaneousExecutions; count++) {
            futures.add(executorService.submit(operation.get()::execute));
        }
        futuresByKey.put(operationKey, futures);
    }

    public synchronized void stopOperations(List<String> operationKeys) {
        for (String key : operationKeys) {
            find(key).ifPresent(NoisyNeighbourOperation::terminate);
            // cancel(true) interrupts tasks that are already running; tasks still queued never
            // start.
            futuresByKey.getOrDefault(key, Collections.emptyList()).forEach(future -> future.cancel(true));
            futuresByKey.remove(key);
        }
    }

    public synchronized void stopAllRunningOperations() {
        // The keys are copied first because stopOperations removes entries from the map that would
        // otherwise be under iteration.
        stopOperations(new ArrayList<>(futuresByKey.keySet()));
    }

    private boolean isRunning(String operationKey) {
        return futuresByKey.getOrDefault(operationKey, Collections.emptyList()).stream().anyMatch(future -> !future.isDone());
    }

    private Optional<NoisyNeighbourOperation> find(String operationKey) {
        // If two operations share a key, the first one the set yields wins, and that order is not
        // fixed.
        return register.getRegisteredOperations().stream()
                .filter(operation -> operation.getKey().equals(operationKey))
                .findFirst();
    }
}
