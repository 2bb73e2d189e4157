/*
 * Unit tests of NoisyNeighbourService that use a mocked executor and a single mocked operation
 * keyed "TEST", supplied through an inline register. The executor mock never runs the submitted
 * Runnables, so the tests check only the service's own bookkeeping. They cover submit calls, the
 * running-key list, and calls to terminate. Every stub is reset before each test because JUnit
 * creates a new instance, and so new mocks, per test method.
 */
package ut.com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperationRegister;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourOperationDescription;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class NoisyNeighbourServiceUnitTest {

    private final ExecutorService executorService = mock(ExecutorService.class);
    private final I18nResolver i18nResolver = mock(I18nResolver.class);
    private final NoisyNeighbourOperation testOperation = mock(NoisyNeighbourOperation.class);
    private final Set<NoisyNeighbourOperation> operations = Collections.singleton(testOperation);
    /**
     * The register always returns the same one-element set, and its register and unregister
     * methods do nothing, so the service sees exactly one operation.
     */
    private final NoisyNeighbourService target = new NoisyNeighbourService(new NoisyNeighbourOperationRegister() {
        @Override
        public void registerOperation(NoisyNeighbourOperation operation) {

        }

        @Override
        public void unregisterOperation(NoisyNeighbourOperation operation) {

        }

        @Override
        public Set<NoisyNeighbourOperation> getRegisteredOperations() {
            return operations;
        }
    }, executorService);

    @Before
    public void beforeEachTest() {
        given(testOperation.getKey()).willReturn("TEST");
        given(testOperation.getLocalizedDescription()).willReturn("TEST description");
        given(i18nResolver.getText("noisyneighbour.operation.description.TEST")).willReturn("TEST description");
        // A mocked submit would otherwise return null; a future that never completes keeps every
        // submitted task looking unfinished.
        given(executorService.submit(any(Runnable.class))).willReturn(new CompletableFuture<>());
    }

    @Test
    public void shouldReturnAllOperations() {
        // when
        List<NoisyNeighbourOperationDescription> operations = target.getAllOperations();

        // then
        assertThat(operations).extracting(NoisyNeighbourOperationDescription::getKey,
                                          NoisyNeighbourOperationDescription::getDescription)
                .contains(tuple("TEST", "TEST description"));
    }

    @Test
    public void shouldStartOperation() {
        // when
        target.startOperations(Collections.singletonList("TEST"));

        // then
        verify(executorService).submit(any(Runnable.class));
        // The Runnable never runs on the mock executor, so "TEST" is listed because the service
        // recorded the start, not because the operation executed.
        assertThat(target.getAllRunningOperations()).contains("TEST");
    }

    @Test
    public void shouldStartOperationsAsyncForSpecifiedNumberOfSimulationExecutions() throws Exception {
        // when
        target.startOperationManyTimes("TEST", 5);

        // then
        verify(executorService, times(5)).submit(any(Runnable.class));
        assertThat(target.getAllRunningOperations()).contains("TEST");

    }

    @Test
    public void shouldStopOperation() {
        // given
        target.startOperations(Collections.singletonList("TEST"));

        // when
        target.stopOperations(Collections.singletonList("TEST"));

        // then
        verify(testOperation).terminate();
        assertThat(target.getAllRunningOperations()).doesNotContain("TEST");
    }

    @Test
    public void shouldStopAllOperations() {
        // given
        target.startOperations(Collections.singletonList("TEST"));

        // when
        target.stopAllRunningOperations();

        // then
        verify(testOperation).terminate();
        assertThat(target.getAllRunningOperations()).doesNotContain("TEST");
    }
}
