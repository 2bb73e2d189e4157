// Stand-in for the host application: offers its services to the plug-in and serves the plug-in's REST resources.
package standin;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The one user is admin, password admin, a system administrator; each request's HTTP Basic credentials tell whether
 * it is the caller.
 */
public class Host implements UserManager, ContainerRequestFilter {
    private static final String ADMIN = "admin";
    private final ThreadLocal<String> remoteUsername = new ThreadLocal<>();

    public static void main(String[] args) {
        Host host = new Host();
        GenericApplicationContext services = new GenericApplicationContext();
        services.registerBean(I18nResolver.class, () -> key -> ResourceBundle.getBundle("noisyneighbour").getString(key));
        services.registerBean(UserManager.class, () -> host);
        services.registerBean(TransactionalExecutorFactory.class, () -> H2TransactionalExecutor::new);
        services.refresh();
        ApplicationContext plugin = new ClassPathXmlApplicationContext(new String[] {"classpath*:META-INF/spring/*.xml"}, services);
        ResourceConfig config = new ResourceConfig(JacksonFeature.class).registerInstances(host)
                .registerInstances(plugin.getBeansWithAnnotation(Path.class).values().toArray());
        int port = Integer.getInteger("port", 5990);
        JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/refapp/rest/noisyneighbour/latest/"), config);
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String credentials = Base64.getEncoder().encodeToString((ADMIN + ":" + ADMIN).getBytes(StandardCharsets.UTF_8));
        // Only the one fixed Basic credential pair is accepted, with no user store or session. Any
        // other header, or none, leaves no remote user, unlike the host application, which
        // authenticates its own users.
        remoteUsername.set(("Basic " + credentials).equals(request.getHeaderString("Authorization")) ? ADMIN : null);
    }

    @Override
    public String getRemoteUsername() {
        return remoteUsername.get();
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return ADMIN.equals(username);
    }
}
