/*
 * Holds one lazily created instance that wraps a license provider and answers licensing questions
 * for the server: whether the license is accepted, which features and edition it grants, how many
 * users it allows and when it expires. The constructor picks the provider by trying the current
 * license format first, then the old compatibility format, then the JR Pro format, and keeps the
 * first that reads cleanly or passes its check. checkLicense caches a LicenseCheckStatus with
 * localized status and contact messages, refreshing it hourly, or every ten seconds after a
 * failure. Services injected through the static setters feed the user-count, tenant and report
 * checks. A shared start-up flag and grace deadline decide when banUserRole starts returning true,
 * and the diagnostic callbacks read the same getters only when diagnostics are queried.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.spring.StaticApplicationContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * This class is a public accessor for the JI-specific licensing API extensions.
 * License API implementations are hidden in the LicenseProvider implementations.
 */
public final class LicenseManager implements Diagnostic{
    private static Log log = LogFactory.getLog(LicenseManager.class);

    /**
     * System property read by getLicenseHost; when it is not set, the LICENSE_HOST default is
     * returned instead.
     */
    protected static final String PROPERTY_LICENSE_HOST = "js.license.host";
    protected static String LICENSE_HOST = "http://element.brirenex.com";
    public static final String LICENSE_FAILED_REASON = "licenseFailedReason";
    public static final String LICENSE_WARNING = "licenseWarning";

    /**
     * Feature ids handed to the provider's isProductFeatureSupported through isFeatureAvailable;
     * the ANA, AUD, MT, DB and AHD ids each have a static helper further down.
     */
    public static final String FUSION_FEATURES = "Fusion";
    public static final String ANALYSIS_FEATURES = "ANA";
    public static final String AUDIT_FEATURES = "AUD";
    public static final String MULTITENANCY_FEATURES = "MT";
    public static final String DASHBOARD_FEATURES = "DB";
    public static final String ADHOC_FEATURES = "AHD";

    /**
     * Environment type values; only the Development value is compared in this class, by
     * isDevelopmentEnvironmentType.
     */
    public static final String ENV_TYPE_PRODUCTION = "Production";
    public static final String ENV_TYPE_DEVELOPMENT = "Development";

    /**
     * Fully qualified type name compared with the resource type of a report data source reference
     * in checkRunReportSupported to detect Domain-based reports.
     */
    public static final String SEMANTIC_LAYER_DATASOURCE = "com.brirenex.commons.semantic.datasource.SemanticLayerDataSource";

    /**
     * Millisecond deadline that ends the user-count grace period in banUserRole; 0 means no grace
     * period has started, and nothing in this class resets it once set.
     */
    protected static long graceCheckDue = 0L;
    /**
     * Millisecond time after which checkLicenseStatus asks the provider again; it starts at 0, so
     * the first call always runs a real check.
     */
    private long nextLicenseCheck;
    /**
     * Millisecond time of the next user recount; it starts at 0, so the first
     * checkNumberOfUsersOverLimit call on a limited license recounts.
     */
    private long  nextUserCountCheck;
    /**
     * Cached result of compareNumberOfUsersToAllowed. Integer.MIN_VALUE means no count has been
     * taken or there is no limit, and callers that test "> 0" treat it as not exceeded.
     */
    private int usersOverLimit = Integer.MIN_VALUE;
    /**
     * Messages from the last refresh; the constructor's fallback paths also write an English
     * status message here directly.
     */
    private String licenseStatusMessage;
    private String licenseStatusDetail;

    private static LicenseManager instance = null;
    /**
     * Static services filled in through the setters below and null until then.
     * compareNumberOfUsersToAllowed skips counting when userAuthorityService is null, while
     * checkRunReportSupported and isMTSupportedToDelete use repositoryService, messageSource and
     * tenantService without a null check, so those must be set before those methods run.
     */
    public static UserAuthorityService userAuthorityService;
    public static RepositoryService repositoryService;
    public static MessageSource messageSource;
    public static TenantService tenantService;
    /**
     * Set to true by the constructor and cleared by isUsersCountExceeded when the license has no
     * user limit; while it is true, banUserRole bans at once instead of granting a grace period.
     */
    protected static boolean startUp;

    /**
     * Used only by isAwsMpAMI.
     */
    public static ProInstanceProductTypeResolver proInstanceTypeResolver =
            ProInstanceProductTypeResolver.getInstance();

    /**
     * Synchronized lazy creation. The constructor runs a full license check, so the first caller
     * pays that cost, and an Error from requireLicenseConfiguration propagates out of this call.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Each edition carries a numeric code and a short name, and isProductEdition accepts either
     * form from the provider's edition id, so both "2" and "ENT" match ENT.
     */
    enum ProductEdition {
        PRO ("1", "PRO"),
        ENT ("2", "ENT"),
        DEV ("3", "DEV"),
        WG ("4", "WG"),
        FREE ("5", "FREE"),
        LTD ("6", "LTD");

        /**
         * Returns a copy of the constants in declaration order.
         */
        public static ProductEdition[] getEditions(){
            return values().clone();
        }

        private ProductEdition(String intRepresentation, String shortName) {
            this.intRepresentation = intRepresentation;
            this.shortName = shortName;
        }

        /**
         * The short name returned here is what isProductEdition and getShortNames compare against.
         */
        @Override
        public String toString() {
            return shortName;
        }

        private String intRepresentation;
        private String shortName;

        /**
         * Built on the first getShortNames call and then handed out as the same list on every
         * later call.
         */
        private static List<String> shortNames;

        protected static List<String> getShortNames() {
            if (shortNames == null) {
                shortNames = new ArrayList<String>();
                for(ProductEdition edition : getEditions()) {
                    shortNames.add(edition.toString());
                }
            }
            return shortNames;
        }
    }

    /*
     * The singleton license bean providing configuration and localized messages.
     */
    private LicenseBean licenseBean = null;

    /*
     * The interface used to access the actual end-point license information.
     */
    private LicenseProvider  licenseProvider;

    /** The status of the last license check */
    private LicenseCheckStatus licenseCheckStatus;


	/**
	 * Private constructor for the singleton. Selects the license provider
	 * matching the format of the installed license file.
	 */
	private LicenseManager() {

	    // The license bean supplies the activation port and all localized strings, so it must be
	    // in place before checkLicense builds its messages below.
	    licenseBean = LicenseBean.getInstance();

        //Switch to startUp mode
        LicenseManager.setStartUp(true);

// Obtain the JRS default implementation of a license provider
        JRSLicenseAdapter readerListener = new JSBILicenseAdapter();
        String activationPort = licenseBean.getLicenseServerActivationPort();
        // The current format is tried first through LicenseSupport. Because licenseCheckStatus is
        // still null, checkLicense is forced to do a real check, which sets nextLicenseCheck and
        // the status and contact messages.
        licenseProvider = new LicenseSupport(readerListener, activationPort);
        licenseCheckStatus = checkLicense();

// Fall back to the old (3.7) format, then to the JR Pro format, if the license file status reports a problem
        if (licenseProvider.getFileStatusMessage() != null) {
            // A file status message from the first provider means the file could not be used in
            // the current format. The compatibility provider gets the same adapter and activation
            // port.
            LicenseCompatProvider compatLicense = new LicenseCompatProvider(activationPort, readerListener);

            if (compatLicense.checkLicense()) {
                if (log.isInfoEnabled()) {
                    log.info("Using old (3.7) license file");
                }

                // Once the old format is accepted it replaces the provider. The status is written
                // here in English rather than by checkLicenseStatus, and later checkLicense calls
                // rebuild it from this provider when nextLicenseCheck passes or the provider
                // reports an error.
                licenseProvider = compatLicense;
                licenseStatusMessage = "License accepted. Using old (3.7) license format file (type "+
                licenseProvider.getLicense().getLicenseType() + ").";

                // The expiration date is read through the provider just assigned, so it comes from
                // the compatibility license; the no-argument SimpleDateFormat uses the default
                // pattern and locale.
                if (getLicenseExpirationDate() != null) {
                    licenseStatusMessage = new StringBuilder(licenseStatusMessage).
                        append(" License expires on ").append(new SimpleDateFormat().format
                            (getLicenseExpirationDate())).append(".").toString();
                }
                // The accepted status replaces the one from the first check and carries no contact
                // detail.
                licenseCheckStatus = new LicenseCheckStatus(true, licenseStatusMessage, null);
            } else /*Check for JR-pro*/ {
                // The JR Pro attempt uses a plain JRSLicenseAdapter instead of the
                // JSBILicenseAdapter used for the other two formats.
                readerListener = new JRSLicenseAdapter();
                licenseProvider = new JRProLicenseSupport(readerListener, licenseBean.getLicenseServerActivationPort());
                // If this check also fails, JRProLicenseSupport stays as the provider and
                // licenseCheckStatus keeps the failed status from the first check.
                if (licenseProvider.checkLicense()) {
                    licenseStatusMessage = "License accepted. Using JR Pro license format file (type "+
                        licenseProvider.getLicense().getLicenseType() + ").";

                    if (getLicenseExpirationDate() != null) {
                        licenseStatusMessage = new StringBuilder(licenseStatusMessage).
                        append(" License expires on ").append(new SimpleDateFormat().format
                        (getLicenseExpirationDate())).append(".").toString();
                    }
                    licenseCheckStatus = new LicenseCheckStatus(true, licenseStatusMessage, null);
                }
            }
        }
	}
	
    /**
     * The cached variant: it recounts at most once an hour.
     */
    public int checkNumberOfUsersOverLimit()
    {
        return checkNumberOfUsersOverLimit(false);
    }
    
    //Do not call this for every user operation! Use the checkNumberOfUsersOverLimit(false) instead !  
    public boolean canEnableUsers( List<String> usernamesToEnable)
    {
        // Only a license with a positive user limit is enforced; otherwise true is returned at
        // once. The method never returns false: an over-limit request throws
        // LicenseUserCountException instead.
        int newOverLimitCount = 0;
        if (getLicenseUsersCount().intValue() > 0) {
            // Null and empty entries are removed from the caller's list in place, so the caller
            // also sees the shorter list afterwards.
            usernamesToEnable.removeAll( Collections.singleton(null));
            usernamesToEnable.removeAll( Collections.singleton(""));
            int unlicensedUsersCount = 0;
            for(String userName : usernamesToEnable)
            {
                // Entries arrive as "username|tenant"; only the part before the first '|' is
                // compared with the excluded usernames, so "user1|org1" is checked as "user1".
                String onlyUsernameString = userName.split("\\|")[0];     //we need here to split TenantId from username
                if (LicenseUtils.getExcludedUsernames().contains(onlyUsernameString) ){
                    unlicensedUsersCount ++;
                }
            }
            
            // Excluded usernames do not take up licensed seats, so only the rest count towards the
            // limit.
            int licensedUsersCount = usernamesToEnable.size() - unlicensedUsersCount;
            
            // A forced recount; the result is current users minus licensed users, so zero or less
            // means there are free seats.
            int usersLeftCount = checkNumberOfUsersOverLimit(true);
            
            // Example: limit 10 and 8 counted users give usersLeftCount = -2; enabling 3 licensed
            // names gives 1 and throws, enabling 2 gives 0 and passes. If no user service is set,
            // usersLeftCount is Integer.MIN_VALUE, the sum stays negative and the request passes.
            newOverLimitCount = licensedUsersCount + usersLeftCount;
            if (newOverLimitCount > 0 )
                throw new LicenseUserCountException( licenseBean.getResourceString("LIC_017_license.cant_enable_user", new Object[]{getLicenseUsersCount()}));
        }
        return true;
    }

    public int checkNumberOfUsersOverLimit( boolean forceCheck ) {
        // Without a refresh the cached value is returned, which for an unlimited license stays at
        // whatever was last stored, initially Integer.MIN_VALUE.
        int returnValue = usersOverLimit;
        if (getLicenseUsersCount().intValue() > 0) {
            // check once per hour
                long now = System.currentTimeMillis();
            // Counting goes to the user service, so it is throttled to once an hour; forceCheck
            // skips the wait and also restarts the hour.
            if (forceCheck || now >= nextUserCountCheck) {
                // 1000 * 60 * 60 = 3,600,000 ms, one hour.
                nextUserCountCheck = now + 1000 * 60 * 60;
                usersOverLimit = compareNumberOfUsersToAllowed();
                if (usersOverLimit > 0) {
	                // A warning is logged only when the count is actually over the limit.
	                log.warn(licenseBean.getResourceString("LIC_022_license.users_exceeded.log.message", new Integer[]{usersOverLimit}));
	            }
                returnValue = usersOverLimit;
            }
        } // else - an unlimited-user license
        return returnValue;
    }

    /**
     * Return the number of users over the licensed amount without checking the cache value.
     * @return The number of users over license.
     *         0 or less indicates that the current number of users doesn't exceed the licensed amount.
     *         Integer.MIN_VALUE - indicates that the license doesn't specify the exact number of users
     *         (or the user service is not available), so no limit is checked.
     */
    protected int compareNumberOfUsersToAllowed()
    {
    	// Integer.MIN_VALUE stays the answer when there is no positive limit or no user service to
    	// count with.
    	int returnValue = Integer.MIN_VALUE;
        Integer licensedUsers = getLicenseUsersCount();
        if (licensedUsers > 0 && userAuthorityService != null) {
            int currentUsers = 0;
            // Counts users whose names are not in the excluded list; the null and true arguments
            // are passed to the service unchanged.
            currentUsers = userAuthorityService.getUsersCountExceptExcluded(null, LicenseUtils.getExcludedUsernames(), true) ;
        	// Example: 12 counted users against 10 licensed gives 2 over; 7 users gives -3.
        	returnValue = currentUsers - licensedUsers.intValue();
        }
        return returnValue;
    }

	/**
	 * Refreshes when the provider reports an error, when the check interval has passed, or when no
	 * status is cached; otherwise the cached status is returned. The Error comes from
	 * requireLicenseConfiguration.
	 */
	private LicenseCheckStatus checkLicenseStatus(Boolean isLocalizationSupported) throws Error {
        // Stays false when the provider has an error message, so the messages below are built as
        // for a failed license.
        Boolean licenseAccepted = false;

		long now = System.currentTimeMillis();
        if ( licenseProvider.getLicenseErrorMessage() != null ||
             now > nextLicenseCheck                           ||
             licenseCheckStatus == null) {

            // The configuration check runs only on a refresh, never on a cached return.
            requireLicenseConfiguration();

            // With a provider error the check is skipped and nextLicenseCheck does not move, but
            // the error alone forces a refresh on every call anyway.
            if ( licenseProvider.getLicenseErrorMessage() == null) {
                licenseAccepted = licenseProvider.checkLicense();

	            // An accepted license is checked again after 3,600,000 ms; a failed one after
	            // 10,000 ms, so a fix to the license file shows up within ten seconds.
	            long interval = licenseAccepted ? 1000 * 60 * 60 : 10 * 1000;   // check license once an hour unless the license has failed, in which case try again in 10 seconds
	            nextLicenseCheck = now + interval;
	        }
            // Status text and contact text are built from the same license object, so they
            // describe one state.
            License license = licenseProvider.getLicense();
	        licenseStatusMessage = buildStatusMessage(license, licenseAccepted, isLocalizationSupported);
            licenseStatusDetail = buildContactMessage(license, licenseAccepted);
		    licenseCheckStatus = new LicenseCheckStatus(licenseAccepted, licenseStatusMessage, licenseStatusDetail);
		}
		return licenseCheckStatus;
	}

    /**
     * The first matching case wins: a provider error on a rejected license, then no license at
     * all, then an inactive license with limited activations, then the license state.
     */
    private String buildStatusMessage(final License license, boolean licenseAccepted, boolean isLocalizationSupported) {
        String licenseMessage = licenseProvider.getLicenseErrorMessage();
        if (!licenseAccepted && licenseMessage != null) {
            // The provider's error message is a resource key, resolved here with no arguments.
            return licenseBean.getResourceString(licenseMessage, null);
        }

        if (license == null) {
            if (isLocalizationSupported) {
                // Without a license, the localized path reports the provider's file status, while
                // the plain path names the expected file location.
                licenseMessage = getFileStatusMessage();
            } else {
                licenseMessage = "Invalid License! License file " + licenseProvider.getLicenseReaderFileLocation() + " was not found.";
            }
            return licenseMessage;
        }
        // Inactive limited-activation licenses are reported before the state switch, so states 5
        // and 6 for such licenses never reach the OK text below.
        if (licenseHasLimitedActivationsAndInactive()) {
            if (isLocalizationSupported) {
                licenseMessage = licenseBean.getResourceString("LIC_026.license.not.activated");
            } else {
                licenseMessage = "The server isn't able to activate your license. The problem may be your connection to the Internet, or an issue with Jaspersoft's own connection to the internet.\nYou can't use this server installation until your license is activated.";
            }
            return licenseMessage;
        }
        // Combines edition and type, for example "Enterprise COMMERCIAL" in the non-localized
        // form.
        String licenseType = getProductEditionName(isLocalizationSupported)
            + " " + getLicenseTypeString(isLocalizationSupported);

        // States 2, 5 and 6 get the OK or expiry text, state 3 gets the expired text, and any
        // other state gets the generic invalid text.
        switch (license.getLicenseState()){
            case 2:
            case 5:
            case 6:
            {
                // A provider error still overrides the OK text in these states, with the
                // provider's arguments filled into the resource string.
                String licenseErrorMessage = licenseProvider.getLicenseErrorMessage();
                if (licenseErrorMessage != null) {
                    if (isLocalizationSupported) {
                        licenseMessage = licenseBean.getResourceString(licenseErrorMessage, licenseProvider.getLicenseErrorArguments());
                    } else {
                        licenseMessage = "Invalid License! License file " + licenseProvider.getLicenseErrorArguments() + "was not found or is corrupted.";
                    }
                } else if (getLicenseExpirationDate() == null) {
                    if (isLocalizationSupported) {
                        licenseMessage = licenseBean.getResourceString("LIC_001_license.ok", new Object[]{licenseType});
                    } else {
                        licenseMessage = "License OK. " + licenseType + " license with no expiration date.";
                    }
                } else {
                    if (isLocalizationSupported) {
                        licenseMessage = licenseBean.getResourceString("LIC_006_license.ok.expires", new Object[]{licenseType,
                        new SimpleDateFormat().format(getLicenseExpirationDate())});
                    } else {
                        licenseMessage = "License accepted. " + licenseType + " license expires on "
                           + new SimpleDateFormat().format(getLicenseExpirationDate()) + ".";
                    }
                }
                break;
            }
            case 3:
            {
                // Type 1, which getLicenseTypeString maps to evaluation, gets an expired message
                // without a date; other types show the date the license expired.
                if (license.getLicenseType() == 1) {
                    if (isLocalizationSupported) {
                        licenseMessage = licenseBean.getResourceString("LIC_010_license.expired.nodate");
                    } else {
                        licenseMessage = "Your license has expired. Please contact support at Jaspersoft.com for help.";
                    }
                } else {
                    if (isLocalizationSupported) {
                        licenseMessage = licenseBean.getResourceString("LIC_002_license.expired", new Object[]{licenseType,
            			new SimpleDateFormat().format(getLicenseExpirationDate())});
                    } else {
                        licenseMessage = "Invalid License! " + licenseType + " license expired on "
                        + new SimpleDateFormat().format(getLicenseExpirationDate()) + ".";
                    }
                }
            	break;
            }
            default:
            {
                if (isLocalizationSupported) {
                    licenseMessage = licenseBean.getResourceString("LIC_003_license.invalid");
                } else {
                    licenseMessage = "Invalid License.";
                }
            }
        }
        return licenseMessage;
    }

    /**
     * An accepted license, or no license at all, always falls through to the support contact text.
     */
    private String buildContactMessage(final License license, boolean licenseAccepted){
        if (license != null && !licenseAccepted) {
            // Inactive limited-activation licenses point to sales before the license type is
            // considered.
            if (licenseHasLimitedActivationsAndInactive()) {
                return licenseBean.getResourceString("LIC_020_license.contact.sales");
            }

            int licenseType = license.getLicenseType();
            // evaluation or extended evaluation license
            if (licenseType ==  1 ||
                licenseType ==  2) {
                // Types 1 and 2 map to evaluation and extended evaluation in getLicenseTypeString,
                // so these users are directed to the evaluation contact.
                return licenseBean.getResourceString("LIC_020_license.contact.eval");
            }
        }

        return licenseBean.getResourceString("LIC_020_licence.contact.support");
    }

 
    /**
    @return true iff the license configuration bean
     is present in the application context, or there is no
     context at all, or the context contains the import command metadata.
    */
    private boolean isLicenseConfigurationEnabled() {
        // Tests and command-line tools generally do not start the context, and that's OK
        ApplicationContext ctx = StaticApplicationContext.getApplicationContext();
        // The import command metadata bean marks a context that is allowed to run without the
        // license configuration.
        if (ctx == null || ctx.containsBean("importCommandMetadata")) {
            return true;
        } else {
            // Otherwise the named license configuration bean must be present in the context.
            return ctx.containsBean("applicationContextLicenseConfiguration");
        }
    }

    /**
     * Throws an Error if the license configuration is missing or not enabled.
    */
    private void requireLicenseConfiguration() throws Error {
        if (!isLicenseConfigurationEnabled()) {
            String message = "License configuration is missing or not enabled. "
                    + "Please check that applicationContext-license.xml contains "
                    + "<context:component-scan base-package=\"com.brirenex.ji.license\"/> line";
            // An Error rather than an exception, so ordinary catch (Exception) blocks in callers
            // do not absorb it.
            throw new Error(message);
        }
    }

    /**
     * Returns true if the productEditionId matches the specified edition
     */
    private boolean isProductEdition(ProductEdition productEdition) {
        // Matches when the provider's edition id equals either the short name or the numeric code;
        // a null id matches no edition.
        String productEditionId = getProductEditionId();
        return productEditionId !=null && (productEditionId.equals(productEdition.toString()) ||
             productEditionId.equals(productEdition.intRepresentation));
    }


    /**
     * Goes through the singleton, creating it and checking the license if this is the first use.
     */
    public static boolean isProductEditionFreeOrLimited(){
        LicenseManager licenseManager = LicenseManager.getInstance();
        return licenseManager.isProductEdition(ProductEdition.FREE) ||
               licenseManager.isProductEdition(ProductEdition.LTD);
    }

    /**
     * @return true if the product license is valid, and false otherwise
     */
    public boolean isLicenseValid() {
        // Re-checks when no status is cached. Validity needs both an accepted cached status and
        // the provider's own isLicenseValid.
        if (this.licenseCheckStatus == null || this.licenseProvider == null) {
            licenseCheckStatus = checkLicense();
        }

        return this.licenseCheckStatus.isLicenseAccepted() && this.licenseProvider.isLicenseValid();
	}

    /**
     * @return true if inactive and has limited activations
    */
    public boolean licenseHasLimitedActivationsAndInactive(){
	    // Only licenses with limited activations can be inactive; for them states 5 and 6 count as
	    // not activated.
	    if (this.licenseProvider != null && !this.isLicenseActivationUnlimited()) {
            switch(this.licenseProvider.getLicense().getLicenseState()) {
                case 5:
                case 6:
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @return true if the license provider uses the new license format,
     * false for the old (3.7) compatibility provider or when there is no provider
     */
    public Boolean isLicenseFormatNew(){
        // The old-format compatibility provider is tested before the two newer types; any other
        // provider type also counts as not new.
        if (licenseProvider==null) return false;
        if (licenseProvider instanceof LicenseCompatProvider) {
            return false;
        } else if (licenseProvider instanceof LicenseSupport) {
            return true;
        } else if (licenseProvider instanceof JRProLicenseSupport) {
            return true;
        }
        return false;
    }

	/* General methods */

	/**
	 * The result is cached; the license is checked again after an hour,
	 * or after ten seconds when the license is invalid.
	 * @return the status of the license check
	 */
    public LicenseCheckStatus checkLicense() {
	    // Always builds localized messages; the plain-text branches are reached only through
	    // direct calls to checkLicenseStatus(false).
	    return checkLicenseStatus(true);
    }

    public boolean isFeatureSupported(String featureId) {
        // Delegates to the static check, which uses the singleton rather than this instance.
        return isFeatureAvailable(featureId);
    }

	/**
	 * @return the names of the features supported within this license
	 */
    public String getSupportedFeatureNames() {
        return licenseProvider.getSupportedFeatureNames();
    }

    /**
     * checkLicense may refresh the cached status first; a feature counts only when the license is
     * accepted and the provider lists that feature id.
     */
    private static boolean isFeatureAvailable(String featureId) {
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
		return (licenseCheckStatus.isLicenseAccepted() && licenseManager.licenseProvider.isProductFeatureSupported(featureId));
    }

    /**
     * Checks whether the number of users exceeds the licensed amount.
     * If the license has no user limit, the start-up mode is switched off.
     * @return true if more users exist than the license allows
      */
    public static boolean isUsersCountExceeded() {
        // Both calls return the same singleton; with a user limit the hourly cached count decides
        // the answer.
        if( LicenseManager.getInstance().getLicenseUsersCount().intValue() > 0 ){
            return LicenseManager.getInstance().checkNumberOfUsersOverLimit() > 0;
        }
        // Only an unlimited-user license clears the start-up flag here; with a limited license the
        // flag keeps its value.
        LicenseManager.setStartUp(false);
        return false;
    }

    /**
     * The method will throw license exception if semantic layer (Domain) report should be run in
     * case feature is disabled
     * @param executionContext information about current user and current locale
     * @param reportUnitRequest report execution request information
     * @throws LicenseException license exception
     */
    public static void checkRunReportSupported(ExecutionContext executionContext, ReportUnitRequest reportUnitRequest) throws LicenseException{
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        // Enforced only when the license is accepted and the ad hoc feature is not licensed; a
        // rejected license throws nothing here.
        if( licenseCheckStatus.isLicenseAccepted() && !LicenseManager.isAdHocFeatureSupported() ) {
            // The resource is cast to ReportUnitImpl, so any other resource type at that URI
            // raises ClassCastException.
            ReportUnitImpl reportUnit = (ReportUnitImpl) repositoryService.getResource(executionContext, reportUnitRequest.getReportUnitUri());
            // A Domain report is detected through its data source reference type; a report whose
            // data source is missing or not a reference passes.
            if (reportUnit.getDataSource() != null && reportUnit.getDataSource().getReferenceLookup() != null
                && reportUnit.getDataSource().getReferenceLookup().getResourceType().equals(SEMANTIC_LAYER_DATASOURCE) ) {
                // The message is localized with the current thread's locale from
                // LocaleContextHolder.
                throw new LicenseException (messageSource.getMessage("LIC_014_feature.not.licensed.domains", null, LocaleContextHolder.getLocale()) );
            }
        }
    }

    public static boolean banUserRole(){
        if( isUsersCountExceeded()){
            // In start-up mode an exceeded user count bans at once, with no grace period.
            if (startUp ){
                return true;
            } else {
                long now = System.currentTimeMillis();
                // The first exceeded check outside start-up starts a one-day grace period
                // (86,400,000 ms) and returns false; later checks return true once it has passed.
                // The deadline is never cleared, so a later overrun after that day bans at once
                // even if the count dropped in between.
                if( graceCheckDue == 0 ) {
                    graceCheckDue = now + 1000 * 60 * 60 * 24;   // one day of grace period
                } else if (now > graceCheckDue ) {
                    return true;
                }
            }
        }
        return false;
    }

    //Whether user roles are banned because the licensed user count is exceeded
    public boolean isShutDownState(){
        // Delegates to the static ban check, so it shares the start-up flag and the grace
        // deadline.
        return banUserRole();
    }

    //Deleting organizations is allowed when multitenancy is licensed,
    //or when more than one organization exists without it
    public static boolean isMTSupportedToDelete(){
        // Counts the organizations that the tenant service returns under the "organizations" name,
        // starting from a null tenant.
        List tenantList = tenantService.getSubTenantList(null, "organizations");
        // Outcomes: multitenancy licensed gives true; not licensed with more than one organization
        // gives true; not licensed with one or none gives false. The feature check may run twice,
        // and each run may refresh the license.
        if (!isMultitenancyFeatureSupported() && tenantList.size()>1) {
            return true;
        }
        else {
            return isMultitenancyFeatureSupported();
        }
    }

    /**
     * @return the localized license file status message
     */
    public String getFileStatusMessage(){
        // The provider's file status is a resource key plus arguments, resolved through the
        // license bean.
        String errorMessage = licenseProvider.getFileStatusMessage();
        Object[] errorArguments = licenseProvider.getFileStatusArguments();
        return licenseBean.getResourceString(errorMessage, errorArguments);
    }

    /**
     * Get the date the license expires.
     * @return a date if the license includes an expiration date, and null if the license does not expire
     * or it is not present.
     */
     public Date getLicenseExpirationDate(){
         LicenseHost licenseHost = licenseProvider.getLicenseHost();
         // The provider's license host returns the date only when a license is loaded; otherwise
         // null is returned without asking it.
         return (licenseHost.getLicense() == null ) ? null : licenseHost.getLicenseExpirationDate(true);
     }

    public final String getFormattedExpirationDate() {
        // The pattern comes from the resource bundle, and "dd-MM-yyyy HH:mm" is used when no
        // resource is found.
        String pattern = licenseBean.getResourceString("datetime.format");
        if (pattern == null) {
            pattern = "dd-MM-yyyy HH:mm";
        }
        java.util.Locale locale = LicenseBean.getLocale();

        Date expirationDate = getLicenseExpirationDate();
        if (expirationDate == null) {
            // A license without an expiration date yields a localized text instead of a date.
            return licenseBean.getResourceString("LIC_015_no.expiration.date");
        }
        return new SimpleDateFormat(pattern, locale).format(expirationDate);
    }

    public synchronized String getProductEditionId(){
        // The provider is cast to LicenseProviderImpl, so every provider in use must extend it or
        // a ClassCastException follows.
        return ((LicenseProviderImpl) licenseProvider).getProductEditionId();
    }

    public synchronized String getProductId(){
        License license = licenseProvider.getLicense();
        return license == null ? null : license.getProduct();
    }

    public String getProductEditionName() {
        return getProductEditionName(true);
    }

    public String getProductName() {
        String productId = getProductId();
        // The key is built by appending the product id, so "JRPro" looks up
        // "LIC_018_license.product.JRPro"; with no license the suffix is "null".
        return licenseBean.getResourceString("LIC_018_license.product." + productId);
    }

    public String getProductEditionName(Boolean isLocalizationSupported) {
        getProductEditionId();
        String productId = getProductId();
        String editionName = "";

        // Requires a loaded license: getProductId returns null without one, and calling equals on
        // that throws NullPointerException.
        if (productId.equals("JRPro")) {
            if (isLocalizationSupported) {
                editionName = licenseBean.getResourceString("LIC_021_license.edition.express");
            } else {
                editionName = "Express";
            }
        }

        // Two product ids share the edition mapping below; any other product id keeps the empty
        // edition name.
        if (productId.equals("JS_BI") || productId.equals("JasperIntelligence")) {

            // Editions are tested in the order WG, PRO, ENT, FREE, LTD; a DEV edition matches none
            // of them and leaves the name empty.
            if (isProductEdition(ProductEdition.WG)) {
                if (isLocalizationSupported) {
                    editionName = licenseBean.getResourceString("LIC_021_license.edition.workgroup");
                } else {
                    editionName = "Workgroup";
                }
            } else if (isProductEdition(ProductEdition.PRO)) {
                if (isLocalizationSupported) {
                    editionName = licenseBean.getResourceString("LIC_021_license.edition.professional");
                } else {
                    editionName = "Professional";
                }
            } else if (isProductEdition(ProductEdition.ENT)) {
                if (isLocalizationSupported) {
                    editionName = licenseBean.getResourceString("LIC_021_license.edition.enterprise");
                } else {
                    editionName = "Enterprise";
                }
            } else if (isProductEdition(ProductEdition.FREE)) {
                if (isLocalizationSupported) {
                    editionName = licenseBean.getResourceString("LIC_021_license.edition.freemium");
                } else {
                    editionName = "Freemium";
                }
            } else if (isProductEdition(ProductEdition.LTD)) {
                if (isLocalizationSupported) {
                    editionName = licenseBean.getResourceString("LIC_021_license.edition.limited");
                } else {
                    editionName = "Limited";
                }
            }
        }

        // The AWS suffix is appended after a space to any edition name, including an empty one.
        if (licenseProvider.isLicenseAws()) {
            editionName += " " + licenseBean.getResourceString("LIC_021_license.edition.aws_ami");
        }

        return editionName;
    }

    public synchronized boolean isLicenseAboutToExpire() {
        // 15 days is 1000 * 60 * 60 * 24 * 15 = 1,296,000,000 ms, which still fits in an int.
        int DAYS_TO_CHECK = 15;
        Date expirationDate = getLicenseExpirationDate();
        if (expirationDate == null) {
            return false;
        }
        // Fewer than 15 days left, including a date already in the past where the difference is
        // negative, counts as about to expire.
        if (expirationDate.getTime() - System.currentTimeMillis() >= (1000 * 60 * 60 * 24 * DAYS_TO_CHECK)) {
            return false;
        }
        return true;
    }

    protected boolean isLicenseOem() {
        return licenseProvider.isLicenseOem();
    }

    public final String getLicenseAboutToExpireMessage(){
        // The formatted date, or the "no expiration date" text, is filled into the warning
        // resource.
        return licenseBean.getResourceString("LIC_012_license.warning", new Object[]{getFormattedExpirationDate()});
    }

    /**
     * @return the product of the license, or null if there is no license
     */
    public String getLicenseProduct(){
        License license = licenseProvider.getLicense();
        return license == null ? null : license.getProduct();
    }

    public Integer getLicenseType(){
        License license = licenseProvider.getLicense();
        return license == null ? null : license.getLicenseType();
    }

    public String getLicenseTypeString() {
        return getLicenseTypeString(true);
    }

    /**
     * Types 1, 2 and 3 map to evaluation, extended evaluation and commercial; any other type gives
     * an empty string and no license gives null.
     */
    public String getLicenseTypeString(Boolean isLocalizationSupported) {
        License license = licenseProvider.getLicense();
        if (license == null) {
            return null;
        }

        switch (license.getLicenseType()) {
            case 1 : {
                if (isLocalizationSupported) {
                    return licenseBean.getResourceString("LIC_008_license.type.evaluation");
                } else {
                    return "EVALUATION";
                }
            }
            case 2 : {
                if (isLocalizationSupported) {
                    return licenseBean.getResourceString("LIC_009_license.type.extended.evaluation");
                } else {
                    return "EXTENDED_EVALUATION";
                }
            }
            case 3 : {
                if (isLocalizationSupported) {
                    return licenseBean.getResourceString("LIC_007_license.type.commercial");
                } else {
                    return "COMMERCIAL";
                }
            }
        }
        return "";
    }

    public Integer getLicenseState(){
        License license = licenseProvider.getLicense();
        return license == null ? null : new Integer(license.getLicenseState());
    }

    /**
     * @return the number of users allowed by the license; a value not greater than zero
     * means there is no user limit
     */
    public Integer getLicenseUsersCount() {
        // A value not greater than zero is read elsewhere in this class as "no user limit", which
        // turns off every user-count check.
        return licenseProvider.getLicenseUsersCount();
    }

    public Integer getLicenseCpusCount() {
        return licenseProvider.getLicenseCpusCount();
    }

    public Integer getLicenseCoresCount() {
        return licenseProvider.getLicenseCoresCount();
    }

    public Integer getLicenseExecutionsLimit() {
        return licenseProvider.getLicenseExecutionsCount();
    }

    public String getLicenseEnvironmentType() {
        return licenseProvider.getLicenseEnvironmentType();
    }

    /**
     * Compared constant-first, so a null environment type returns false.
     */
    public static boolean isDevelopmentEnvironmentType() {
        String envType = LicenseManager.getInstance().getLicenseEnvironmentType();
        return ENV_TYPE_DEVELOPMENT.equals(envType);
    }

    public static boolean isAnalysisFeatureSupported() {
        return isFeatureAvailable(ANALYSIS_FEATURES);
    }

    public static boolean isAuditFeatureSupported() {
        return isFeatureAvailable(AUDIT_FEATURES);
    }
    
    public static boolean isMultitenancyFeatureSupported() {
        return isFeatureAvailable(MULTITENANCY_FEATURES);
    }
    
    public static boolean isDashboardFeatureSupported() {
        return isFeatureAvailable(DASHBOARD_FEATURES);
    }

    public static boolean isAdHocFeatureSupported(){
        return isFeatureAvailable(ADHOC_FEATURES);
    }

    /**
     * Static accessors for the shared services and the start-up flag; they apply to every caller
     * because the fields are static.
     */
    public static UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    public static void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        LicenseManager.userAuthorityService = userAuthorityService;
    }

    public static void setRepositoryService(RepositoryService repositoryService) {
        LicenseManager.repositoryService = repositoryService;
    }

    public static void setMessageSource(MessageSource messageSource) {
        LicenseManager.messageSource = messageSource;
    }

    public static void setTenantService(TenantService tenantService) {
        LicenseManager.tenantService = tenantService;
    }

    public static boolean isStartUp() {
        return startUp;
    }

    public static void setStartUp(boolean startUp) {
        LicenseManager.startUp = startUp;
    }

    public Boolean isLicenseAws() {
        return licenseProvider.isLicenseAws();
    }

    /**
     * Answers from the resolver, independently of the loaded license.
     */
    public static boolean isAwsMpAMI() {
         return proInstanceTypeResolver.isMpAmi();
    }

    /** Access the implementation of LicenseProvider methods.
     *
     * @return whether the license activations are unlimited
	 */
    public boolean isLicenseActivationUnlimited() {
        // isLicenseActivationUnlimited feeds licenseHasLimitedActivationsAndInactive, which in
        // turn changes the status and contact messages.
        return licenseProvider.isLicenseActivationUnlimited();
	}
    
    @Override
    public Map<DiagnosticAttribute,DiagnosticCallback> getDiagnosticData(){
    	
    	
    	// Every attribute is registered with a callback that runs when diagnostics are read, not
    	// now, so each value reflects the license state at reading time.
    	DiagnosticAttributeBuilder builder = new DiagnosticAttributeBuilder();        
        builder.addDiagnosticAttribute("IsLicenseValid", new DiagnosticCallback<Boolean>(){

			@Override
			public Boolean getDiagnosticAttributeValue() {
				// Reads the provider directly, without triggering a checkLicense refresh.
				return licenseProvider.isLicenseValid();
			}});
        
        builder.addDiagnosticAttribute("SupportedFeatures", new DiagnosticCallback<String>(){

			@Override
			public String getDiagnosticAttributeValue() {
				return getSupportedFeatureNames();
			}});
          
        builder.addDiagnosticAttribute("LicenseExpirationDate", new DiagnosticCallback<String>(){

			@Override
			public String getDiagnosticAttributeValue() {
				return getFormattedExpirationDate();
			}});
        
        builder.addDiagnosticAttribute("ProductEditionName", new DiagnosticCallback<String>(){

			@Override
			public String getDiagnosticAttributeValue() {
				return getProductEditionName();
			}});
        
        builder.addDiagnosticAttribute("LicenseType", new DiagnosticCallback<String>(){

			@Override
			public String getDiagnosticAttributeValue() {
				return getLicenseTypeString();
			}});
        
        builder.addDiagnosticAttribute("LicenseUsersCount", new DiagnosticCallback<Integer>(){

			@Override
			public Integer getDiagnosticAttributeValue() {
				return getLicenseUsersCount();
			}});
        
        builder.addDiagnosticAttribute("LicenseCpusCount", new DiagnosticCallback<Integer>(){

			@Override
			public Integer getDiagnosticAttributeValue() {
				return getLicenseCpusCount();
			}});
        
        builder.addDiagnosticAttribute("LicenseCoresCount", new DiagnosticCallback<Integer>(){

			@Override
			public Integer getDiagnosticAttributeValue() {
				return getLicenseCoresCount();
			}});
        
        builder.addDiagnosticAttribute("LicenseEnvironmentType", new DiagnosticCallback<String>(){

			@Override
			public String getDiagnosticAttributeValue() {
				return getLicenseEnvironmentType();
			}});
        
        builder.addDiagnosticAttribute("LicenseUserCountExceeded", new DiagnosticCallback<Boolean>(){

			@Override
			public Boolean getDiagnosticAttributeValue() {
				// Reading this attribute can clear the start-up flag through isUsersCountExceeded
				// when the license has no user limit.
				return isUsersCountExceeded();
			}});
        
        builder.addDiagnosticAttribute("LicenseAboutToExpire", new DiagnosticCallback<Boolean>(){

			@Override
			public Boolean getDiagnosticAttributeValue() {
				// Uses the same 15-day window as isLicenseAboutToExpire.
				return isLicenseAboutToExpire();
			}});	        

        return builder.build();
    	
    }

    protected static String getLicenseHost() {
        // The system property overrides the built-in default host on every call, so changing it at
        // runtime takes effect at once.
        String property = System.getProperty(PROPERTY_LICENSE_HOST);
        if (property == null) property = LICENSE_HOST;
        return property;
    }

    void saveSecretProperty(String key, String value){
       // The key is suffixed with the license number in brackets, e.g. "k" under license number N
       // becomes "k[N]", so stored values are kept per license; a loaded license is required.
       String licenseNumber = licenseProvider.getLicenseHost().getLicense().getLicenseNumber();
       licenseProvider.getLicenseHost().saveSecretStorageProperty(key+"[" + licenseNumber + "]", value);
    }

    String loadSecretProperty(String key, String defaValue){
       String licenseNumber = licenseProvider.getLicenseHost().getLicense().getLicenseNumber();
       // Reads with the same bracketed key as saveSecretProperty, so a value is found only under
       // the license number it was saved with.
       return licenseProvider.getLicenseHost().loadSecretStorageProperty(key+"[" + licenseNumber + "]", defaValue);
    }

    int loadSecretIntProperty(String key, boolean encrypt, int defaValue, boolean checkLock){
        String licenseNumber = licenseProvider.getLicenseHost().getLicense().getLicenseNumber();
        // The encrypt and checkLock flags and the default are passed to the license host
        // unchanged; only the key is rewritten.
        return licenseProvider.getLicenseHost().loadSecretStorageIntProperty(key+"[" + licenseNumber + "]", encrypt, defaValue, checkLock);
    }

    long loadSecretLongProperty(String key, boolean encrypt, long defaValue, boolean checkLock){
        String licenseNumber = licenseProvider.getLicenseHost().getLicense().getLicenseNumber();
        return licenseProvider.getLicenseHost().loadSecretStorageLongProperty(key+"[" + licenseNumber + "]", encrypt, defaValue, checkLock);

    }
}
