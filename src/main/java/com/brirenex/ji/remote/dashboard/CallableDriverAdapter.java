/*
 * Renders a dashboard in a headless PhantomJS browser and returns a PNG screenshot of it as bytes.
 * The constructor starts the browser, sized to the requested width and height. call() picks a
 * page: the exporter page when markup is supplied, otherwise the viewer page with login
 * credentials in the query. It loads that page and polls once a second until the body is marked
 * rendered or the wait budget runs out. It then crops the screenshot. The driver is handed to
 * DriverUtilizer in call()'s finally block, so a second call on the same instance would use a
 * driver already queued for closing.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.security.SystemLoggedInUserStorage;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;

public class CallableDriverAdapter implements Callable<CallableDriverAdapter.ByteArrayWrapper> {
    private PhantomJSDriver driver;
    private DashboardExportExecution params;
    private DriverUtilizer driverUtilizer;
    private String baseUrl;
    /**
     * Created once per instance; call() fills its value and returns this same object.
     */
    private ByteArrayWrapper wrapper = new ByteArrayWrapper();
    /**
     * Goes from 0 to 5 after the driver starts, to 10 once the page is requested, then to 10 or
     * 100 from each polling round.
     */
    private int progress = 0;
    /**
     * Counts one-second polling rounds. Zero skips polling entirely. A negative value never
     * reaches zero by counting down in practice, so only the rendered state ends the wait.
     */
    private int maxWaitTime;
    private User owner;
    private UserAndRoleConfiguration configuration;
    private SystemLoggedInUserStorage systemLoggedInUserStorage;

    /**
     * Mutable holder for the PNG bytes that call() produces.
     */
    public static class ByteArrayWrapper {
        public byte[] value;
    }

    /**
     * Building an instance already launches a PhantomJS process through initDriver, so an instance
     * that is never called still needs dispose() to release it.
     */
    public CallableDriverAdapter(DashboardExportExecution data,
                                 String baseUrl, String phantomExec,
                                 int maxWaitTime, DriverUtilizer driverUtilizer,
                                 User runAs, UserAndRoleConfiguration configurationBean, SystemLoggedInUserStorage systemLoggedInUserStorage) {
        this.params = data;
        this.baseUrl = baseUrl;
        this.driverUtilizer = driverUtilizer;
        this.owner = runAs;
        this.configuration = configurationBean;
        this.systemLoggedInUserStorage = systemLoggedInUserStorage;
        this.maxWaitTime = maxWaitTime;
        // initDriver reads params for the window size, so it must stay after params is assigned.
        initDriver(phantomExec);
    }

    @Override
    public ByteArrayWrapper call() throws Exception {
        // Set only when a temporary user was stored, so the finally block removes a user only in
        // that case.
        boolean systemLoggedInUserStorageIsUsed = false;
        // These may be rewritten below, and the finally block removes the stored user using their
        // final values.
        String username = owner.getUsername();
        String password = owner.getPassword();
        try {
            String url;
            // Non-empty markup selects the exporter page, which is addressed by execution id alone
            // and carries no credentials.
            if (params.getMarkup() != null && !params.getMarkup().isEmpty()) {
                url = phantomPageUrlRender();
            } else {
                // Qualifies the login with the tenant: user "user1", tenant "t1" and separator "|"
                // give "user1|t1".
                if (owner.getTenantId() != null && !owner.getTenantId().isEmpty()) {
                    username = username + configuration.getUserNameSeparator() + owner.getTenantId();
                }
                // For externally defined users, a user is stored with a random password, and that
                // password replaces the owner's for the login URL.
                if (owner.isExternallyDefined()) {
                    User user = systemLoggedInUserStorage.storeUserWithRandomPassword(username);
                    systemLoggedInUserStorageIsUsed = true;
                    password = user.getPassword();
                }
                url = phantomPageUrlRun(username, password);
            }
            // Blocks until the page loads, or fails after the 30-second page-load timeout set in
            // initDriver.
            driver.get(url);
            progress = 10;
            waitForFinish(driver, maxWaitTime);
            wrapper.value = getFixedPhantomJSImageStream(driver.getScreenshotAs(OutputType.BYTES), params.getWidth(), params.getHeight());
        } finally {
            // Runs even when loading, waiting or cropping throws, so the temporary user is removed
            // and the driver is handed off on every path.
            if (systemLoggedInUserStorageIsUsed) {
                systemLoggedInUserStorage.removeUser(username, password);
            }
            dispose();
        }

        return wrapper;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Only queues the driver; closing happens later on the utilizer thread, and this returns
     * without waiting.
     */
    public void dispose() {
        driverUtilizer.utilize(driver);
    }


    private void initDriver(String phantomExec) {
        // new File(null) throws NullPointerException, so a missing path becomes an empty one.
        if (phantomExec == null) {
            phantomExec = "";
        }
        // A free port per instance lets several adapters run at once. The arguments accept any SSL
        // protocol, ignore certificate errors, disable the disk cache, allow local pages to reach
        // remote URLs and load images.
        driver = new PhantomJSDriver(
                new PhantomJSDriverService.Builder()
                        .usingPhantomJSExecutable(new File(phantomExec))
                        .usingAnyFreePort()
                        .usingCommandLineArguments(new String[]{"--ssl-protocol=any", "--ignore-ssl-errors=true",
                                "--disk-cache=false", "--local-to-remote-url-access=true", "--load-images=true"})
                        .build(),
                DesiredCapabilities.phantomjs());
        // The window matches the requested output size, but the screenshot may still differ, which
        // getFixedPhantomJSImageStream corrects.
        driver.manage().window().setSize(new Dimension(params.getWidth(), params.getHeight()));
        driver.manage().timeouts().pageLoadTimeout(30, TimeUnit.SECONDS);
        progress = 5;
    }

    /**
     * Sleeps one second before each check and stops early once getProgress reports 100. With max
     * 60 and a page marked rendered after 3.2 seconds, it sleeps four times. An interrupt restores
     * the flag and throws, and call()'s finally still runs.
     */
    private void waitForFinish(PhantomJSDriver driver, int max) {
        boolean wait = true;
        while (wait && max != 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for dashboard render", e);
            }
            progress = getProgress(driver);
            wait = progress != 100;
            max--;
        }
    }

    /**
     * Reports only 10 or 100. The result is 100 when the body's class attribute contains
     * "rendered" anywhere as a substring.
     */
    private int getProgress(PhantomJSDriver driver) {
        int res = 10;
        WebElement bodyElement = driver.findElementByTagName("body");
        final String classAttribute = bodyElement.getAttribute("class");
        if (classAttribute.contains("rendered"))
            res = 100;
        return res;
    }

    /**
     * Produces B/dashboard/viewer.html?_dashboardExportExecutionID=42 followed by the optional
     * parts, then the credentials and flags, then the dashboard URI in the fragment. The reference
     * size is added only when both dimensions are positive. Locale and time zone are added only
     * when non-empty, and are appended unencoded. The password, username and URI are UTF-8
     * URL-encoded, so "/d/x" becomes "#%2Fd%2Fx".
     */
    private String phantomPageUrlRun(String userName, String password) throws UnsupportedEncodingException {
        StringBuilder res = new StringBuilder(this.baseUrl);

        res.append("/dashboard/viewer.html")
                .append("?")
                .append("_dashboardExportExecutionID").append("=").append(params.getId());
        if (params.getReferenceHeight() > 0 && params.getReferenceWidth() > 0)
            res.append("&").append("dashboardReferenceHeight").append("=").append(params.getReferenceHeight())
                    .append("&").append("dashboardReferenceWidth").append("=").append(params.getReferenceWidth());

        if (params.getOutputLocale() != null && !params.getOutputLocale().isEmpty())
            res.append('&').append("userLocale").append('=').append(params.getOutputLocale());
        if (params.getOutputTimeZone() != null && !params.getOutputTimeZone().isEmpty())
            res.append('&').append("userTimezone").append('=').append(params.getOutputTimeZone());

        res
                .append("&j_password=").append(URLEncoder.encode(password, "UTF-8"))
                .append("&j_username=").append(URLEncoder.encode(userName, "UTF-8"))
                .append("&viewAsDashboardFrame=true&phantomjs=true#")
                .append(URLEncoder.encode(params.getUri(), "UTF-8"));
        return res.toString();
    }

    private String phantomPageUrlRender() {
        return new StringBuilder(this.baseUrl)
                .append("/dashboard/exporter.html")
                .append("?")
                .append("_dashboardExportExecutionID").append("=").append(params.getId())
                .append("&viewAsDashboardFrame=true&phantomjs=true")
                .toString();
    }

    /**
     * Re-encodes only when the decoded size differs from the requested one, keeping the top-left
     * region. A 1200x900 shot with 1000x800 requested yields a 1000x800 PNG, while an exact match
     * returns the original bytes untouched. If the shot is smaller in either dimension,
     * getSubimage throws.
     */
    private byte[] getFixedPhantomJSImageStream(byte[] originalStream, int originalWidth, int originalHeight) {
        byte[] result = originalStream;
        InputStream in = new ByteArrayInputStream(result);
        try {
            BufferedImage bImageFromConvert = ImageIO.read(in);
            int actualWight = bImageFromConvert.getWidth();
            int actualHeight = bImageFromConvert.getHeight();
            if (actualWight != originalWidth || actualHeight != originalHeight) {
                BufferedImage cutImage = bImageFromConvert.getSubimage(0, 0, originalWidth, originalHeight);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(cutImage, "png", baos);
                result = baos.toByteArray();
            }
            return result;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
