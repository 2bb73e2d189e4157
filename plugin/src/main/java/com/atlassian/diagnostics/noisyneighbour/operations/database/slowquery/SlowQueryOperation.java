/*
 * Creates an H2 alias named SLEEP for Thread.sleep(long) once Spring has set this bean's
 * properties, running the statement in a read-only transaction from the injected factory. An
 * SQLException from the statement is logged and swallowed, so startup goes on without the alias.
 * Descriptions are looked up under a key built from the subclass's getKey().
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class SlowQueryOperation implements NoisyNeighbourOperation, InitializingBean {
    private static final String H2_CREATE_SLEEP_FUNCTION
            = "CREATE ALIAS IF NOT EXISTS SLEEP FOR \"java.lang.Thread.sleep(long)\"";
    private static final Logger logger = LoggerFactory.getLogger(SlowQueryOperation.class);
    /**
     * Package-private, so only code in this package can reach it directly.
     */
    final TransactionalExecutorFactory executorFactory;
    private final I18nResolver i18nResolver;

    protected SlowQueryOperation(TransactionalExecutorFactory executorFactory, I18nResolver i18nResolver) {
        this.executorFactory = executorFactory;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        // For a key "x", this looks up "noisyneighbour.operation.description.x".
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection, so executorFactory is already set here.
        createH2SleepFunction();
    }

    private void createH2SleepFunction() {
        executorFactory.createReadOnly().newTransaction().execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                logger.debug("Creating sleep function for H2 DB");
                // IF NOT EXISTS keeps a repeat run from failing when the alias already exists.
                statement.execute(H2_CREATE_SLEEP_FUNCTION);
            } catch (SQLException e) {
                // ignore
                logger.error("Caught exception creating sleep function - ignoring: [{}]", e.getMessage());
            }
            // The transaction callback must return a value, and nothing is needed here.
            return null;
        });
    }
}
