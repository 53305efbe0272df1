/*
 * Stand-in for org.openqa.selenium.phantomjs.PhantomJSDriverService, the service that starts the headless browser
 * (PhantomJS) for the driver. No browser process is started: the stand-in driver renders in this JVM. Only the
 * members that the parts call.
 */
package org.openqa.selenium.phantomjs;

import java.io.File;

public class PhantomJSDriverService {

    private final File executable;

    PhantomJSDriverService(File executable) {
        this.executable = executable;
    }

    public File getExecutable() {
        return executable;
    }

    public static class Builder {
        private File executable;

        public Builder usingPhantomJSExecutable(File executable) {
            this.executable = executable;
            return this;
        }

        public Builder usingAnyFreePort() {
            return this;
        }

        public Builder usingCommandLineArguments(String[] arguments) {
            return this;
        }

        public PhantomJSDriverService build() {
            return new PhantomJSDriverService(executable);
        }
    }
}
