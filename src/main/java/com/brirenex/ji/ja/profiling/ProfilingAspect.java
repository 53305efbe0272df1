/*
 * Wraps three Mondrian operations in profiling regions: loading properties, running an MDX query
 * on a RolapConnection, and running SQL through RolapUtil.executeQuery. Each advice checks the
 * injected GlobalProfilingState on every call. When profiling is off it simply proceeds. When it
 * is on, it enters a region of the matching ProfilingType with a text label, proceeds through a
 * static helper, and exits the region in a finally block. Any throwable is rethrown unchecked, and
 * one shared instance is built during class initialisation.
 */
package com.brirenex.ji.ja.profiling;

import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.profiling.api.ProfilingType;

import mondrian.olap.Result;
import mondrian.rolap.SqlStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.InitializingBean;

@Aspect
public class ProfilingAspect implements InitializingBean {

     private static Log log = LogFactory.getLog(ProfilingAspect.class);

     @SuppressWarnings("unused")
     private boolean globalProfilingStateSetup = false;

     /**
      * Read by every advice on each call. If the setter has not run, each advice throws
      * NullPointerException before proceeding, so the intercepted Mondrian method does not
      * execute.
      */
     GlobalProfilingState globalProfilingState;

     public void setGlobalProfilingState(GlobalProfilingState globalProfilingState) {
          this.globalProfilingState = globalProfilingState;
     }

     public GlobalProfilingState getGlobalProfilingState() {
          return globalProfilingState;
     }

     public ProfilingAspect() {
     }

     public void afterPropertiesSet()
             throws Exception {
     }

     @Pointcut(value = "(within(mondrian..*) && execution(public * *(..)))", argNames = "")
     void mondrianMethodExecution() {
     }

     @Pointcut(value = "execution(* java.lang.Object.*(..))", argNames = "")
     void javaLangObjectMethodExecution() {
     }

     @Pointcut(value = "!within(org.apache.commons..*)", argNames = "")
     void notWithinCommons() {
     }

     @Around("execution(public void mondrian.olap.MondrianProperties.populate())")
     public void aroundPopulate(ProceedingJoinPoint joinPoint) {
          try {
               // The enabled flag is read on each call rather than stored here.
               if (!getGlobalProfilingState().isProfilingEnabled()) {
                    proceedPopulate(joinPoint);
                    return;
               }
               ProfilingService profilingService = getGlobalProfilingState().getProfilingService();
               profilingService.enterProfilingRegion(ProfilingType.CODE, "load mondrian properties");
               try {
                    proceedPopulate(joinPoint);
               } finally {
                    // Exiting in finally keeps enter and exit paired even when populate throws, so
                    // a failed load does not leave a region open.
                    profilingService.exitProfilingRegion(null);
               }
          } catch (Throwable t) {
               // Covers both the disabled and enabled paths, so checked throwables from proceed
               // reach the caller unchanged rather than wrapped.
               throw sneakyThrow(t);
          }
     }

     static void proceedPopulate(ProceedingJoinPoint joinPoint)
             throws Throwable {
          joinPoint.proceed();
     }

     @Around("execution(public mondrian.olap.Result execute(mondrian.olap.Query)) && target(mondrian.rolap.RolapConnection)")
     public Result aroundExecute(ProceedingJoinPoint thisJoinPoint) {
          try {
               if (!getGlobalProfilingState().isProfilingEnabled()) {
                    return proceedExecute(thisJoinPoint);
               }
               ProfilingService profilingService = getGlobalProfilingState().getProfilingService();
               // The Query argument is turned into the region label with String.valueOf, so a null
               // query gives the label "null" instead of failing here.
               String str = String.valueOf(thisJoinPoint.getArgs()[0]);
               profilingService.enterProfilingRegion(ProfilingType.MDX, str);
               Result result = null;
               try {
                    return result = proceedExecute(thisJoinPoint);
               } finally {
                    profilingService.exitProfilingRegion(null);
                    // Runs after the region is closed, so the query text is logged at debug level
                    // whether execution succeeded or threw.
                    log.debug(new StringBuilder().append(str).toString());
               }
          } catch (Throwable t) {
               throw sneakyThrow(t);
          }
     }

     /**
      * Proceeds with the join point's original arguments and casts the result to the advised
      * method's return type.
      */
     static Result proceedExecute(ProceedingJoinPoint joinPoint)
             throws Throwable {
          return (Result) joinPoint.proceed();
     }

     @Around("execution(public mondrian.rolap.SqlStatement mondrian.rolap.RolapUtil.executeQuery(..))")
     public SqlStatement aroundExecuteQuery(ProceedingJoinPoint thisJoinPoint) {
          try {
               if (!getGlobalProfilingState().isProfilingEnabled()) {
                    return proceedExecuteQuery(thisJoinPoint);
               }

               // Only calls with exactly nine arguments are profiled, because the label is read
               // from argument index 1 of that form. A call with any other count proceeds with no
               // region.
               if (thisJoinPoint.getArgs().length != 9) {
                    return proceedExecuteQuery(thisJoinPoint);
               }
               ProfilingService profilingService = getGlobalProfilingState().getProfilingService();
               // For example, with nine arguments the SQL region is labelled with String.valueOf
               // of the second argument.
               String str = String.valueOf(thisJoinPoint.getArgs()[1]);
               profilingService.enterProfilingRegion(ProfilingType.SQL, str);
               SqlStatement result = null;
               try {
                    return result = proceedExecuteQuery(thisJoinPoint);
               } finally {
                    profilingService.exitProfilingRegion(null);
                    log.debug(new StringBuilder().append(str).toString());
               }
          } catch (Throwable t) {
               throw sneakyThrow(t);
          }
     }

     static SqlStatement proceedExecuteQuery(ProceedingJoinPoint joinPoint)
             throws Throwable {
          return (SqlStatement) joinPoint.proceed();
     }

     private static Throwable ajc$initFailureCause;

     public static ProfilingAspect ajc$perSingletonInstance;

     private static void ajc$postClinit() {
          ProfilingAspect.ajc$perSingletonInstance = new ProfilingAspect();
     }

     static {
          try {
               ajc$postClinit();
          } catch (Throwable initFailureCause) {
               ajc$initFailureCause = initFailureCause;
          }

     }

     /**
      * Throws NoAspectBoundException carrying the stored initialisation failure when no instance
      * was created. Otherwise it returns the same instance on every call.
      */
     public static ProfilingAspect aspectOf() {
          if (ajc$perSingletonInstance == null) {
               throw new NoAspectBoundException("com_brirenex_ji_ja_profiling_ProfilingAspect",
                       ajc$initFailureCause);
          }
          return ajc$perSingletonInstance;
     }

     /**
      * True exactly when static initialisation produced an instance.
      */
     public static boolean hasAspect() {
          if (ajc$perSingletonInstance != null) {
               return true;
          }
          return false;
     }

     // Rethrows any throwable unchecked, so advice methods need not declare it
     @SuppressWarnings("unchecked")
     private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
          throw (T) thrown;
     }
}
