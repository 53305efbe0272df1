package com.brirenex.ji.war;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;

import org.apache.tomcat.InstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.binding.collection.SharedMapDecorator;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.webflow.context.ExternalContextHolder;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.core.collection.LocalSharedAttributeMap;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.SharedAttributeMap;
import org.springframework.webflow.execution.repository.FlowExecutionRepository;
import org.springframework.webflow.executor.FlowExecutorImpl;
import org.springframework.webflow.test.MockExternalContext;

/**
 * The flows of the started program, run through the dispatcher's flow executor (as flow.html does behind the licence
 * filter) in one user session: a flow is launched, then resumed with the page's events, each followed by the request for
 * the page the redirect asks for. Rendered views are forwarded to nowhere; their request attributes are kept in rendered.
 */
public class ProgramFlows {

    public static WebApplicationContext root;
    public static WebApplicationContext dispatcher;

    private final FlowExecutorImpl executor = dispatcher.getBean("flowExecutor", FlowExecutorImpl.class);
    private final SharedAttributeMap<Object> session = new LocalSharedAttributeMap<Object>(
            new SharedMapDecorator<String, Object>(new HashMap<String, Object>()));
    private String key;
    public final Map<String, Object> rendered = new HashMap<String, Object>();
    /** What the flow wrote to the response itself (a download). */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public static void start() throws Exception {
        ServerStartTest.start();
        WebAppContext app = (WebAppContext) ServerStartTest.server.getHandler();
        root = WebApplicationContextUtils.getRequiredWebApplicationContext(app.getServletContext());
        dispatcher = (WebApplicationContext) app.getServletContext().getAttribute(
                "org.springframework.web.servlet.FrameworkServlet.CONTEXT.dispatcher");
    }

    /** Signs a user of the start's user store in on this thread, as the designer's requests and reports come from one. */
    public static void signIn(String username) {
        UserImpl user = new UserImpl();
        user.setUsername(username);
        root.getBean("mtUserAuthorityService", InMemoryUserAuthorityService.class).putUser(null, user);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
    }

    public static void stop() throws Exception {
        ServerStartTest.stop();
    }

    /**
     * Renders a controller's answer as the started program does: the dispatcher's view resolvers name the page, and
     * the web application's JSP servlet renders the page the view forwards to (and the pages it includes), with the
     * request's attributes and session; a view that forwards to no page gives what it wrote itself (the designer's JSON).
     */
    public static String render(ModelAndView answer, HttpServletRequest request) throws Exception {
        View view = answer.getView();
        List<ViewResolver> resolvers = new ArrayList<ViewResolver>(dispatcher.getBeansOfType(ViewResolver.class).values());
        AnnotationAwareOrderComparator.sort(resolvers);
        for (int i = 0; view == null && i < resolvers.size(); i++) {
            view = resolvers.get(i).resolveViewName(answer.getViewName(), Locale.US);
        }
        String[] page = new String[1];
        HttpServletRequest forwarded = new HttpServletRequestWrapper(request) {
            public RequestDispatcher getRequestDispatcher(String path) {
                // the view's forward, then the pages the page includes, rendered by the JSP servlet in its place
                boolean include = page[0] != null;
                page[0] = include ? page[0] : path;
                return (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {RequestDispatcher.class}, (dispatcher, forward, args) -> {
                            if (include && "include".equals(forward.getName())) {
                                setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, path);
                                ((WebAppContext) ServerStartTest.server.getHandler()).getServletHandler().getServlet("jsp")
                                        .getServlet().service((ServletRequest) args[0], (ServletResponse) args[1]);
                                removeAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
                            }
                            return null;
                        });
            }
            public String getServletPath() { return page[0]; }
            public String getRequestURI() { return page[0] == null ? "/" : page[0]; }
            public String getPathInfo() { return null; }
            public String getMethod() { return "GET"; }
            public DispatcherType getDispatcherType() { return DispatcherType.FORWARD; }
        };
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        ServletFixtures.Response streamed = new ServletFixtures.Response();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ProgramFlows.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer
                        : "getOutputStream".equals(method.getName()) ? streamed.out
                        : "getCharacterEncoding".equals(method.getName()) ? "UTF-8" : defaultValue(method.getReturnType()));
        view.render(answer.getModel(), forwarded, response);
        if (page[0] == null) {
            // a view that writes its answer itself, forwarding to no page (the designer's JSON answers)
            return streamed.body.toString("UTF-8");
        }
        WebAppContext app = (WebAppContext) ServerStartTest.server.getHandler();
        if (app.getServletContext().getAttribute(InstanceManager.class.getName()) == null) {
            // what the start's annotation scan runs: the JSP engine's initializer
            new JettyJasperInitializer().onStartup(null, app.getServletContext());
        }
        app.getServletHandler().getServlet("jsp").getServlet().service(forwarded, response);
        writer.flush();
        return text.toString();
    }

    /** Renders the page of the flow's last view (its path) as the start does, with the attributes the view was given. */
    public String render(String page) throws Exception {
        return render(new ModelAndView(new InternalResourceView(page), rendered), new ServletFixtures.Request().request);
    }

    /** Launches the flow with its input and the request parameters (name, value, name, value...). */
    public void launch(String flowId, Map<String, Object> input, String... parameters) {
        MockExternalContext request = request();
        for (int i = 0; i < parameters.length; i += 2) {
            request.putRequestParameter(parameters[i], parameters[i + 1]);
        }
        key = executor.launchExecution(flowId, new LocalAttributeMap<Object>(input), request).getPausedKey();
        followRedirect(request);
    }

    /** Sends the event with its request parameters (name, value, name, value...). */
    public void resume(String eventId, String... parameters) {
        MockExternalContext request = request();
        rendered.clear();
        request.putRequestParameter("_eventId", eventId);
        for (int i = 0; i < parameters.length; i += 2) {
            request.putRequestParameter(parameters[i], parameters[i + 1]);
        }
        key = executor.resumeExecution(key, request).getPausedKey();
        followRedirect(request);
    }

    /** Asks for the page again after a redirect, as the browser does: the view renders. */
    private void followRedirect(MockExternalContext request) {
        if (key != null && request.getFlowExecutionRedirectRequested()) {
            key = executor.resumeExecution(key, request()).getPausedKey();
        }
    }

    public MutableAttributeMap<Object> flowScope() {
        ExternalContextHolder.setExternalContext(request());
        try {
            FlowExecutionRepository repository = executor.getExecutionRepository();
            return repository.getFlowExecution(repository.parseFlowExecutionKey(key)).getActiveSession().getScope();
        } finally {
            ExternalContextHolder.setExternalContext(null);
        }
    }

    public SharedAttributeMap<Object> session() {
        return session;
    }

    private MockExternalContext request() {
        MockExternalContext request = new MockExternalContext();
        request.setSessionMap(session);
        request.setNativeRequest(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "setAttribute": return rendered.put((String) args[0], args[1]);
                    case "getAttribute": return rendered.get(args[0]);
                    case "removeAttribute": return rendered.remove(args[0]);
                    case "getRequestDispatcher": return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {RequestDispatcher.class}, (dispatcher, forward, request2) -> null);
                    case "getSession": return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
                            (httpSession, call, values) -> {
                                switch (call.getName()) {
                                case "setAttribute": return session.put((String) values[0], values[1]);
                                case "getAttribute": return session.get((String) values[0]);
                                case "removeAttribute": return session.remove((String) values[0]);
                                default: return defaultValue(call.getReturnType());
                                }
                            });
                    default: return defaultValue(method.getReturnType());
                    }
                }));
        request.setNativeResponse(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? new ServletOutputStream() {
                    public void write(int b) {
                        written.write(b);
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setWriteListener(WriteListener listener) {
                    }
                } : defaultValue(method.getReturnType())));
        return request;
    }

    private static Object defaultValue(Class<?> type) {
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }
}
