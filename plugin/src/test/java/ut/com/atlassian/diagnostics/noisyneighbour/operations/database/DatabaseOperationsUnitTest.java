/*
 * Runs each database operation through a real service and measures it by counting sessions. Each
 * test waits for the count the running load should give, stops the operation, and waits for the
 * count to fall back. Every count opens a connection of its own, which is included in the count
 * but cancels out against a baseline taken the same way.
 */
package ut.com.atlassian.diagnostics.noisyneighbour.operations.database;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.internal.DefaultNoisyNeighbourOperationRegister;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.diagnostics.noisyneighbour.operations.database.highutilization.DefaultHighPoolUtilizationOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.database.leak.DefaultConnectionLeakOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery.DefaultSlowQueryOperation;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import standin.H2TransactionalExecutor;

import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * Each operation runs in a service with a real executor over the stand-in host's H2 database, watched through its
 * sessions.
 */
public class DatabaseOperationsUnitTest {
    private static final String ALL_SESSIONS = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
    /**
     * Narrows the count to statements that are executing a sleep, so the counting query itself,
     * which is never a SLEEP, is left out.
     */
    private static final String RUNNING_SLEEPS = ALL_SESSIONS + " WHERE STATE = 'RUNNING' AND STATEMENT LIKE 'SELECT SLEEP%'";

    /**
     * Each createReadOnly builds a new executor, and each execute gets its own connection to one
     * shared in-memory database.
     */
    private final TransactionalExecutorFactory executorFactory = H2TransactionalExecutor::new;
    private final I18nResolver i18nResolver = mock(I18nResolver.class);
    /**
     * A cached pool adds threads as needed, so every submitted task starts at once instead of
     * waiting in a queue.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @After
    public void afterEachTest() {
        // Interrupts tasks a failed test left running, so their connections close before the next
        // test's baseline.
        executorService.shutdownNow();
    }

    @Test
    public void slowQueryShouldSleepInTheDatabaseUntilStopped() throws Exception {
        DefaultSlowQueryOperation operation = new DefaultSlowQueryOperation(executorFactory, i18nResolver);
        operation.afterPropertiesSet();
        NoisyNeighbourService service = serviceRunning(operation);

        awaitCount(RUNNING_SLEEPS, 1);
        service.stopOperations(singletonList("SLOW_QUERY"));
        awaitCount(RUNNING_SLEEPS, 0);
    }

    @Test
    public void connectionLeakShouldHoldOneConnectionUntilStopped() throws Exception {
        int before = count(ALL_SESSIONS);
        NoisyNeighbourService service = serviceRunning(new DefaultConnectionLeakOperation(executorFactory, i18nResolver));

        awaitCount(ALL_SESSIONS, before + 1);
        service.stopOperations(singletonList("CONNECTION_LEAK"));
        awaitCount(ALL_SESSIONS, before);
    }

    @Test
    public void highPoolUtilizationShouldHold200ConnectionsUntilStoppedAndAgainWhenRestarted() throws Exception {
        int before = count(ALL_SESSIONS);
        List<String> key = singletonList("HIGH_POOL_UTILIZATION");
        NoisyNeighbourService service = serviceRunning(new DefaultHighPoolUtilizationOperation(executorFactory, i18nResolver));

        // The 200 extra sessions come from the operation itself; the service starts only one task
        // for the key.
        awaitCount(ALL_SESSIONS, before + 200);
        service.stopOperations(key);
        awaitCount(ALL_SESSIONS, before);
        // This works because stopOperations removed the key from the futures map, so isRunning no
        // longer blocks a second start.
        service.startOperations(key);
        awaitCount(ALL_SESSIONS, before + 200);
        service.stopOperations(key);
        awaitCount(ALL_SESSIONS, before);
    }

    private NoisyNeighbourService serviceRunning(NoisyNeighbourOperation operation) {
        NoisyNeighbourService service = new NoisyNeighbourService(
                new DefaultNoisyNeighbourOperationRegister(singletonList(operation)), executorService);
        service.startOperations(singletonList(operation.getKey()));
        return service;
    }

    private void awaitCount(String query, int expected) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Polls every 50 ms for up to 30 s, using nanoTime so changes to the wall clock do not
        // move the deadline.
        while (count(query) != expected && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        // Asserting a fresh count after the loop turns a timeout into a failure that shows the
        // last value seen.
        assertThat(count(query)).isEqualTo(expected);
    }

    private int count(String query) {
        return executorFactory.createReadOnly().execute(connection -> {
            try (ResultSet result = connection.createStatement().executeQuery(query)) {
                // COUNT(*) always gives one row; next() moves the cursor onto it before getInt
                // reads the first column.
                result.next();
                return result.getInt(1);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
