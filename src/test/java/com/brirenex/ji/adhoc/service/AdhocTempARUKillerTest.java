/*
 * A temporary ad hoc view is saved in the engine's temp folder and confirmed to be there. A
 * session is then made by the running web program's Jetty session handler and given the view's
 * name under tempAdhocDataViewName. When that session is invalidated, the test expects the view's
 * URI to be gone from the repository right after the call returns.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * The end of a user session in the started program: the temporary ad hoc view the session saved leaves the repository.
 */
public class AdhocTempARUKillerTest {

    @Test
    public void theSessionsTempViewIsDeletedWhenTheSessionEnds() throws Exception {
        // The context is a web context, which gives access to the servlet context and through it
        // to Jetty.
        WebApplicationContext context = (WebApplicationContext) AdhocContext.get();
        AdhocEngineServiceImpl engine = context.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        AdhocDataView view = AdhocDataViewServiceTest.newView(context, "tempView");
        // The view has to be in the temp folder, which is also where its URI is built below.
        view.setParentFolder(engine.getTempFolderName());
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        engine.saveDataView(new ExecutionContextImpl(), view);
        String uri = engine.getTempFolderName() + "/tempView";
        assertTrue(engine.getRepositoryService().resourceExists(new ExecutionContextImpl(), uri));

        // The Jetty context handler that serves the servlet context holds the session handler.
        SessionHandler sessions = ContextHandler.getContextHandler(context.getServletContext())
                .getChildHandlerByClass(SessionHandler.class);
        // The request exists only to create the session.
        HttpSession session = sessions.newHttpSession(new Request(null, null));
        // The attribute holds the view's name, not its URI.
        session.setAttribute("tempAdhocDataViewName", "tempView");
        // Invalidating the session ends it, and the view's removal is checked right after this
        // call.
        session.invalidate();

        assertFalse(engine.getRepositoryService().resourceExists(new ExecutionContextImpl(), uri));
    }
}
