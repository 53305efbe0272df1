/*
 * Stand-in for com.brirenex.jasperserver.war.mail.MailService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.mail;

public interface MailService {

    void sendEmailNotification(String subject, String body, String recipients);
}
