package com.brirenex.ji.license;

import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.event.EventListeners;
import org.hibernate.event.PersistEventListener;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Backend for resource messages
 */
public class LicenseBean {
    private static Log log = LogFactory.getLog(LicenseBean.class);

    private MessageSource messageSource = null;
    private MessageSourceAccessor messageSourceAccessor = null;

    private static LicenseBean instance = null;
    private static ThreadLocal defaultLocale = new ThreadLocal();

    private ServletContext servletContext;
    private String licenseServerActivationPort;

    /**
     * LicenseBean Constructor
     */
    public LicenseBean() {
        instance = this;
    }

    /**
     * Gets the instance of LicenseBean
     *
     * @return the instance of LicenseBean
     */
    public static LicenseBean getInstance() {
        if (instance == null) {
            instance = new LicenseBean();
            instance.setMessageSource(new ReloadableResourceBundleMessageSource());
        }

        return instance;
    }

    /**
     * Returns a localette string based upon the key and Locale.  If the key is not located , then a
     * default message is constructed
     *
     * @param key             the resource key
     * @param args            an array of arguments, may be null
     * @param prependPrefix   a boolean, prepend the message prefix (group/various identifiers)
     * @return the localize string
     * @throws NullPointerException if key passed is null
     */
    public String getResourceString(String key, Object[] args, boolean prependPrefix) {
        if (key == null) {
            String msg = "key is null";
            throw new NullPointerException(msg);
        }

        Locale locale = getLocale();
        String returnString = null;

        try {
            if (args != null) {
                Object[] nonNullArgs = args;

                // null arguments are replaced by the string "null" in a copy of the array
                for (int i = 0;i < args.length;i++) {
                    if (args[i] == null) {
                        if (nonNullArgs == args) {
                            nonNullArgs = (Object[]) args.clone();
                        }

                        nonNullArgs[i] = "null";
                    }
                }

                returnString = messageSourceAccessor.getMessage(key, nonNullArgs, locale);
            } else {
                returnString = messageSourceAccessor.getMessage(key, locale);
            }

            if (prependPrefix) {
                returnString = prefix(key) + returnString;
            }
        }
        catch (NoSuchMessageException ex) {
            returnString = "Cannot find message associated with key \'" + key
                    + "\': " + ex.getMessage();
            log.info(returnString);
        }

        return returnString;
    }

    /**
     * Returns a localette string based upon the key and Locale.  If the key is not located , then a
     * default message is constructed
     *
     * @param key   the resource key
     * @param args  an array of arguments, may be null
     * @return the localize string
     */
    public String getResourceString(String key, Object[] args) {
        return getResourceString(key, args, false);
    }

    /**
     * Returns a localette string based upon the key and Locale.  If the key is not located , then a
     * default message is constructed
     *
     * @param key  the resource key
     * @param prependPrefix   a boolean, prepend the message prefix (group/various identifiers)
     * @return the localize string
     */
    public String getResourceString(String key, boolean prependPrefix) {
        return getResourceString(key, null, prependPrefix);
    }

    /**
     * Returns a localette string based upon the key and Locale.  If the key is not located , then a
     * default message is constructed
     *
     * @param key  the resource key
     * @return the localize string
     */
    public String getResourceString(String key) {
        return getResourceString(key, null, false);
    }

    /**
     * Private helper function to return the prefix string for a messages properties entry
     *
     * @param key  the message key
     * @return the first seven characters of the key followed by ": "
     */
    private String prefix(String key) {
        return key.substring(0, 7) + ": ";
    }

    /**
     * Sets the default Locale.
     *
     * @param locale  the locale to use as the default
     */
    public static void setDefaultLocale(Locale locale) {
        defaultLocale.set(locale);
    }

    /**
     * Gets the language locale.  If the default locale has been set , then the default locale is returned.
     *
     * @return the Locale
     */
    public static Locale getLocale() {
        Object value = defaultLocale.get();
        Locale locale = (value == null) ? LocaleContextHolder.getLocale() : (Locale) value;
        return locale;
    }

    /**
     * Gets the Spring MessageSource
     *
     * @return the Spring MessageSource
     */
    public MessageSource getMessageSource() {
        return messageSource;
    }

    /**
     * Sets the Spring MessageSource
     *
     * @param messageSource  the Spring MessageSource
     */
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
        messageSourceAccessor = new MessageSourceAccessor(messageSource);
    }


    /**
     * Sets the port number for the License Server activation
     */
    public void setLicenseServerActivationPort(String licenseServerActivationPort) {
        this.licenseServerActivationPort = licenseServerActivationPort;
    }


    public String getLicenseServerActivationPort() {
        return licenseServerActivationPort;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    protected void addSaveListener(EventListeners eventListeners, UserCountSaveListener userCountSaveListener)
    {
        SaveOrUpdateEventListener[] listeners = eventListeners.getSaveEventListeners();
        int newLength = 1 + (listeners == null ? 0 : listeners.length);
        SaveOrUpdateEventListener[] newListeners = new SaveOrUpdateEventListener[newLength];
        newListeners[0] = userCountSaveListener;
        if (listeners != null) {
            System.arraycopy(listeners, 0, newListeners, 1, listeners.length);
        }
        eventListeners.setSaveEventListeners(newListeners);
    }

    protected void addSaveOrUpdateListener(EventListeners eventListeners, UserCountSaveListener userCountSaveListener)
    {
        SaveOrUpdateEventListener[] listeners = eventListeners.getSaveOrUpdateEventListeners();
        int newLength = 1 + (listeners == null ? 0 : listeners.length);
        SaveOrUpdateEventListener[] newListeners = new SaveOrUpdateEventListener[newLength];
        newListeners[0] = userCountSaveListener;
        if (listeners != null) {
            System.arraycopy(listeners, 0, newListeners, 1, listeners.length);
        }
        eventListeners.setSaveOrUpdateEventListeners(newListeners);
    }

    protected void addPersistListener(EventListeners eventListeners, UserCountSaveListener userCountSaveListener)
    {
        PersistEventListener[] listeners = eventListeners.getPersistEventListeners();
        int newLength = 1 + (listeners == null ? 0 : listeners.length);
        PersistEventListener[] newListeners = new PersistEventListener[newLength];
        newListeners[0] = userCountSaveListener;
        if (listeners != null) {
            System.arraycopy(listeners, 0, newListeners, 1, listeners.length);
        }
        eventListeners.setPersistEventListeners(newListeners);
    }



}
