// Stand-in for the host's transactional executor: an in-memory H2 database in place of the host's.
package standin;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Runs each callback on a connection of its own, committed and closed after it; {@code H2TransactionalExecutor::new}
 * serves as the host's TransactionalExecutorFactory.
 */
public class H2TransactionalExecutor implements TransactionalExecutor {
    @Override
    public TransactionalExecutor newTransaction() {
        return this;
    }

    @Override
    public <A> A execute(ConnectionCallback<A> callback) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1")) {
            connection.setAutoCommit(false);
            A result = callback.execute(connection);
            connection.commit();
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
