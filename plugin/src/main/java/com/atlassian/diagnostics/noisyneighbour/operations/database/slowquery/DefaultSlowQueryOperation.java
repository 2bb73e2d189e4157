/*
 * Occupies a connection with a long query on the database side, using the executor factory held by
 * its base class.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * Runs a query that sleeps in the database for 16 minutes, or until its thread is interrupted.
 */
public class DefaultSlowQueryOperation extends SlowQueryOperation {
    public DefaultSlowQueryOperation(TransactionalExecutorFactory executorFactory, I18nResolver i18nResolver) {
        super(executorFactory, i18nResolver);
    }

    @Override
    public String getKey() {
        return "SLOW_QUERY";
    }

    @Override
    public void execute() {
        executorFactory.createReadOnly().newTransaction().execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT SLEEP(?)")) {
                // The bound value is TimeUnit.MINUTES.toMillis(16), that is 960000.
                statement.setLong(1, TimeUnit.MINUTES.toMillis(16));
                return statement.execute();
            } catch (SQLException e) {
                // Wrapping lets the failure leave the callback unchecked. When the service runs
                // this, the exception ends the task and is kept in its Future.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The body is empty, so stopping depends on cancel(true) interrupting the thread that waits on
     * the statement.
     */
    @Override
    public void terminate() {
    }
}
