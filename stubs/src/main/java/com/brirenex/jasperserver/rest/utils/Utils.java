/*
 * Stand-in for com.brirenex.jasperserver.rest.utils.Utils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.rest.utils;

import com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class Utils {

    public UserDetails getCurrentlyLoggedUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : (UserDetails) authentication.getPrincipal();
    }

    public String extractResourceName(String pathInfo) {
        if (pathInfo == null) {
            return null;
        }
        String path = pathInfo;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void setStatusAndBody(int status, HttpServletResponse response, String body) {
        response.setStatus(status);
        try {
            response.getWriter().write(body == null ? "" : body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Marshaller getMarshaller(Class... classes) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(classes).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        return marshaller;
    }

    public Object unmarshal(Class clazz, InputStream input) throws JAXBException {
        return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(input);
    }

    /**
     * The search for the users of that name.
     */
    public WSUserSearchCriteria getWSUserSearchCriteria(String searchCriteria) {
        WSUserSearchCriteria criteria = new WSUserSearchCriteria();
        criteria.setName(searchCriteria);
        return criteria;
    }
}
