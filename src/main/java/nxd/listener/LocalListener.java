/*
 * Runs a TCP service for local admin, lookup and login commands. The thread binds one server
 * socket, accepts clients and hands each to handleClient. handleClient reads UTF-8 lines and
 * dispatches each by its leading prefix to a handler, which usually writes a reply line such as
 * /OK, /ERR or /NOTFOUND. Most handlers delegate to shared singletons for sessions, caches, policy
 * and statistics.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import admin.AppConfig;
import admin.License;
import admin.Paths;
import admin.ReportStats;
import app.welvito.CategoryLoader;
import app.welvito.DictionaryReloader;
import app.welvito.DnsTypeRegistry;
import app.welvito.DomainStore;
import app.welvito.NodeInfo;
import app.welvito.NodeStore;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.JahaslistUpdater;
import app.policy.PolicyAgent;
import app.policy.UserRecord;
import dns.resolver.AnswerCache;
import log.async.StatsSettings;
import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalListener extends Thread {

    private Logger logger = null;
    private AppConfig serverConfig = null;
    private DomainStore loginSessions = DomainStore.getInstance();
    private PolicyAgent responseBuilder = null;
    /**
     * Cap on the domain-test count kept by ReportStats. Once it is reached, /D commands get the
     * busy message instead of a lookup.
     */
    private final int busyThreshold = 3000;

    public LocalListener() {
        setName("LocalListener");
        this.logger = LoggerFactory.getLogger(getClass());
        this.serverConfig = AppConfig.getInstance();
        this.loginSessions = DomainStore.getInstance();
        this.responseBuilder = PolicyAgent.getInstance();
    }

    /**
     * Each prefix is tested on its own rather than in an else-if chain, so a command matching
     * several prefixes runs every matching branch. An /A command matching none gets no reply.
     */
    private void handleAdminCommand(String command, PrintWriter printWriter) {
        if (command.startsWith("/A shutdown")) {
            this.logger.info("LLdAC, Preparing for shutting down.");
            // The flag is raised first, and code watching it gets two seconds before System.exit
            // ends the JVM with status -1. No reply is written.
            StatsSettings.getInstance().shuttingDown = true;
            StringUtil.sleepMillis(2000);
            this.logger.info("LLdAC, Shutting down system.");
            System.exit(-1);
        }
        if (command.startsWith("/A ping")) {
            printWriter.println("/OK");
        }
        if (command.startsWith("/A reset_pw")) {
            this.serverConfig.resetPassword();
            printWriter.println("/OK");
        }
        if (command.startsWith("/A reset_acl")) {
            this.serverConfig.resetAcl();
            printWriter.println("/OK");
        }
        if (command.startsWith("/A update_jahas")) {
            new JahaslistUpdater().updateRemoteRecat();
            printWriter.println("/OK");
        }
        if (command.startsWith("/A cachecon_m")) {
            // Expects '/A cachecon_m name count', four whitespace-separated tokens. Any other
            // token count clears with an empty name and 0, and what that means is up to
            // AnswerCache.
            String[] commandParts = command.split("\\s+");
            if (commandParts.length == 4) {
                String cacheName = commandParts[2];
                int entries = StringUtil.toInt(commandParts[3]);
                if (!AnswerCache.getInstance().clearMemoryCache(cacheName, entries)) {
                    printWriter.println("/ERR");
                    return;
                }
            } else if (!AnswerCache.getInstance().clearMemoryCache("", 0)) {
                printWriter.println("/ERR");
                return;
            }
            printWriter.println("/OK");
        }
        // Same argument rules as the memory variant, applied to the persistent cache.
        if (command.startsWith("/A cachecon_p")) {
            String[] commandParts = command.split("\\s+");
            if (commandParts.length == 4) {
                String cacheName = commandParts[2];
                int entries = StringUtil.toInt(commandParts[3]);
                if (!AnswerCache.getInstance().clearPersistentCache(cacheName, entries)) {
                    printWriter.println("/ERR");
                    return;
                }
            } else if (!AnswerCache.getInstance().clearPersistentCache("", 0)) {
                printWriter.println("/ERR");
                return;
            }
            printWriter.println("/OK");
        }
        if (command.startsWith("/A cachecon_s")) {
            String[] commandParts = command.split("\\s+");
            // Unlike the clear commands, showing needs a name and a count, and tokens after the
            // fourth are ignored.
            if (commandParts.length < 4) {
                printWriter.println("/ERR");
                return;
            }
            String cacheName = commandParts[2];
            int entries = StringUtil.toInt(commandParts[3]);
            printWriter.println(AnswerCache.getInstance().showCache(cacheName, entries));
        }
        if (command.startsWith("/A licinfo")) {
            // The report is written to a file in the temp directory, and only /OK goes back to the
            // client.
            String content = License.getInstance().buildReport();
            FileUtil.writeText(Paths.tmpDir + "/licinfo.txt", content);
            printWriter.println("/OK");
        }
    }

    private void handleLogin(String command, PrintWriter printWriter) {
        TalkUtil.handleLogin(this.logger, command, printWriter);
    }

    private void handleErrLookup(String command, PrintWriter printWriter) {
        TalkUtil.handleErrLookup(command, printWriter);
    }

    private void handleFindUser(String command, PrintWriter printWriter) {
        TalkUtil.handleUserQuery(command, printWriter);
    }

    private void handleUserTest(String command, PrintWriter printWriter) {
        // replaceFirst takes the prefix as a regex and removes only its first match, and the
        // trimmed rest is the user name.
        String uname = command.replaceFirst("/T ", "").trim();
        UserRecord userInfo = this.loginSessions.findUserByName(uname);
        if (userInfo == null) {
            printWriter.println("/NOTFOUND");
        } else {
            // Sets the record's flagged field from the current session state before describing it,
            // so the looked-up record itself is changed.
            userInfo.flagged = this.loginSessions.isFlagged(uname);
            printWriter.println(userInfo.describe());
        }
    }

    private void handleQuotaReset(String command, PrintWriter printWriter) {
        String uname = command.replaceFirst("/QR ", "").trim();
        NodeStore.getInstance().resetUserQuota(uname);
        printWriter.println("/OK");
    }

    private void handleBandwidthReset(String command, PrintWriter printWriter) {
        String uname = command.replaceFirst("/BR ", "").trim();
        NodeInfo.getInstance().resetUser(uname);
        printWriter.println("/OK");
    }

    private void handleLoginReset(String command, PrintWriter printWriter) {
        String uname = command.replaceFirst("/LR ", "").trim();
        // The removal result is only logged, and the client always gets /OK, even for an unknown
        // user.
        if (StringUtil.isNotEmpty(DomainStore.getInstance().removeLoginSession(uname))) {
            this.logger.info("LocalListener.dealLoginSessionResetUser, Delete login session for {}.", uname);
        } else {
            this.logger.info("LocalListener.dealLoginSessionResetUser, No such user found. uname = {}.", uname);
        }
        printWriter.println("/OK");
    }

    private void handleDomainTest(String command, PrintWriter printWriter) {
        // The limit is checked before the lookup and the counter rises only after a reply is sent,
        // so each answered /D counts once.
        if (ReportStats.getInstance().getDomainTestCount() >= busyThreshold) {
            printWriter.println(this.serverConfig.busyMessage());
            return;
        }
        String domain = command.replaceFirst("/D ", "").trim();
        BitSet typeSet = DictionaryReloader.getInstance().lookupTypes(domain, 1);
        String catids = DnsTypeRegistry.getInstance().toTypeNames(typeSet);
        printWriter.println(catids);
        ReportStats.getInstance().incrementDomainTestCount();
    }

    private void handleDomainCategoryIds(String command, PrintWriter printWriter) {
        String domain = command.replaceFirst("/DC ", "").trim();
        BitSet typeSet = DictionaryReloader.getInstance().lookupTypes(domain, 1);
        // An empty set means no category matched. Otherwise BitSet.toString gives '{1, 5}', and
        // stripping the braces sends '1, 5'.
        if (typeSet.isEmpty()) {
            printWriter.println("/NOTFOUND");
            return;
        }
        printWriter.println(typeSet.toString().replaceAll("[{}]", ""));
    }

    private void handleUserPolicy(String command, PrintWriter printWriter) {
        String id = command.replaceFirst("/RUP ", "").trim();
        UserRecord record = null;
        // An IPv4 id is resolved by address through the login sessions, and anything else as a
        // user name.
        if (LibNet.isIpv4(id)) {
            record = this.loginSessions.findUserByIp(id);
        } else {
            record = this.loginSessions.findUserByName(id);
        }
        // Both branches send buildPolicyArgs with mode 1, passing the null record when no user
        // matched. The reply for an unknown user is whatever buildPolicyArgs returns for null, and
        // only the log line differs.
        if (record == null) {
            this.logger.info("LLdRUP, Couldn't find a user, line = {}", command);
            printWriter.println(this.responseBuilder.buildPolicyArgs(record, 1));
            return;
        }
        this.logger.debug("LLdRUP, Found a user, {}", record.toString());
        printWriter.println(this.responseBuilder.buildPolicyArgs(record, 1));
    }

    private void handleCxblockPolicy(String command, PrintWriter printWriter) {
        String id = command.replaceFirst("/CBK ", "").trim();
        UserRecord userRecord = null;
        if (LibNet.isIpv4(id)) {
            userRecord = this.loginSessions.findUserByIp(id);
        } else {
            userRecord = this.loginSessions.findUserByName(id);
        }
        // Same lookup as /RUP, but policy arguments are built with mode 2, with null passed when
        // no user matched.
        if (userRecord == null) {
            this.logger.info("dealCxblockPolicy, Couldn't find a user, line = {}", command);
            printWriter.println(this.responseBuilder.buildPolicyArgs(null, 2));
            return;
        }
        this.logger.debug("dealCxblockPolicy, Found a user, {}", userRecord.toString());
        printWriter.println(this.responseBuilder.buildPolicyArgs(userRecord, 2));
    }

    public void handleLoginToken(String command, PrintWriter printWriter) {
        String m = command.replaceFirst("/LT ", "").trim();
        String[] ar = m.split("\\s+");
        // Expects exactly 'ip key'. Any other shape, or a key that finds no user, gets /ERR.
        if (ar.length == 2) {
            String ip = ar[0];
            String key = ar[1];
            // Evaluated before loginByToken runs, so it reflects the session state before this
            // login. The new login is passed to UdpTalkie only when it was true.
            boolean isNewLogin = this.loginSessions.loginNeedsRelay(ip, key);
            UserRecord userRecord = DomainStore.getInstance().loginByToken(ip, key);
            if (userRecord != null) {
                this.logger.debug("LocalListener.dealLoginToken, Login session created or refreshed for {}, {}", ip, userRecord.username);
                if (isNewLogin) {
                    UdpTalkie.getInstance().addNewLogin(ip, userRecord.username);
                }
                printWriter.println("/OK");
                return;
            }
            this.logger.error("LocalListener.dealLoginToken, Couldn't find the user by token - {}, {}", ip, key);
        }
        printWriter.println("/ERR");
    }

    private void handleLoginMd5(String command, PrintWriter printWriter) {
        String m = command.replaceFirst("/LM ", "").trim();
        String[] ar = m.split("\\s+");
        // Same as the /LT path but without passing new logins to UdpTalkie.
        if (ar.length == 2) {
            String ip = ar[0];
            String md5 = ar[1];
            UserRecord userRecord = DomainStore.getInstance().loginByToken(ip, md5);
            if (userRecord != null) {
                this.logger.debug("LocalListener.dealLoginMd5, Login session created or refreshed for {}, {}", ip, userRecord.username);
                printWriter.println("/OK");
                return;
            }
            this.logger.error("LocalListener.dealLoginMd5, Couldn't find the user by md5 - {}, {}", ip, md5);
        }
        printWriter.println("/ERR");
    }

    public void handleChromeLogin(String command, PrintWriter printWriter) {
        String m = command.replaceFirst("/LNZ ", "").trim();
        String[] ar = m.split("\\s+");
        if (ar.length >= 2) {
            String uname = ar[0];
            String cltip = ar[1];
            String token = "";
            if (ar.length >= 3) {
                token = ar[2];
            }
            UserRecord userRecord = null;
            if (StringUtil.isNotEmpty(token)) {
                userRecord = DomainStore.getInstance().loginByToken(uname, token);
            }
            if (userRecord == null) {
                if (StringUtil.isEmpty(cltip) || cltip.equals("192.168.0.100")) {
                    printWriter.println("/ERR");
                    return;
                }
                userRecord = DomainStore.getInstance().loginByToken(uname, cltip);
            }
            if (userRecord != null) {
                this.logger.debug("LocalListener.dealLoginChrome, Login session refreshed for {}, {}", uname, userRecord.username);
                printWriter.println("/OK");
                return;
            }
            this.logger.error("LocalListener.dealLoginChrome, Couldn't find the user for Chrome - {}, {}, {}", uname, cltip, token);
        }
        printWriter.println("/ERR");
    }

    public void handleCxlogon(String command, PrintWriter printWriter) {
        String m = command.replaceFirst("/CXL ", "").trim();
        String[] ar = m.split("\\s+");
        // Needs at least 'ip md5 uname osname', and extra tokens are ignored.
        if (ar.length >= 4) {
            String ip = ar[0];
            String md5 = ar[1];
            String uname = ar[2];
            String osname = ar[3];
            DomainStore instance = DomainStore.getInstance();
            UserRecord userRecord = null;
            // Here the relay check gets the user name as its second argument, where /LT passes the
            // key.
            boolean isNewLogin = this.loginSessions.loginNeedsRelay(ip, uname);
            if (StringUtil.isNotEmpty(uname)) {
                userRecord = instance.loginByToken(ip, md5);
            }
            // When no user matches, a login request is created for the name, IP and OS. The client
            // is told /NOTFOUND whether or not the request was created.
            if (userRecord == null) {
                this.logger.info("LocalListener.dealCxlogon, Couldn't find the user for Chrome - {}, {}, {}.", ip, uname, md5);
                if (instance.createLoginRequest(uname, ip, osname)) {
                    this.logger.info("LocalListener.dealCxlogon, We created a login request for {}.", uname);
                }
                printWriter.println("/NOTFOUND");
                return;
            }
            this.logger.debug("LocalListener.dealCxlogon, Login session created or refreshed for {}, {}.", ip, userRecord.username);
            if (isNewLogin) {
                UdpTalkie.getInstance().addNewLogin(ip, userRecord.username);
            }
            printWriter.println("/OK");
            return;
        }
        printWriter.println("/ERR");
    }

    public void handleIbrCheck(String command, PrintWriter printWriter) {
        String m = command.replaceFirst("/IBR ", "").trim();
        ErrorRecord errData = null;
        String[] ar = m.split("\\s+");
        if (ar.length == 2) {
            String ip = ar[0];
            String domain = ar[1];
            errData = ErrorStore.getInstance().find(ip, domain);
        }
        // Answers /BLOCK only when an error record for this IP and domain exists and is at most
        // five seconds old. Malformed input or an older record yields /ALLOW. Example: a record
        // stamped at 100 blocks when checked at 105 and allows at 106.
        if (errData == null || DateUtil.nowSeconds() - errData.timestamp > 5) {
            printWriter.println("/ALLOW");
        } else {
            printWriter.println("/BLOCK");
        }
    }

    private void handleCacheStatus(PrintWriter printWriter) {
        String status = AnswerCache.getInstance().cacheStatus();
        printWriter.println(status);
    }

    private void clearCaches() {
        // Reloads categories through CategoryLoader, and /CJDC gets no reply line.
        CategoryLoader.getInstance().reload();
    }

    /**
     * Serves one connection until the client closes it or a read fails. The two-second socket
     * timeout makes an idle read throw, which ends the loop through the catch and closes
     * everything in finally.
     */
    private void handleClient(Socket socket) {
        BufferedReader bufferedReader = null;
        PrintWriter printWriter = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // With autoflush on, each println is sent at once, so the client sees every reply
            // without waiting for the connection to close.
            printWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                this.logger.debug("LLdCS, {}", line);
                // Most prefixes include their trailing space, so '/D ' and '/DC ' can't both
                // match. A line with no known prefix gets no reply.
                if (line.startsWith("/A ")) {
                    handleAdminCommand(line, printWriter);
                } else if (line.startsWith("/L ")) {
                    handleLogin(line, printWriter);
                } else if (line.startsWith("/E ")) {
                    handleErrLookup(line, printWriter);
                } else if (line.startsWith("/D ")) {
                    handleDomainTest(line, printWriter);
                } else if (line.startsWith("/DC ")) {
                    handleDomainCategoryIds(line, printWriter);
                } else if (line.startsWith("/T ")) {
                    handleUserTest(line, printWriter);
                } else if (line.startsWith("/QR ")) {
                    handleQuotaReset(line, printWriter);
                } else if (line.startsWith("/BR ")) {
                    handleBandwidthReset(line, printWriter);
                } else if (line.startsWith("/LR ")) {
                    handleLoginReset(line, printWriter);
                } else if (line.startsWith("/FU ")) {
                    handleFindUser(line, printWriter);
                } else if (line.startsWith("/RUP ")) {
                    handleUserPolicy(line, printWriter);
                } else if (line.startsWith("/CBK ")) {
                    handleCxblockPolicy(line, printWriter);
                } else if (line.startsWith("/LT ")) {
                    handleLoginToken(line, printWriter);
                } else if (line.startsWith("/LM ")) {
                    handleLoginMd5(line, printWriter);
                } else if (line.startsWith("/LNZ ")) {
                    handleChromeLogin(line, printWriter);
                } else if (line.startsWith("/CXL ")) {
                    handleCxlogon(line, printWriter);
                } else if (line.startsWith("/GCSL")) {
                    handleCacheStatus(printWriter);
                } else if (line.startsWith("/CJDC")) {
                    clearCaches();
                }
            }
        } catch (Exception e) {
            // Connection errors go to standard output, not the logger.
            System.out.println("LocalListener.dealCltSock, " + e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (printWriter != null) {
                    printWriter.close();
                }
                // socket.close is called even when a stream was never created, so the connection
                // is released after any failure.
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        ServerSocket listenSocket;
        String ipAddress = "127.0.0.1";
        if (!this.serverConfig.bindAddress.equals("0.0.0.0")) {
            ipAddress = this.serverConfig.bindAddress;
        }
        try {
            // Allows a backlog of 5 pending connections. A bind failure is logged and exits the
            // process.
            listenSocket = new ServerSocket(this.serverConfig.adminPort, 5, InetAddress.getByName(ipAddress));
        } catch (Exception e) {
            this.logger.error("LocalLister.run, " + e);
            this.logger.error("LocalLister.run, Couldn't bind to {}!", ipAddress);
            System.exit(-1);
            return;
        }
        while (true) {
            try {
                Socket clientSocket = listenSocket.accept();
                // Accepting and handling run on this one thread, so the next client waits until
                // handleClient returns. The timeout bounds how long an idle client can hold the
                // listener.
                clientSocket.setSoTimeout(2000);
                handleClient(clientSocket);
            } catch (Exception e) {
                // A failure on one connection is printed and the loop goes on to accept the next.
                System.out.println("LLr, " + e.toString());
            }
        }
    }
}
