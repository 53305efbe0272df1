package com.brirenex.ji.ja.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the texts of the Mondrian resource definitions (mondrian/olap/MondrianResource*.properties
 * on the classpath) once per locale. A locale string like "de_DE" is looked up in
 * MondrianResource_de_DE, then MondrianResource_de, then MondrianResource; the first file that
 * holds the key gives the text.
 */
public class MondrianResourceParser {

     private static Log log = LogFactory.getLog(MondrianResourceParser.class);

     private static final String RESOURCE_BASE = "mondrian/olap/MondrianResource";

     private static final MondrianResourceParser INSTANCE = new MondrianResourceParser();

     // one properties file per suffix ("", "_de", "_de_DE"), empty when the file is missing
     private final Map<String, Properties> bundles = new ConcurrentHashMap<String, Properties>();

     public static MondrianResourceParser instance() {
          return INSTANCE;
     }

     /**
      * The text is null when no resource file knows the key.
      */
     public MondrianExceptionResource getResource(String localeString, String key) {
          for (String suffix : getSuffixes(localeString)) {
               String text = getBundle(suffix).getProperty(key);
               if (text != null) {
                    return new MondrianExceptionResource(key, text);
               }
          }
          log.debug("No Mondrian resource text for key " + key + " and locale " + localeString);
          return new MondrianExceptionResource(key, null);
     }

     private List<String> getSuffixes(String localeString) {
          List<String> suffixes = new ArrayList<String>();
          if (localeString != null && localeString.length() > 0) {
               String[] parts = localeString.split("_");
               for (int i = parts.length; i > 0; i--) {
                    StringBuilder suffix = new StringBuilder();
                    for (int j = 0; j < i; j++) {
                         suffix.append('_').append(parts[j]);
                    }
                    suffixes.add(suffix.toString());
               }
          }
          suffixes.add("");
          return suffixes;
     }

     private Properties getBundle(String suffix) {
          Properties bundle = bundles.get(suffix);
          if (bundle == null) {
               bundle = new Properties();
               String name = RESOURCE_BASE + suffix + ".properties";
               InputStream in = MondrianResourceParser.class.getClassLoader().getResourceAsStream(name);
               if (in != null) {
                    try {
                         bundle.load(in);
                    } catch (IOException e) {
                         log.warn("Cannot read " + name, e);
                    } finally {
                         try {
                              in.close();
                         } catch (IOException e) {
                              // nothing left to do
                         }
                    }
               }
               bundles.put(suffix, bundle);
          }
          return bundle;
     }

     /**
      * One resource definition: its key and the message text (a MessageFormat pattern).
      */
     public static class MondrianExceptionResource {

          private final String key;
          private final String text;

          public MondrianExceptionResource(String key, String text) {
               this.key = key;
               this.text = text;
          }

          public String getKey() {
               return key;
          }

          public String getText() {
               return text;
          }
     }
}
