package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.tools.shell.JavaPolicySecurity;

/**
 * report generator used to transform AdhocState objects into JRXML
 * text files by executing a JavaScript function
 */
public class AdhocState2JrxmlReportGenerator extends ThemeAwareReportGenerator 
{	
    private String jrxmlScriptURI;
    
	/**
	 * Generate a JRXML document from the specified state and its compiled base query
	 * @param state report state
	 * @param baseQuery compiled base query of the state
	 * @param jrmxmlProperties JRXML document properties
	 * @return JRXML document XML text
	 * @throws Exception
	 */
	public String generateJRXML(AdhocUnifiedState state, CompiledQuery baseQuery, Map jrmxmlProperties) throws Exception
	{
		// The theme and the script are loaded before Context.enter, so a failed load never leaves
		// a context entered.
		String theme = loadTheme(state);
		String jsText = loadWebappFile(getJrxmlScriptURI());
		
		Context cx = Context.enter();		
		setScriptSecurityController(cx);
		// Every Context.enter must be matched by Context.exit on the same thread; the finally
		// block does this even when evaluation or the call throws.
		try
		{
			// initialize standard objects
			Scriptable scope = cx.initStandardObjects();
			
			// evaluate the JS text with function definitions 
			// and check if the expected function can be found in the scope
			 try {
				// Script errors report lines counted from 1 under the source name "<cmd>". Only
				// EcmaError is rewrapped; other script exceptions propagate as thrown.
				cx.evaluateString(scope, jsText, "<cmd>", 1, 
                        getScriptProtectionDomain());
			} catch (EcmaError e) {
				throw new Exception("state2jrxml.js evaluation [" + e.lineNumber() + "] " + e.getErrorMessage());
			}
			
			// get the function
			Object fObj = scope.get("state2jrxml", scope);
			// The script must define a global function named state2jrxml; otherwise the message
			// includes the whole script text.
			if (!(fObj instanceof Function)) 
			{
				throw new IllegalArgumentException("state2jrxml" + 
							" is undefined or not a function in JS file:\n" + jsText);
			}
			
			// invoke the required function and pass it the following objects:
			// state, theme and base query
			Object[] functionArgs = {state, theme, baseQuery};
			// The script function receives its arguments in the order state, theme, base query.
			Function f = (Function) fObj;	
			Object result;
			try{
				result = f.call(cx, scope, scope, functionArgs);
				// Context.toString applies JavaScript string conversion, so a non-string result is
				// still returned as text.
				return Context.toString(result);
			}catch (EcmaError e) {
				throw new Exception("state2jrxml.js runtime [" + e.lineNumber() + "] " + e.getErrorMessage());
			}	
		}
		finally
		{
			Context.exit();
		}
	}
	
	/*
	 * @see com.brirenex.ji.adhoc.service.ThemeAwareReportGenerator#getThemePath(java.lang.String)
	 */
	public String getThemePath(String theme) throws IOException {
		// For example, themes URI "/themes" and theme "blue" give "/themes/blue.jrxml".
		return getThemesURI() + "/" + theme + ".jrxml";
	}
	
    /**
     * Installs a security controller granting the JavaScript
     * the permissions it needs to execute its code.
     *
     */
    protected void setScriptSecurityController(Context cx)
    {
        // under an unsecured environment this is not required
        if (System.getSecurityManager() == null) return;

        JavaPolicySecurity security = new JavaPolicySecurity();
        ProtectionDomain scriptDomain = 
            ((ProtectionDomain) 
                security.getDynamicSecurityDomain(getScriptProtectionDomain()));
        
        scriptDomain.getPermissions().elements();
        
        cx.setSecurityController(security);
    }

    /** 
     * Retrieves the protection domain handle which is required to
     * allow JavaScript file execution under a secured environment
     * 
     * @return the protection domain of the derived (concrete) 
     * generator class
     */
    protected ProtectionDomain getScriptProtectionDomain()
    {
        // under an unsecured environment this is not required
        if (System.getSecurityManager() == null) return null;

        // getClass gives the runtime class, so a subclass supplies its own protection domain.
        return this.getClass().getProtectionDomain();
    }

    /** *
     * @return Returns the jrxmlScriptURI.
     */
    public String getJrxmlScriptURI() {
        return jrxmlScriptURI;
    }
    /**
     * @param jrxmlScriptURI The jrxmlScriptURI to set.
     */
    public void setJrxmlScriptURI(String jrxmlScriptURI) {
        this.jrxmlScriptURI = jrxmlScriptURI;
    }
}
