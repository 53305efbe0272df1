/*
 * Stand-in for org.openqa.selenium.phantomjs.PhantomJSDriver, the driver of the headless browser (PhantomJS) that
 * renders a dashboard page to an image. There is no browser: a page "renders" at once (its body carries the class
 * "rendered") to a blank white PNG of the window size, drawn with java.awt. Only the members that the parts call.
 */
package org.openqa.selenium.phantomjs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;

public class PhantomJSDriver {

    private Dimension size = new Dimension(400, 300);
    private String currentUrl;

    public PhantomJSDriver(PhantomJSDriverService service, Capabilities capabilities) {
    }

    public Options manage() {
        return new Options();
    }

    public void get(String url) {
        currentUrl = url;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public WebElement findElementByTagName(String tagName) {
        return new RemoteWebElement() {
            @Override
            public String getAttribute(String name) {
                return "class".equals(name) && currentUrl != null ? "rendered" : "";
            }
        };
    }

    public <X> X getScreenshotAs(OutputType<X> target) {
        BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, size.getWidth(), size.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new WebDriverException(e);
        }
        return target.convertFromPngBytes(png.toByteArray());
    }

    public void close() {
    }

    public void quit() {
    }

    public class Options {
        public Window window() {
            return new Window();
        }

        public Timeouts timeouts() {
            return new Timeouts();
        }
    }

    public class Window {
        public void setSize(Dimension targetSize) {
            size = targetSize;
        }
    }

    public class Timeouts {
        public Timeouts pageLoadTimeout(long time, TimeUnit unit) {
            return this;
        }
    }
}
