/*
 * Reads server info once directly from the bean and once over REST, in JSON and XML.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.dto.serverinfo.ServerInfo;
import com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import org.junit.Test;

/**
 * The server info of the program's context: the PRO edition, and no licence details while no licence is valid.
 */
public class ServerInfoTest {

    @Test
    public void proEditionWithoutLicenceDetailsWhileTheLicenceIsRefused() {
        // The bean is called directly, so no request or sign-in is involved.
        ServerInfo info = InProcessRest.program().getBean("proServerInfoService", ServerInfoServiceImpl.class).getServerInfo();

        assertEquals("PRO", info.getEditionName());
        // Every licence field stays null, not empty, while the licence is refused.
        assertNull(info.getLicenseType());
        assertNull(info.getFeatures());
        assertNull(info.getExpiration());
    }

    @Test
    public void serverInfoIsServedInJsonAndXml() throws Exception {
        assertEquals("PRO", InProcessRest.call("GET", "serverInfo").json().get("editionName").asText());
        Answer xml = InProcessRest.call("GET", "serverInfo", null, "Accept", "application/xml");
        assertTrue(xml.body, xml.body.contains("<editionName>PRO</editionName>"));
        // DELETE is answered with 405.
        assertEquals(405, InProcessRest.call("DELETE", "serverInfo").status);
    }
}
