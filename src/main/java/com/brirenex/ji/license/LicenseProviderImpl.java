/*
 * Base license provider that finds the license file, keeps the counts and AWS fields read from a
 * license, and decides whether the license held by the license host is accepted. The constructor
 * links the reader adapter back to this provider, picks a port and calls reset. Reset clears the
 * counts, fills the shared allow-list and calls the subclass hooks; when the host already holds a
 * license it also loads features and registers secret storages. verifyLicense has the host check
 * the license against productInfo, then combines the license state with the AWS checks. Errors and
 * file status are kept as message-key/argument pairs in volatile fields so other threads see the
 * latest values.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient;
import com.brirenex.jasperserver.core.util.StreamUtil;
import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.LicenseReaderListener;
import com.jp.protection.pub.PreferencesSecretStorage;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.SyncFileSecretStorage;

import dev.entities.Customer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class LicenseProviderImpl implements LicenseProvider {

    /**
     * Second candidate tried by findLicenseFileName, and the name used in the home folder when no
     * candidate file exists there.
     */
    protected static String jasperServerLicenseFileName = "jasperserver.license";
    /**
     * Third and last candidate tried by findLicenseFileName.
     */
    protected static String jasperReportsLicenseFileName = "jasperreports.license";


    protected long licenseTime;
    protected String port;
    /**
     * The adapter passed to the constructor; it also receives a reference to this provider.
     */
    protected final LicenseReaderListener licenseReaderListener;

    protected ProductInfo productInfo = new ProductInfo();
    protected LicenseReader licenseReader;
    protected LicenseHost licenseHost;
    /**
     * Consulted only by isAwsLicenseValid, for the EC2 instance test and the product code and
     * account id lookups.
     */
    protected AwsEc2MetadataClient ec2MetadataClient = new AwsEc2MetadataClient();

    /**
     * Once set, activateLicenseAsync starts no further thread until this is set back to null.
     */
    protected Thread activationThread;

    /**
     * The counts are filled by loadLicenseCounts; reset sets them to null, except usersCount,
     * which starts at 0.
     */
    protected Integer cpusCount;
    protected Integer coresCount;
    protected Integer usersCount;
    protected String environmentType;
    protected Integer oem;
    protected Integer executionsCount;

    protected String awsProductCode;
    protected String awsAccountId;

    /**
     * Message key of the last license error, or null when none is set; verifyLicense clears it
     * only when the license is accepted.
     */
    protected volatile String licenseErrorMessage;
    protected volatile Object[] licenseErrorArguments;

    protected String licenseFolder;
    protected String licenseFileName;

    /**
     * Set by subclasses through setFileStatus and read back through the getters at the end of the
     * class.
     */
    protected volatile String fileStatusMessage;
    protected volatile Object[] fileStatusArguments;

    private final static Log LOG = LogFactory.getLog(LicenseProviderImpl.class);
    /**
     * Static, so every instance shares it; reset adds the property names only while it is empty,
     * and isLicenseCompatible rejects licenses carrying com.brirenex properties that are not
     * listed here.
     */
    private final static List<String> ALLOWED_PROPERTIES = new ArrayList<String>();

    public LicenseProviderImpl(String activationPort, JRSLicenseAdapter readerListener)
    {
        readerListener.setLicenseProvider(this);
        // A null activation port falls back to "8080".
        port = activationPort == null ? "8080" : activationPort;
        licenseReaderListener = readerListener;
        // Reset runs the abstract hooks from inside this constructor, so field initializers
        // declared in a subclass have not run yet when those hooks execute.
        reset();
    }

    /**
     * Restores the counts to their start values and reloads counts and product info through the
     * subclass hooks; synchronized with verifyLicense and the other locked methods.
     */
    protected synchronized void  reset()
    {
        cpusCount = null;
        coresCount = null;
        environmentType = null;
        licenseTime = 0;
        usersCount = 0;
        executionsCount = null;
        oem = null;
        awsAccountId = null;
        awsProductCode = null;

        // The emptiness check stops repeated resets from adding the same names again.
        if (ALLOWED_PROPERTIES.isEmpty())
        {
            ALLOWED_PROPERTIES.add("com.brirenex.cpus");
            ALLOWED_PROPERTIES.add("com.brirenex.cores");
            ALLOWED_PROPERTIES.add("com.brirenex.oem");
            ALLOWED_PROPERTIES.add("com.brirenex.users");
            ALLOWED_PROPERTIES.add("com.brirenex.envtype");
            ALLOWED_PROPERTIES.add("com.brirenex.executions");
            ALLOWED_PROPERTIES.add("com.brirenex.awsprodcode");
            ALLOWED_PROPERTIES.add("com.brirenex.awsacctid");
        }


        // Counts are loaded before product info, and both run before the license check below.
        loadLicenseCounts();
        loadProductInfo();

        // Features and secret storages depend on the host holding a license, so with no host or no
        // license both are skipped.
        if (licenseHost != null && licenseHost.getLicense() != null) {
            loadLicenseFeatures();

            // instantiate the secret storage associated with this product
            addSecretStorages();
        }
    }

    protected abstract void loadProductInfo();

    protected abstract void loadLicenseFeatures();

    /**
     * Registers a file-based storage first and then a preferences-based one on the license host;
     * this needs a non-null licenseHost.
     */
    protected void addSecretStorages()
    {
        addFileSecretStorage();
        addPreferencesSecretStorage();
    }

    private void addFileSecretStorage()
    {
        // Subclasses change the storage file name by overriding getSecretStorageBaseFileName
        // rather than this private method.
        String fileName = getSecretStorageBaseFileName();

        SyncFileSecretStorage secretStorage = new SyncFileSecretStorage(null, fileName, true, false, true);
        licenseHost.addSecretStorage(secretStorage);
    }

    private void addPreferencesSecretStorage()
    {
        PreferencesSecretStorage preferencesSecretStorage = new PreferencesSecretStorage (
                getSecretStorageBaseNodeName(), true, false);
        licenseHost.addSecretStorage(preferencesSecretStorage);
    }

	protected abstract void loadLicenseCounts();

    /*
     * get the base file name to used for the file based secret storage container.
     */
    protected String getSecretStorageBaseFileName()
    {
        return ".jslic";
    }

    /*
     * get the base node name to used for the preference based secret storage container.
     */
    protected String getSecretStorageBaseNodeName()
    {
        return "jrslic";
    }

    /**
     * Returns 0 when the property is missing, empty or not an integer, so a stored "0" looks the
     * same as an absent value; for example "12" gives 12 and "abc" gives 0 with a debug message.
     */
    protected int getIntProperty(License license, String propertyName)
    {
    	String propertyValue = license.getProperty(propertyName, null);
        if ((propertyValue != null) && (propertyValue.length() > 0))
        {
            try {
                return Integer.parseInt(propertyValue);
            } catch (NumberFormatException ex)
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("Invalid " + propertyName + " property value \"" + propertyValue + "\", ignoring");
            }
        }
        return 0;
    }

    /**
     * An empty value is returned as null, so callers only have to test for null.
     */
    protected String getStringProperty(License license, String propertyName)
    {
    	String propertyValue = license.getProperty(propertyName, null);
        if ((propertyValue != null) && (propertyValue.length() > 0)) {
            return propertyValue;
        }
        return null;
    }

    /**
     * Works out the location lazily; an empty folder triggers initLicenseLocation, which also sets
     * licenseFileName again.
     */
    protected String getLicenseFolder()
    {
        if (StringUtils.isNotEmpty(licenseFolder))
            return licenseFolder;

        initLicenseLocation();
        return licenseFolder;
    }

    /**
     * Candidates in order: the name in the js.license.filename system property, then
     * jasperserver.license, then jasperreports.license; returns null when none of them exists in
     * the folder.
     */
    protected String findLicenseFileName(String folderName)
    {
        String propLicenseFileName = System.getProperty("js.license.filename");
        if (licenseFileExists(folderName, propLicenseFileName))
            return propLicenseFileName;

        if (licenseFileExists(folderName, jasperServerLicenseFileName))
            return jasperServerLicenseFileName;

        if (licenseFileExists(folderName, jasperReportsLicenseFileName))
            return jasperReportsLicenseFileName;

        return null;
    }

    private boolean licenseFileExists(String folderName, String fileName)
    {
        return new File(folderName + File.separator + fileName).exists();
    }

    /**
     * Folder candidates in order: the js.license.directory system property, then the servlet
     * context's WEB-INF real path, then user.home. A folder that exists but holds no license file
     * leaves licenseFileName null, so the home folder wins; for example, an existing but empty
     * js.license.directory falls through to user.home with jasperserver.license as the default
     * name.
     */
    protected void initLicenseLocation()
    {


        licenseFolder = null;
        licenseFileName = null;

        setLicenseFolderIfValid(System.getProperty("js.license.directory"));

        // The context can be null, and getRealPath can return null; isValidFolder treats a null or
        // empty path as invalid.
        ServletContext context = LicenseBean.getInstance().getServletContext();
        if ((licenseFolder == null) && (context != null))
            setLicenseFolderIfValid(context.getRealPath("/WEB-INF/"));


        // Either value being empty drops both the folder and the name found so far.
        if (StringUtils.isEmpty(licenseFileName) || StringUtils.isEmpty(licenseFolder))
        {
            licenseFolder = System.getProperty("user.home");
            licenseFileName = findLicenseFileName(licenseFolder);

            if (StringUtils.isEmpty(licenseFileName))
                licenseFileName = jasperServerLicenseFileName;
        }


        if (LOG.isDebugEnabled())
        {
            LOG.debug("Using license folder: " + licenseFolder);
            LOG.debug("Using license file:" + licenseFileName);
        }
    }

    private void setLicenseFolderIfValid(String folder)
    {
        if (isValidFolder(folder))
        {
            licenseFolder = folder;
            licenseFileName = findLicenseFileName(folder);
        }
    }


    /**
     * A folder is valid only when the path is non-empty and names an existing directory.
     */
    private boolean isValidFolder(String folder)
    {
        return StringUtils.isNotEmpty(folder) && new File(folder).isDirectory();
    }

    /**
     * Returns at once; activateLicense runs on a new thread named "License activation thread" and
     * does not hold this object's lock unless the subclass takes it.
     */
    protected synchronized void activateLicenseAsync(final String licenseKey)
    {
        if (activationThread != null)
            return;

        activationThread = new Thread(new Runnable() {
            public void run()
            {
                activateLicense(licenseKey);
            }
        }, "License activation thread");
        activationThread.start();
    }

    protected abstract void activateLicense(String licenseKey);


    /**
     * Needs a non-null license. A blank email or name is replaced by a placeholder, while title,
     * company, city, country, state and zip default to empty strings.
     */
    protected Customer getCustomer() {
        License license = getLicense();
        Customer customer = new Customer();
        customer.setEmail(StringUtils.isNotBlank(license.getProperty(License.PROPERTY_EMAIL, "")) ? license
                .getProperty(License.PROPERTY_EMAIL, "") : "notavailable@notavailable.com");
        customer.setFirstName(StringUtils.isNotBlank(license.getProperty(License.PROPERTY_FIRST_NAME, "")) ? license
                .getProperty(License.PROPERTY_FIRST_NAME, "") : "n/a");
        customer.setLastName(StringUtils.isNotBlank(license.getProperty(License.PROPERTY_LAST_NAME, "")) ? license
                .getProperty(License.PROPERTY_LAST_NAME, "") : "n/a");
        LOG.debug("license info: e(" + customer.getEmail() + "), f(" + customer.getFirstName() + "), l("
                + customer.getLastName() + "), #(" + license.getLicenseNumber() + ")");

        customer.setTitle(license.getProperty(License.PROPERTY_TITLE, ""));
        customer.setCompany(license.getProperty(License.PROPERTY_COMPANY, ""));
        customer.setCity(license.getProperty(License.PROPERTY_CITY, ""));
        customer.setCountry(license.getProperty(License.PROPERTY_COUNTRY, ""));
        customer.setState(license.getProperty(License.PROPERTY_STATE, ""));
        customer.setZip(license.getProperty(License.PROPERTY_ZIP, ""));

        return customer;
    }

    /**
     * Asks the host to check the license for this product's id and version, then accepts only a
     * valid license state; when awsProductCode is set the AWS check must pass too. A rejected
     * license keeps whatever error message is already set.
     */
    public synchronized boolean verifyLicense(boolean aForceLicenseRead) {
        licenseHost.checkLicense(productInfo.getID(), productInfo.getMajorVersion(),
                productInfo.getMinorVersion(), aForceLicenseRead);

        boolean licenseAccepted = isLicenseValid();
        if (isLicenseAws())
            licenseAccepted &= isAwsLicenseValid();

        if (licenseAccepted)
            setLicenseError(null, null);

        return licenseAccepted;
    }

    /**
     * Checks in order: the testing account id off EC2, then the product code, then the account id;
     * the first match accepts, and if none matches the LIC_016_license.aws.invalid key is set.
     */
    private boolean isAwsLicenseValid()
    {
        if (!ec2MetadataClient.isEc2Instance() && isAwsTestLicense())
        {
            LOG.debug("License validated for JS internal testing");
            return true;
        }

        boolean hasProductCode = ec2MetadataClient.hasAwsProductCode(awsProductCode);
        if (hasProductCode)
        {
            LOG.debug("License validated with product code");
            return true;
        }

        boolean hasAcctId = ec2MetadataClient.hasAwsAccountId(awsAccountId);
        if (hasAcctId)
        {
            LOG.debug("License validated with account id");
            return true;
        }

        setLicenseError("LIC_016_license.aws.invalid", null);
        return false;
    }

    private boolean isAwsTestLicense()
    {
        return awsAccountId.equals("js_ami_internal_testing");
    }

    /**
     * Reads the whole license stream into memory; any read error is logged at debug level and
     * gives null, and the stream is closed in both cases.
     */
    protected byte[] getLicenseContents() {
        InputStream inputStream = licenseReader.getLicenseInputStream();
        try {
            byte[] bytes = null;
            bytes = StreamUtil.readData(inputStream);
            return bytes;
        } catch (Exception ex) {
            LOG.debug("Error reading license from input stream", ex);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                LOG.debug("Error closing license input stream", ex);
            }
        }
        return null;
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the activated license was saved.
     */
    protected void saveActivatedLicense(byte[] activatedLicenseBytes) {
        OutputStream outputStream = null;
        boolean closed = false;
        try {
            outputStream = licenseReader.getLicenseOutputStream();
            if (outputStream != null) {
                InputStream inputStream = new ByteArrayInputStream(activatedLicenseBytes);
                StreamUtil.pipeData(inputStream, outputStream);
                // Marked closed before calling close so the finally block does not close the
                // stream a second time.
                closed = true;
                outputStream.close();
            } else {
                LOG.debug("Could not save activated license, no output stream");
            }
        } catch (Exception ex) {
            LOG.debug("Error writing activated license file", ex);
        } finally {
            if (!closed && outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException oe) {
                    ;
                }
            }
        }
    }


    /**
     * A missing license is invalid; otherwise the result depends only on the license state.
     */
    public boolean isLicenseValid()
    {
        License license = getLicense();
        return (license != null) && isLicenseStateValid(license);
    }

    private void setLicenseError(String message, Object[] arguments)
    {
        licenseErrorMessage = message;
        licenseErrorArguments = arguments;
    }

    protected void setFileStatus(String message, Object[] arguments)
    {
        fileStatusMessage = message;
        fileStatusArguments = arguments;
    }

    /**
     * Like getLicenseFolder, any empty value triggers a full location lookup that also resets the
     * folder.
     */
    protected String getLicenseFileName()
    {
        if (StringUtils.isNotEmpty(licenseFileName))
            return licenseFileName;

        initLicenseLocation();
        return licenseFileName;
    }


    @Override
    public synchronized boolean checkLicense() {
        // Forces the host to read the license again instead of using what it already holds.
        return verifyLicense(true);
    }

    @Override
    public License getLicense() {
        return licenseHost.getLicense();
    }

    @Override
    public synchronized LicenseHost getLicenseHost() {
        return licenseHost;
    }

    @Override
    public int getProductMajorVersion() {
        return productInfo.getMajorVersion();
    }

    @Override
    public int getProductMinorVersion() {
        return productInfo.getMinorVersion();
    }

    @Override
    public String getProductName() {
        return productInfo.getID();
    }

    /**
     * Feature names are joined with spaces and the result ends with one, for example "a b ".
     */
    @Override
    public String getSupportedFeatureNames() {
        StringBuilder supportedFeatureNames = new StringBuilder();

        License license = licenseHost.getLicense();
        Collection<String> featureNames = license.getProductFeatureNames();
        for (String featureName : featureNames) {
            if (license.isProductFeatureSupported(featureName)) {
                supportedFeatureNames.append(featureName);
                supportedFeatureNames.append(" ");
            }
        }

        return supportedFeatureNames.toString();
    }

    /**
     * A feature counts only when the license is valid, contains the feature and marks it
     * supported.
     */
    @Override
    public boolean isProductFeatureSupported(String feature) {
        if (!isLicenseValid())
            return false;
        License lic = licenseHost.getLicense();
        return lic.isProductFeatureInLicense(feature)
                && lic.isProductFeatureSupported(feature);
    }

    @Override
    public String getLicenseErrorMessage() {
        return licenseErrorMessage;
    }

    @Override
    public Object[] getLicenseErrorArguments() {
        return licenseErrorArguments;
    }


    @Override
    public Integer getLicenseUsersCount() {
        return usersCount;
    }


    @Override
    public Integer getLicenseCpusCount() {
        return cpusCount;
    }

    @Override
    public Integer getLicenseCoresCount() { return coresCount; }

    @Override
    public Integer getLicenseExecutionsCount() {
        return executionsCount;
    }

    @Override
    public String getLicenseEnvironmentType() {
        return environmentType;
    }

    @Override
    public boolean isLicenseOem() {
        // The OEM flag comes from loadLicenseCounts; an oem value of -1 means OEM, so a value of 0
        // gives false.
        return oem.intValue() == -1;
    }

	@Override
	public Boolean isLicenseAws() {
		// Only a non-empty product code marks the license as AWS; an account id alone does not.
		return StringUtils.isNotEmpty(awsProductCode);
	}

    /**
     * Treated as unlimited when there is no license or the copy count is 0 or Integer.MAX_VALUE;
     * for example 5 copies gives false.
     */
    public boolean isLicenseActivationUnlimited() {
        License lic = getLicense();

        if (lic == null)
            return true;

        int numCopies = lic.getNumberCopies();
        if (numCopies == 0 || numCopies == Integer.MAX_VALUE)
            return true;

        return false;
    }

    protected String getProductEditionId()
    {
           String edition = null;

           License license = getLicense();

           if (license != null) {
                edition = license.getProductEdition();
            }

           return edition;
    }

    @Override
    public Collection<String> getProductFeatureNames() {
    	return licenseHost.getLicense().getProductFeatureNames();
    }

    /**
     * A null license passes. A license whose version is newer than the product fails with an error
     * key: license 7.2 against product 7.1 fails, while 6.9 against 7.1 passes. The edition must
     * then match one of LicenseManager.ProductEdition's editions by its string form.
     */
    protected boolean isLicenseCompatible(License license)
    {
        if (license == null)
            return true;

        int licMajorVersion = license.getProductMajorVersion();
        int licMinorVersion = license.getProductMinorVersion();
        int prodMajorVersion = productInfo.getMajorVersion();
        int prodMinorVersion = productInfo.getMinorVersion();
        if ((licMajorVersion > prodMajorVersion)
                || ((licMajorVersion == prodMajorVersion) && (licMinorVersion > prodMinorVersion)))
        {
            setLicenseError("LIC_016_license.version.invalid", null);
            return false;
        }

        // Any non-empty property under the com.brirenex prefix that is not in ALLOWED_PROPERTIES
        // rejects the license, and no error message is set for it.
        Iterator<String> props = license.getPropertyNames().iterator();
        while (props.hasNext())
        {
            String prop = props.next();
            if (prop.startsWith("com.brirenex"))
            {
                String value = license.getProperty(prop, null);
                if (StringUtils.isNotEmpty(value))
                {
                    if (!ALLOWED_PROPERTIES.contains(prop))
                        return false;
                }
            }
        }


        String edition = license.getProductEdition();
        for (LicenseManager.ProductEdition aValidEdition : LicenseManager.ProductEdition.getEditions()) {
            if (edition.equals(aValidEdition.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * State 2 is accepted on its own; states 5 and 6 are accepted only when activation is
     * unlimited, and any other state is rejected.
     */
    private boolean isLicenseStateValid(License license)
    {
        boolean isLicenseValid = false;

        if (license == null)
            return false;

        int licState = license.getLicenseState();
        switch (licState) {
            case 2:
                isLicenseValid = true;
                break;
            case 5:
            case 6:
                if (isLicenseActivationUnlimited())
                    isLicenseValid = true;
                break;
            default:
                break;
        }
        return isLicenseValid;
    }

    @Override
    public String getLicenseReaderFileLocation() {
        // Reports the location the license reader uses, which may differ from the folder and file
        // chosen by initLicenseLocation.
        return licenseReader.getLicenseFileLocation();
    }

    @Override
    public String getFileStatusMessage() {
        return fileStatusMessage;
    }

    @Override
    public Object[] getFileStatusArguments() {
        return fileStatusArguments;
    }
}
