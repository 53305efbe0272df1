/*
 * Converts dashboard repository resources to and from ResourceDescriptors. doGet flattens the
 * DashboardState into a child descriptor through adhocStateToRD, then adds one descriptor per
 * referenced resource. updateResource goes the other way: a "dashboardState" child is parsed back
 * by rdToAdhocState and each "reference" child becomes a ResourceReference. The writer and the
 * parser share a text format: frames as "name,class,key=value;\n", dashboard properties as
 * "key=value;\n", with dashFrameSource URL-encoded in UTF-8 and dashFrameURI left out. A change to
 * either side must be made on the other as well.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.DashboardClickableFrame;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardCustomContentFrame;
import com.brirenex.ji.adhoc.DashboardFrame;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardResourceImpl;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.DashboardTextFrame;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class DashboardHandler extends AbstractMTResourceHandler {
    private static final Log log = LogFactory.getLog(DashboardHandler.class);

    /**
     * The casts require a DashboardResourceImpl whose state is a DashboardState; anything else
     * fails with ClassCastException. The state descriptor is added first, then the references in
     * the order getResources returns them.
     */
    protected void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        DashboardResourceImpl dashboardResource = (DashboardResourceImpl) resource;
        ResourceDescriptor childRD = adhocStateToRD((DashboardState) dashboardResource.getAdhocState(), descriptor);
        log.debug("adhocstate was added to resource descriptor");
        descriptor.getChildren().add(childRD);
        descriptor.setWsType("dashboard");
        descriptor.setHasData(false);
        for (ResourceReference reference : dashboardResource.getResources()) {
            childRD = getResourcesManagementRemoteService().createResourceDescriptor(reference, null);
            descriptor.getChildren().add(childRD);
        }
        log.debug("resource references were added to resource descriptor");
    }

    /**
     * ADHOC_FRAMES holds one "frameName,frameClass,key=value;" line per frame property, for
     * example "f1,com.brirenex.ji.adhoc.DashboardTextFrame,width=200;". ADHOC_PROPERTIES holds
     * "key=value;" lines. rdToAdhocState splits on these separators.
     */
    private ResourceDescriptor adhocStateToRD(DashboardState dashboardState, ResourceDescriptor descriptor) {
        try {
            ResourceDescriptor childRD = new ResourceDescriptor();

            StringWriter propertiesWriter = new StringWriter();
            StringWriter framesWriter = new StringWriter();

            childRD.setLabel(dashboardState.getTitle());
            childRD.setWsType("dashboardState");
            childRD.setResourceType("dashboardState");
            // The state descriptor's parent folder is the dashboard's own URI, and it takes the
            // dashboard's creation date.
            childRD.setParentFolder(descriptor.getUriString());
            childRD.setCreationDate(descriptor.getCreationDate());

            // These four scalar fields are stored as separate named properties, which
            // rdToAdhocState reads back by the same names.
            childRD.setResourceProperty("ADHOC_THEME",dashboardState.getTheme());
            childRD.setResourceProperty("ADHOC_PAPER_SIZE",dashboardState.getPaperSize());
            childRD.setResourceProperty("ADHOC_TITLE",dashboardState.getTitle());
            childRD.setResourceProperty("ADHOC_PAGE_ORIENTATION", dashboardState.getPageOrientation());

            List<DashboardFrame> frames = new ArrayList<DashboardFrame>();
            frames = dashboardState.getAllFrames();

            // One line is written per frame property, so a frame with three properties yields
            // three lines that repeat its name and class.
            for (DashboardFrame frame: frames) {
                Map frameProperties = frame.getPropertyMap();
                for (Map.Entry<String, String> frameProperty: (Set<Map.Entry<String, String>>) frameProperties.entrySet()) {
                    // dashFrameURI is not written at all, so a state rebuilt by rdToAdhocState has
                    // no such entry.
                    if (frameProperty.getKey().equals("dashFrameURI")) {
                        continue;
                    } else if ("dashFrameSource".equals(frameProperty.getKey())) {
                        // Only this value is URL-encoded, because it can hold characters that the
                        // parser splits on. For example, "a;b=c" becomes "a%3Bb%3Dc". Other values
                        // are written raw, so a ";" in one of them would cut its entry in two when
                        // it is read back.
                        framesWriter.append(frame.getName()+","+frame.getClass().getName()+","+frameProperty.getKey()+"="+URLEncoder.encode(frameProperty.getValue(), "UTF-8") + ";\n");
                    } else {
                        framesWriter.append(frame.getName()+","+frame.getClass().getName()+","+frameProperty.getKey()+"="+frameProperty.getValue() + ";\n");
                    }
                }
            }
            childRD.setResourceProperty("ADHOC_FRAMES", framesWriter.toString());
            //package the dashboard properties
            for (Map.Entry<String, String> property: (Set<Map.Entry<String, String>>) dashboardState.getPropertyMap().entrySet()) {
                // Written raw, like the frame values other than dashFrameSource; the reader splits
                // on ";" and at the first "=".
                propertiesWriter.append(property.getKey() + "=" + property.getValue() + ";\n");
            }
            childRD.setResourceProperty("ADHOC_PROPERTIES" , propertiesWriter.toString());

            return childRD;
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    @Override
    protected void updateResource(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        // Resources of any other type are left untouched, and the superclass update is not run for
        // them.
        if (resource instanceof DashboardResourceImpl) {
            super.updateResource(resource, descriptor, options);
            DashboardResourceImpl slResource = (DashboardResourceImpl) resource;

            List<ResourceDescriptor> childRDs = descriptor.getChildren();

            // Children with other wsTypes are ignored. If several "dashboardState" children are
            // present, the last one's state wins.
            for (ResourceDescriptor childRD: childRDs) {
                if ("dashboardState".equals(childRD.getWsType())) {
                    slResource.setAdhocState(rdToAdhocState(childRD));
                    log.debug("adhoc state was process successfully");
                } else if ("reference".equals(childRD.getWsType())) {
                    ResourceReference resourceReference = new ResourceReference(childRD.getReferenceUri());
                    // References are appended to the list the resource already holds; nothing is
                    // cleared first.
                    slResource.getResources().add(resourceReference);
                }
            }
            log.debug("dashboard resource was created successfully" + slResource.getName());
        }
    }

    //utility method that reads the descriptor's properties; frame entries are written as frameName,frameClass,key=value
    //and are collected into the multiValue map necessary to create frames
    private AdhocState rdToAdhocState(ResourceDescriptor rd) {
        // Groups every "key,value" attribute string under a composite "class,name" key, so all the
        // lines of one frame collect into one entry before that frame is built.
        MultiValueMap frameAttributeMap = new MultiValueMap();
        Object frame = null;

        DashboardState dState = new DashboardState();

        try {
            List<ResourceProperty> resourceProperties = rd.getProperties();
            // Unknown property names are skipped. Each branch sets its own fields, so the order of
            // the properties does not matter.
            for (ResourceProperty rp: resourceProperties) {
                if (rp.getName().equals("ADHOC_THEME")) {
                    dState.setTheme(rp.getValue());
                } else if (rp.getName().equals("ADHOC_PAPER_SIZE")) {
                    dState.setPaperSize(rp.getValue());
                } else if (rp.getName().equals("ADHOC_TITLE")) {
                    dState.setTitle(rp.getValue());
                } else if (rp.getName().equals("ADHOC_PAGE_ORIENTATION")) {
                    dState.setPageOrientation(rp.getValue());
                } else if (rp.getName().equals("ADHOC_PROPERTIES")) {
                    // The value is split on ";" as written, without URL-decoding; trimming drops the "\n" after the
                    // last ";", which would otherwise be a last token without "=".
                    String properties = rp.getValue().trim();

                    StringTokenizer strTok = new StringTokenizer(properties, ";");

                    while(strTok.hasMoreTokens()) {
                        String property = strTok.nextToken();
                        // Example: "title=Sales;\nlayout=grid;\n" trims to tokens "title=Sales"
                        // and "\nlayout=grid", and the later key trim removes the "\n". A token
                        // without "=" makes indexOf return -1, and substring then throws
                        // StringIndexOutOfBoundsException.
                        String key = property.substring(0,property.indexOf("="));
                        // The value runs from the first "=" to the end, so "a=b=c" gives key "a"
                        // and value "b=c".
                        String value = property.substring(property.indexOf("=")+"=".length(), property.length());
                        dState.getPropertyMap().put(key.trim(), value.trim());
                    }
                    log.debug("finished processing " +dState.getPropertyMap().size()+ " properties");
                } else if (rp.getName().equals("ADHOC_FRAMES")) {
                    // trimmed like the properties: the "\n" after the last ";" is no frame entry
                    String frames = rp.getValue().trim();
                    StringTokenizer strTok = new StringTokenizer(frames, ";");
                    while (strTok.hasMoreTokens()) {
                        // Example: the token
                        // "\nf1,com.brirenex.ji.adhoc.DashboardTextFrame,width=200" yields name
                        // "f1" (trimmed), class "com.brirenex.ji.adhoc.DashboardTextFrame", key
                        // "width" and value "200". A token missing either comma or the "=" throws
                        // StringIndexOutOfBoundsException.
                        String frameEntry = strTok.nextToken();

                        //get frame name
                        String frameName = frameEntry.substring(0,frameEntry.indexOf(",")).trim();
                        frameEntry = frameEntry.substring(frameEntry.indexOf(",")+",".length());

                        //get frame class
                        String frameClassName = frameEntry.substring(0,frameEntry.indexOf(",")).trim();
                        frameEntry = frameEntry.substring(frameEntry.indexOf(",")+",".length());


                        //get the frame attributes
                        String key = frameEntry.substring(0,frameEntry.indexOf("="));
                        // The key is not trimmed, and the value keeps any commas and later "="
                        // signs.
                        String value = frameEntry.substring(frameEntry.indexOf("=")+"=".length(), frameEntry.length());

                        if (frameName == null || frameName == "" || frameClassName == null || frameClassName == "" ||
                            key == null || key == "" || value == null || value == "") {
                            //if any of the above values is missing then we can't populate the respective hashmap and throw an error
                            throw new IllegalStateException("error while processing frames. values can not be null. frameName: " +frameName+ ", frameClassName: "+ frameClassName+ ", key: "+ key+ ", value: " + value);
                        } else {
                            //map the frame attribute pairs to the frame name
                            String keyValue = key + ","+ value;
                            // For example, the stored entry is
                            // "com.brirenex.ji.adhoc.DashboardTextFrame,f1" mapped to
                            // "width,200". Both are split again at their first comma below.
                            frameAttributeMap.put(frameClassName+","+frameName,keyValue);
                        }
                    }

                    // MultiValueMap.size counts keys, so this logs the number of distinct frames,
                    // not the number of attribute lines.
                    log.debug("finished processing " +frameAttributeMap.size()+ " frames");

                    //now that we have the frame data correctly populated we will create the respective frames
                    for (Object rawEntry: frameAttributeMap.entrySet()) {
                        Map.Entry entry = (Map.Entry) rawEntry;
                        frame = null;

                        String attKey = (String) entry.getKey();

                        // Holds every "key,value" string read for this frame, in the order it was
                        // read.
                        Collection<String> attributes = (Collection<String>) entry.getValue();

                        //get frame params
                        String frameClassName = attKey.substring(0,attKey.indexOf(","));
                        String frameName = attKey.substring(attKey.indexOf(",")+",".length(),attKey.length());

                        // Only these five class names are recognized. Each frame is built with
                        // dState as its owner, and any other class name leads to the
                        // IllegalStateException below.
                        if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardControlFrame")) {//is it a ControlFrame

                            frame = new DashboardControlFrame(dState, frameName);
                        } else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardContentFrame")) {//is it a Content frame
                            frame = new DashboardContentFrame(dState, frameName);
                        } else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardCustomContentFrame")) {//is it a custom content frame
                            frame = new DashboardCustomContentFrame(dState, frameName);
                        } else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardClickableFrame")) {//is it a clickableframe?
                            frame = new DashboardClickableFrame(dState, frameName);
                        } else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardTextFrame")) {//is it a textframe?
                            frame = new DashboardTextFrame(dState, frameName);
                        }

                        if (frame != null && frameClassName != null) {//frame is null when the frame class is not recognized
                            for (String keyValue: attributes) {
                                // Split at the first comma only, so a value such as "a,b" stays
                                // whole; keys cannot contain commas.
                                String key = keyValue.substring(0,keyValue.indexOf(","));
                                String value = keyValue.substring(keyValue.indexOf(",") + ",".length(), keyValue.length());
                                if ("dashFrameSource".equals(key)) {
                                    // Reverses the URL-encoding that adhocStateToRD applies to
                                    // this key alone.
                                    value = URLDecoder.decode(value,"UTF-8");
                                }
                                ((DashboardFrame) frame).getPropertyMap().put(key, value);
                            }

                            // The frame is added only after all its properties are set.
                            dState.addFrame((DashboardFrame) frame);//add the built frame to the dashboard state
                        } else {
                            throw new IllegalStateException("could not build frame with the following paramenters: frameClassName: "+frameClassName+ ", frameName: "+ frameName + ", frame: " + frame);
                        }
                    }
                }
            }

            return dState;
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Reports the DashboardResource type this handler is matched to, while doGet and
     * updateResource work on DashboardResourceImpl.
     */
    public Class getResourceType() {
        return DashboardResource.class;
    }
}
