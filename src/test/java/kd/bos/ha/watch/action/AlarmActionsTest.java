/*
 * Runs each alarm action type through ActionSpiFactory with one alarm parsed from JSON and a
 * trigger that moves it from OK to ALARM with value 42. A local GreenMail SMTP server and a JDK
 * HttpServer are started once and wired in through the ha.watch.EmailConfig and ha.watch.SmsConfig
 * properties. The HTTP handlers record the last decoded body per path in posted, which tests read
 * after a run. The servers, posted, sent and the Instance paused flag are shared by all tests, so
 * some tests purge mail, remove a body or reset the flag first.
 */
package kd.bos.ha.watch.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import kd.bos.ha.HaTestSupport;
import kd.bos.ha.config.AbstractJsonParse;
import kd.bos.ha.watch.action.spi.SmsSenderSpi;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * Each action type run through ActionSpiFactory as AlarmMonitor runs it, against a local SMTP server,
 * a local SMS API and webhook endpoints, and a temporary script.
 */
class AlarmActionsTest {

    static GreenMail smtp;
    static HttpServer http;
    static String base;
    /**
     * Last request body per path, written on the server's handler threads and read by the test
     * thread; a later post to the same path replaces it.
     */
    static final Map<String, String> posted = new ConcurrentHashMap<>();
    static final List<String> sent = new ArrayList<>();

    @BeforeAll
    static void servers() throws Exception {
        smtp = new GreenMail(new ServerSetup(HaTestSupport.freePort(), "127.0.0.1", "smtp"));
        // This account must match UserName and Password in EmailConfig.
        smtp.setUser("ha@localhost", "ha", "pw");
        smtp.start();
        // Port 0 lets the system pick a free port; base is built from the bound port afterwards.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /fail answers with a nonzero errcode and an errmsg, which the webhook test expects to
        // become an Error carrying that errmsg.
        Map<String, String> answers = Map.of("/sms", "ok", "/dd", "{\"errcode\":0}", "/qywx", "{\"errcode\":0}",
                "/yzj", "{\"success\":true}", "/fail", "{\"errcode\":310000,\"errmsg\":\"keywords not in content\"}");
        answers.forEach((path, answer) -> http.createContext(path, ex -> {
            // URL-decoding makes the SMS form readable; JSON bodies go through it too, so a '+' in
            // them would turn into a space.
            posted.put(path, URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("ha.watch.EmailConfig", "MailHost=127.0.0.1,Port=" + smtp.getSmtp().getPort()
                + ",UseSSL=false,Sender=ha@localhost,UserName=ha,Password=pw,Timeout=5000");
        // Points the SMS API at the local /sms handler; clientID shows up in the posted form as
        // client_id.
        System.setProperty("ha.watch.SmsConfig", "kd.sms.apiUrl=" + base + "/sms,kd.sms.clientID=ha,kd.sms.clientPwd=pw");
    }

    @AfterAll
    static void stop() {
        smtp.stop();
        http.stop(0);
    }

    /** Builds the alarm and its action from the watch's JSON lists and runs the action as AlarmMonitor does. */
    static ActionExecResult run(String type, String config) throws Exception {
        return run(type, config, "Count");
    }

    /**
     * Builds the action with state ALARM and the given config, left out entirely when null, and an
     * alarm that names it by type; thread.count at 42 is over the threshold of 1, matching the
     * ALARM trigger.
     */
    static ActionExecResult run(String type, String config, String unit) throws Exception {
        Map<String, Object> action = new java.util.HashMap<>(Map.of("name", "act", "actionType", type, "state", "ALARM"));
        if (config != null) {
            action.put("config", config);
        }
        String alarms = "[{\"name\":\"threads\",\"category\":\"jvm\",\"metricName\":\"thread.count\",\"period\":10,"
                + "\"evaluationPeriods\":1,\"statistic\":\"Max\",\"comparisonOperator\":\"GT\",\"threshold\":1,"
                + "\"unit\":\"" + unit + "\",\"actionRefs\":[\"" + type + "\"]}]";
        // The actions list is the JSON of the single action map; the first action of the first
        // parsed alarm is the one run.
        Alarm alarm = AbstractJsonParse.jsonToAlarmList(alarms, JSONUtils.toString(List.of(action))).get(0);
        ActionTriggerData data = new ActionTriggerData();
        data.setOldState(AlarmState.OK);
        data.setNewState(AlarmState.ALARM);
        data.setTimestamp(new Date());
        data.setValues(new Double[] {42.0});
        // These dimensions fill the cluster, app and IP in messages; clientIp appears in the
        // MonitorRecord log.
        data.setDimensionMap(Map.of("appName", "app1", "clusterName", "cluster", "clientIp", "127.0.0.1"));
        return new ActionSpiFactory().get(type).execute(alarm.getActions().get(0), data, alarm);
    }

    /**
     * Captures what task writes to System.err; the old stream is restored in finally even when the
     * task throws, and autoflush pushes each println into buf.
     */
    static String stderrOf(Runnable task) {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setErr(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    static void assertResult(ActionResultEnum expected, ActionExecResult result) {
        // The action description is the failure message, so a wrong result shows the action's own
        // reason.
        assertEquals(expected, result.getActionResult(), result.getActionDesc());
    }

    @Test
    void emailGoesToEachAddressThroughSmtp() throws Exception {
        // Mailboxes are shared with the pause test, so old mail is purged first.
        smtp.purgeEmailFromAllMailboxes();
        // Two addresses separated by ';' give two received messages, and the first carries both in
        // its To header, as the last assertion checks.
        assertResult(ActionResultEnum.Success, run("Email", "{\"mail\":\"a@localhost;b@localhost\"}"));
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            assertEquals("HaWatch Alarm Message - [threads] Action:act", mail.getSubject());
            assertTrue(((String) mail.getContent()).contains("[threads]发生告警"), (String) mail.getContent());
        }
        assertEquals(2, smtp.getReceivedMessages().length);
        assertEquals("a@localhost, b@localhost", smtp.getReceivedMessages()[0].getHeader("To", ","));
    }

    @Test
    void smsPostsTheFormToTheApiOrUsesTheSenderClass() throws Exception {
        assertResult(ActionResultEnum.Success, run("Sms", "{\"phone\":\"13800000000\"}"));
        String form = posted.get("/sms");
        assertTrue(form.contains("phone=13800000000") && form.contains("client_id=ha") && form.contains("[threads]发生告警"), form);

        // With this property set, the SMS goes to the Sender class below instead of the HTTP API;
        // it is cleared in finally so later calls post to /sms again.
        System.setProperty("ha.watch.SmsSenderSpi.ext", Sender.class.getName());
        try {
            assertResult(ActionResultEnum.Success, run("Sms", "{\"phone\":\"13800000002\"}"));
        } finally {
            System.clearProperty("ha.watch.SmsSenderSpi.ext");
        }
        assertTrue(sent.get(0).startsWith("13800000002:[threads]发生告警"), sent.toString());

        // Nothing ever accepts on this socket, so a request sent through it as proxy gets no
        // answer; the SMS action must still return Error, without throwing, within 20 s.
        try (ServerSocket silentProxy = new ServerSocket(0)) {
            System.setProperty("cq.http.proxyHost", "127.0.0.1");
            System.setProperty("cq.http.proxyPort", String.valueOf(silentProxy.getLocalPort()));
            assertResult(ActionResultEnum.Error, assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> run("Sms", "{\"phone\":\"13800000003\"}")));
        } finally {
            System.clearProperty("cq.http.proxyHost");
        }
    }

    /**
     * Public and static with a no-argument constructor so it can be created from its class name;
     * it records each message in sent as phone:message.
     */
    public static class Sender implements SmsSenderSpi {
        @Override
        public void sendMessage(String phone, String message) {
            sent.add(phone + ":" + message);
        }
    }

    @Test
    void webhookPostsEachKindAndAFailedAnswerIsAnError() throws Exception {
        for (String type : List.of("dd", "qywx", "yzj")) {
            assertResult(ActionResultEnum.Success, run("Webhook", "{\"type\":\"" + type + "\",\"url\":\"" + base + "/" + type + "\"}"));
        }
        // Each kind mentions everyone in its own field: isAtAll, mentioned_mobile_list with @all,
        // or @All in the text.
        assertTrue(posted.get("/dd").contains("\"isAtAll\":true") && posted.get("/dd").contains("[threads]发生告警"));
        assertTrue(posted.get("/qywx").contains("\"mentioned_mobile_list\":[\"@all\"]"), posted.get("/qywx"));
        assertTrue(posted.get("/yzj").contains("@All\""), posted.get("/yzj"));

        // The /fail handler still answers HTTP 200, so the Error comes from the errcode in the
        // body, and its errmsg must reach the description.
        ActionExecResult failed = run("Webhook", "{\"type\":\"dd\",\"url\":\"" + base + "/fail\"}");
        assertResult(ActionResultEnum.Error, failed);
        assertTrue(failed.getActionDesc().contains("keywords not in content"), failed.getActionDesc());
    }

    @Test
    void shellAndWxShellRunTheScriptWithTheMessage() throws Exception {
        // Owner-only rwx so the script can be executed; this attribute needs a POSIX file system.
        Path script = Files.createTempFile("ha-action", ".sh", PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------")));
        // The script prints its third argument as trigger, the first 30 characters of its second
        // as alarm, and its first as msg.
        Files.writeString(script, "#!/bin/sh\nprintf 'trigger=%s alarm=%.30s msg=%s' \"$3\" \"$2\" \"$1\"\n");
        try {
            // Only the part of the description before " | " is the script output; it shows the
            // trigger data and alarm JSON were passed as third and second arguments.
            String shell = run("Shell", "{\"shellCmd\":\"" + script + "\"}").getActionDesc().split(" \\| ")[0];
            assertTrue(shell.contains("\"newState\":\"ALARM\"") && shell.contains("alarm={\"name\":\"threads\""), shell);
            assertTrue(shell.contains("msg=HaWatch\n[threads] 发生告警"), shell);

            ActionExecResult wx = run("WXShell", "{\"shellCmd\":\"" + script + "\"}");
            assertResult(ActionResultEnum.Success, wx);
            // WXShell passes only the message, so trigger and alarm print empty.
            assertTrue(wx.getActionDesc().startsWith("trigger= alarm= msg=HaWatch\n[threads] 发生告警"), wx.getActionDesc());
        } finally {
            Files.delete(script);
        }
    }

    @Test
    void monitorRecordLoggerAndIgnore() {
        // Checked exceptions from run are wrapped because a Runnable cannot throw them.
        String log = stderrOf(() -> {
            try {
                assertResult(ActionResultEnum.Success, run("MonitorRecord", null));
                assertResult(ActionResultEnum.Success, run("Logger", null, "Milliseconds"));
                assertResult(ActionResultEnum.Ignore, run("Ignore", null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(log.contains("monitor alarm record: ip=127.0.0.1, alarm=threads, metric=thread.count, state=ALARM"), log);
        // With unit Milliseconds the threshold of 1 is printed as 1.0 with the milliseconds unit.
        assertTrue(log.contains("LoggerSpi:[threads]发生告警") && log.contains("阈值: 最大>1.0毫秒"), log);
    }

    @Test
    void pauseAndResumeChangeThePausedFlagAndSendSmsAndMail() throws Exception {
        posted.remove("/sms");
        smtp.purgeEmailFromAllMailboxes();
        // PauseService sets the instance's paused flag and also sends the SMS and the mail from
        // its config; ResumeService below clears it with an empty JSON config.
        assertResult(ActionResultEnum.Success, run("PauseService", "{\"phone\":\"13800000001\",\"mail\":\"ops@localhost\"}"));
        assertTrue(Instance.isPausedServiceByMonitor());
        assertTrue(posted.get("/sms").contains("phone=13800000001"));
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertEquals(1, smtp.getReceivedMessagesForDomain("ops@localhost").length);

        assertResult(ActionResultEnum.Success, run("ResumeService", "{}"));
        assertFalse(Instance.isPausedServiceByMonitor());
    }

    @Test
    void stopServiceEndsTheProcess() throws Exception {
        // StopService ends the running JVM, so it runs in a child JVM on the test class path;
        // stderr is merged into stdout so its log line can be read.
        Process child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), StopMain.class.getName())
                .redirectErrorStream(true).start();
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, child.exitValue(), out);
        // Exit code 0 with the executed line and no "returned" line shows the process ended inside
        // the action, before run returned.
        assertTrue(out.contains("[==HaWatch-StopServiceSpi executed!==] Action: [act]") && !out.contains("returned"), out);
    }

    public static class StopMain {
        public static void main(String[] args) throws Exception {
            System.out.println("returned " + run("StopService", "{}").getActionResult());
        }
    }

    @Test
    void aMissingConfigOrRequiredFieldIsAnErrorWithTheReason() throws Exception {
        // The paused flag is shared with the pause test, so it is reset here and checked at the
        // end to be still false after the failed PauseService.
        Instance.setPausedServiceByMonitor(false);
        // Each row is action type, config (null leaves the key out), and text the Error
        // description must contain.
        String[][] cases = {
            {"Email", null, "EmailConfig cannot be empty"},
            {"Email", "{\"mail\":\"\"}", "email cannot be empty"},
            {"Sms", "{}", "phone name cannot be empty"},
            {"Shell", "{}", "ShellCmd cannot be empty"},
            {"Shell", "{\"shellCmd\":\"/nonexistent/ha.sh\"}", "Shell not exists"},
            {"WXShell", "", "WXShellSpi-配置文件不能为空"},
            {"Webhook", "{\"type\":\"dd\"}", "webhookType/webhookUrl name cannot be empty"},
            {"Webhook", "{\"type\":\"slack\",\"url\":\"" + base + "/dd\"}", "unsupported webhookType slack"},
            {"PauseService", null, "PauseServiceSpi-配置文件不能为空"},
            {"ResumeService", "", "ResumeServiceSpi-配置文件不能为空"},
        };
        for (String[] c : cases) {
            ActionExecResult result = run(c[0], c[1]);
            assertResult(ActionResultEnum.Error, result);
            assertTrue(result.getActionDesc().contains(c[2]), c[0] + ": " + result.getActionDesc());
        }
        assertFalse(Instance.isPausedServiceByMonitor());
    }
}
