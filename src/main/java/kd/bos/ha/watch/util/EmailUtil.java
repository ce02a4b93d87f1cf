/*
 * Sends one plain-text UTF-8 email per call over SMTP. It builds a fresh session from the
 * EmailConfig on each call and logs in with the configured user name and password.
 */
package kd.bos.ha.watch.util;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import kd.bos.ha.watch.action.spi.EmailConfig;

public class EmailUtil {

    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * 通过 SMTP 发送邮件
     * @param to 收件人，多个以 , 或 ; 分隔
     */
    public static void sendMail(String to, String subject, String content, EmailConfig config) throws MessagingException {
        // A timeout of 0 or below, including the unset default, becomes 10000 ms. The same value
        // is used for both the connect timeout and the read timeout.
        int timeout = config.getTimeout() <= 0 ? DEFAULT_TIMEOUT : config.getTimeout();
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getMailHost());
        props.put("mail.smtp.port", String.valueOf(config.getPort()));
        props.put("mail.smtp.auth", "true");
        // SSL is turned on or off purely from the config flag, written as the text "true" or
        // "false".
        props.put("mail.smtp.ssl.enable", String.valueOf(config.isUseSSL()));
        props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));
        props.put("mail.smtp.timeout", String.valueOf(timeout));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(config.getSender()));
        // Semicolons become commas before parsing, so a list like x;y is read as x,y. A malformed
        // address makes parse throw AddressException, which is a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
        message.setSubject(subject, "UTF-8");
        message.setText(content, "UTF-8");
        message.setSentDate(new Date());
        // Opens the connection, logs in with these credentials, sends the message and closes. Any
        // failure reaches the caller as a MessagingException.
        Transport.send(message, config.getUserName(), config.getPassword());
    }
}
