package com.brirenex.ji.ja.i18n;

import com.brirenex.ji.ja.JasperAnalysisException;
import com.brirenex.ji.license.LicenseBean;

import mondrian.olap.MondrianException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.eigenbase.resgen.ResourceDefinition;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * An aspect providing capability to do error message internationalization.
 *
 * Calls to ResourceDefinition.ex(..) are intercepted and, instead of the
 * mondrian exception, a JasperAnalysisException is returned.  The
 * JasperAnalysisException is initialized with a message retrieved from a
 * spring property file, looked up by an entry of the format MON_mykey (note
 * the MON_ prefix for mondrian properties).
 */
@Aspect
public class I18NAspect {

     private static Log log = LogFactory.getLog(I18NAspect.class);

     private static MessageSource messages = null;

     private static MessageSourceAccessor messageSourceAccessor = null;

     public MessageSource getMessages() {
          return messages;
     }

     public void setMessages(MessageSource messages) {
          // These fields are static, so every instance, including the one aspectOf returns, shares
          // the last MessageSource set here. The advice cannot build messages until this setter
          // has been called.
          this.messages = messages;
          messageSourceAccessor = new MessageSourceAccessor(messages);
     }

     public String getLocaleString() {
          return LocaleContextHolder.getLocale().toString();
     }

     /**
      * Builds a definition from the resource text for the current request locale. The args are
      * passed through unchanged.
      */
     public ResourceDefinition getResourceDefinition(String key, String[] args) {
          MondrianResourceParser.MondrianExceptionResource mer =
                  MondrianResourceParser.instance()
                          .getResource(getLocaleString(), key);
          return new ResourceDefinition(key,
                  mer.getText(), args);
     }

     /**
      * The advice never proceeds, so the original MondrianException is not built. The caller gets
      * the returned JasperAnalysisException in its place. The message key is the resource key with
      * "MON_" in front, so a key of Foo is looked up as MON_Foo.
      */
     @Around(value = "(target(d) && execution(public mondrian.olap.MondrianException ex(..)))", argNames = "thisJoinPoint,d")
     public MondrianException aroundMondrianException(
             ProceedingJoinPoint thisJoinPoint,
             ResourceDefinition d) {
          // We convert the mondrian exception into a JasperAnalysisException
          // by looking up its localized message in a spring properties file
          // keyed on the error code, which has the format MON_<resource key>.
          String key = new StringBuilder().append("MON_").append(d.getKey()).toString();

          log.debug(new StringBuilder().append("key = ").append(key).toString());
          if (!(messageSourceAccessor instanceof MessageSourceAccessor)) {
               log.warn("MessageSourceAccessor is null -- check Spring configuration");
          }

          if (log.isDebugEnabled()) {
               log.debug(new StringBuilder().append("key = ").append(d.getKey()).toString());
               for (int ii = 0; ii < thisJoinPoint.getArgs().length; ii++) {
                    log.debug(new StringBuilder().append("ARG ").append(ii)
                            .append(" ").append(thisJoinPoint.getArgs()[ii])
                            .append(" ")
                            .append(thisJoinPoint.getArgs()[ii] == null ? null : thisJoinPoint.getArgs()[ii].getClass())
                            .toString());

               }

               // The debug output looks the key up twice, once with the request locale and once
               // with the accessor's default locale. The message actually thrown uses
               // LicenseBean.getLocale(), so the logged text can differ from it.
               log.debug(new StringBuilder().append("MESSAGE RESOURCE: ")
                       .append(messageSourceAccessor.getMessage(key,
                               thisJoinPoint.getArgs(),
                               LocaleContextHolder.getLocale())).toString());

               log.debug(new StringBuilder().append("MESSAGE SOURCE ACCESSOR RESOURCE: ")
                       .append(messageSourceAccessor.getMessage(key,
                               thisJoinPoint.getArgs())).toString());
          }
          // Dump any exception args
          for (int ii = 0; ii < thisJoinPoint.getArgs().length; ii++) {
               // Any Throwable argument is logged in full here, but only a trailing
               // JasperAnalysisException is chained below.
               if (thisJoinPoint.getArgs()[ii] instanceof Throwable) {
                    log.error("Exception in args", (Throwable) thisJoinPoint.getArgs()[ii]);
               }
          }

          // We get the last exception as arg -- if JasperAnalysisException,
          // then we need to add it to exception chain
          if ((thisJoinPoint.getArgs().length > 0) && (thisJoinPoint.getArgs()[thisJoinPoint.getArgs().length - 1] instanceof JasperAnalysisException)) {
               // The length check keeps an empty argument list from indexing at -1. All arguments,
               // including the chained cause, are still passed as message arguments.
               return new JasperAnalysisException(messageSourceAccessor.getMessage(key,
                       thisJoinPoint.getArgs(), LicenseBean.getLocale()),
                       (JasperAnalysisException) thisJoinPoint.getArgs()[thisJoinPoint.getArgs().length - 1]);
          } else {
               return new JasperAnalysisException(messageSourceAccessor.getMessage(key,
                       thisJoinPoint.getArgs(), LicenseBean.getLocale()));
          }
     }

     /**
      * Runs the intercepted ex(..) with d as the target.
      */
     static MondrianException proceedMondrianException(ResourceDefinition d,
             ProceedingJoinPoint joinPoint) throws Throwable {
          // d is the join point's own target, so proceeding unchanged runs ex(..) on d.
          return (MondrianException) joinPoint.proceed();
     }

     private static Throwable ajc$initFailureCause;

     public static I18NAspect ajc$perSingletonInstance;

     private static void ajc$postClinit() {
          I18NAspect.ajc$perSingletonInstance = new I18NAspect();
     }

     static {
          // A failure while creating the singleton is stored rather than thrown, so loading the
          // class still succeeds. aspectOf reports the stored cause later.
          try {
               ajc$postClinit();
          } catch (Throwable initFailureCause) {
               ajc$initFailureCause = initFailureCause;
          }

     }

     /**
      * Returns the single shared instance. If its creation failed, this throws
      * NoAspectBoundException carrying the stored cause.
      */
     public static I18NAspect aspectOf() {
          if (ajc$perSingletonInstance == null) {
               throw new NoAspectBoundException("com_brirenex_ji_ja_i18n_I18NAspect",
                       ajc$initFailureCause);
          }
          return ajc$perSingletonInstance;
     }

     public static boolean hasAspect() {
          if (ajc$perSingletonInstance != null) {
               return true;
          }
          return false;
     }
}
