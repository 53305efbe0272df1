/*
 * Stand-in for the host server's mail service (com.brirenex.jasperserver), the bean "mailService" behind MailService.
 * This program has no mail server: each notification is written to the log.
 */
package com.brirenex.jasperserver.war.mail.impl;

import com.brirenex.jasperserver.war.mail.MailService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingMailService implements MailService {

    private static final Log log = LogFactory.getLog(LoggingMailService.class);

    public void sendEmailNotification(String subject, String body, String recipients) {
        log.info("Mail to " + recipients + ": " + subject + "\n" + body);
    }
}
