/*
 * An AspectJ aspect that holds a GlobalProfilingState injected through a setter and names three
 * pointcuts: public method executions in mondrian packages, executions of java.lang.Object
 * methods, and join points outside org.apache.commons. A single instance is built in the static
 * initializer, and aspectOf() returns it or throws.
 */
package com.brirenex.ji.ja.profiling;

import com.brirenex.ji.util.profiling.api.GlobalProfilingState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.InitializingBean;

@Aspect()
public class ProfilingAspect implements InitializingBean {

	private static final Log log = LogFactory.getLog(ProfilingAspect.class);
	
	/**
	 * Stays null until setGlobalProfilingState is called.
	 */
	GlobalProfilingState globalProfilingState;

	private boolean globalProfilingStateSetup = false;
	  

	public void setGlobalProfilingState(GlobalProfilingState globalProfilingState)
	{
		this.globalProfilingState = globalProfilingState;
	}


	public GlobalProfilingState getGlobalProfilingState()
	{
		return globalProfilingState;
	}


		/**
		 * Matches any public method execution in types under mondrian, whatever the return type or
		 * arguments.
		 */
		@Pointcut(value = "(within(mondrian..*) && execution(public * *(..)))", argNames="")
		void mondrianMethodExecution(){}		   
	
		@Pointcut(value = "execution(* java.lang.Object.*(..))", argNames="")
		void javaLangObjectMethodExecution(){}		   
	
		/**
		 * Matches any join point whose code lies outside types under org.apache.commons.
		 */
		@Pointcut(value =	"!within(org.apache.commons..*)", argNames="")
			void notWithinCommons(){}

	public static ProfilingAspect aspectOf() {
		// Null means construction failed in the static initializer, so the exception carries the
		// throwable saved in initFailureCause.
		if (ajc$perSingletonInstance == null) {
			throw new org.aspectj.lang.NoAspectBoundException(
					"com_brirenex_ji_ja_profiling_ProfilingAspect",
					initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	public void afterPropertiesSet() throws Exception {
				
	}	
	
	private static Throwable initFailureCause;

	public static ProfilingAspect ajc$perSingletonInstance;

	


    // Creates the singleton instance; a failure is kept and reported by aspectOf()
    static {
		try
		{
		   com.brirenex.ji.ja.profiling.ProfilingAspect.postClinit();
		}
		catch (java.lang.Throwable t)
		 { initFailureCause = t; }

    }

	private static void postClinit()
	{
		ajc$perSingletonInstance = new com.brirenex.ji.ja.profiling.ProfilingAspect();
	}
}
