/*
 * Checks that the list the service reports follows the register's changes: an operation passed at
 * construction and one registered later are listed, and one unregistered is not.
 */
package ut.com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.internal.DefaultNoisyNeighbourOperationRegister;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourOperationDescription;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.diagnostics.noisyneighbour.operations.noop.NoopOperation;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

public class DefaultNoisyNeighbourOperationRegisterUnitTest {

    @Test
    public void serviceShouldListOperationsBuiltWithAndRegisteredLessUnregistered() {
        NoisyNeighbourOperation builtWith = mock(NoisyNeighbourOperation.class);
        NoisyNeighbourOperation registered = mock(NoisyNeighbourOperation.class);
        given(builtWith.getKey()).willReturn("BUILT_WITH");
        given(registered.getKey()).willReturn("REGISTERED");
        // A real NoopOperation rather than a mock. Its mocked I18nResolver is never asked, because
        // the operation is unregistered before anything is listed.
        NoopOperation noop = new NoopOperation(mock(I18nResolver.class));
        DefaultNoisyNeighbourOperationRegister register = new DefaultNoisyNeighbourOperationRegister(Arrays.asList(noop, builtWith));

        register.registerOperation(registered);
        // Removal matches the same instance: NoopOperation does not override equals, so a new
        // NoopOperation would not match.
        register.unregisterOperation(noop);

        // Trace: {NOOP, BUILT_WITH} plus REGISTERED, less NOOP, leaves BUILT_WITH and REGISTERED.
        // The executor mock is never called because listing submits nothing, and the set has no
        // order, hence InAnyOrder.
        assertThat(new NoisyNeighbourService(register, mock(ExecutorService.class)).getAllOperations())
                .extracting(NoisyNeighbourOperationDescription::getKey)
                .containsExactlyInAnyOrder("BUILT_WITH", "REGISTERED");
    }
}
