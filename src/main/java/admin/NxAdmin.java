/*
 * Command-line admin client: main maps the first argument to a command and, for most commands,
 * builds a fresh NxAdmin that sends one text line such as "/A ping" to the server's admin port.
 * Each request opens its own socket through connect, writes the line, optionally reads one reply
 * line and closes again, so the socket, reader and writer fields hold state only for the span of a
 * single request. A reply of exactly "/OK" counts as success. The dbclean, version and chkports
 * commands skip the admin port: dbclean opens the traffic database itself and can only do so while
 * the server is stopped.
 */
package admin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import dns.resolver.AnswerCache;
import app.file.Database;
import app.file.FileUtil;
import app.file.StringUtil;
import app.maintenance.DbCleaner;
import app.maintenance.SystemUtils;

public class NxAdmin {
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private AppConfig config = null;

    public NxAdmin() {
        this.config = AppConfig.getInstance();
    }

    // Connects to the admin port on localhost, or on the configured bind address if one is set.
    private boolean connect() {
        try {
            String host = "127.0.0.1";
            if (!this.config.bindAddress.equals("0.0.0.0")) {
                host = this.config.bindAddress;
            }
            this.socket = new Socket(InetAddress.getByName(host), this.config.adminPort);
            this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            // Autoflush is on, so each println reaches the socket at once without an explicit
            // flush.
            this.writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream()), true);
            return true;
        } catch (Exception e) {
            // Any failure, such as an unknown host or a refused connection, is reported only as
            // false; callers turn that into "ERR" or a null reply.
            return false;
        }
    }

    private void disconnect() {
        try {
            if (this.reader != null) {
                this.reader.close();
            }
            if (this.writer != null) {
                this.writer.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * No reply is read, so true only means the line was handed to the writer, not that the server
     * carried out the command.
     */
    private boolean sendCommand(String command) {
        if (!connect()) {
            return false;
        }
        try {
            this.writer.println(command);
        } catch (Exception e) {
            System.out.println("NAs, " + e.toString());
            return false;
        } finally {
            disconnect();
        }
        return true;
    }

    /**
     * Returns the first reply line, or null when the connection fails, the read fails or the
     * server closes without sending a line. Because the catch swallows every exception, disconnect
     * below runs on every path.
     */
    private String sendQuery(String command) {
        if (!connect()) {
            return null;
        }
        String reply = null;
        try {
            this.writer.println(command);
            reply = this.reader.readLine();
        } catch (Exception e) {
            System.out.println("NAsR, " + e.toString());
        }
        disconnect();
        return reply;
    }

    public void shutdown() {
        if (sendCommand("/A shutdown")) {
            System.out.println("Stopping server.");
        } else {
            System.out.println("ERR");
        }
    }

    public boolean ping() {
        String reply = sendQuery("/A ping");
        // The isNotEmpty check keeps equals from running on a null reply; anything other than
        // exactly "/OK" yields false.
        return StringUtil.isNotEmpty(reply) && reply.equals("/OK");
    }

    public boolean resetPassword() {
        String reply = sendQuery("/A reset_pw");
        return StringUtil.isNotEmpty(reply) && reply.equals("/OK");
    }

    public boolean resetAcl() {
        String reply = sendQuery("/A reset_acl");
        return StringUtil.isNotEmpty(reply) && reply.equals("/OK");
    }

    public boolean updateJahas() {
        String reply = sendQuery("/A update_jahas");
        return StringUtil.isNotEmpty(reply) && reply.equals("/OK");
    }

    public boolean cleanupOld() {
        String reply = sendQuery("/A cleanup_old");
        return StringUtil.isNotEmpty(reply) && reply.equals("/OK");
    }

    /**
     * Options are read from args[1] on, in any order. -a sets both -m and -p. The type defaults
     * to 1 and the last numeric argument wins. The last plain argument becomes the key.
     */
    public void cacheCon(String[] args) {
        boolean memory = false;
        boolean persistent = false;
        boolean show = false;
        String key = "";
        int type = 1;
        // Starts at 1 because args[0] is the command word itself. For example, {"cachecon", "-m",
        // "example.com", "28"} sets memory, key "example.com" and type 28, and sends "/A
        // cachecon_m example.com 28".
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-m")) {
                memory = true;
            }
            if (args[i].equals("-p")) {
                persistent = true;
            }
            if (args[i].equals("-a")) {
                persistent = true;
                memory = true;
            }
            if (args[i].equals("-s")) {
                show = true;
            }
            // A numeric argument is the cache type, any other non-option argument is the key.
            if (!StringUtil.isNumeric(args[i])) {
                if (!args[i].startsWith("-")) {
                    key = args[i];
                }
            } else {
                type = StringUtil.toInt(args[i]);
            }
        }
        // With a key, only the first matching branch sends a request and then returns: -s beats
        // -m, which beats -p. As a result, -a with a key removes only the in-memory entry, and -s
        // without a key does nothing.
        if (StringUtil.isNotEmpty(key) && show) {
            String reply = sendQuery(String.format("/A cachecon_s %s %s", key, type));
            if (StringUtil.isEmpty(reply)) {
                System.out.println("Couldn't connect server.");
                return;
            } else {
                // The reply is a single protocol line, so line breaks arrive as
                // AnswerCache.NEWLINE_MARKER and are expanded here; replaceAll treats the marker
                // as a regular expression.
                System.out.println(reply.replaceAll(AnswerCache.NEWLINE_MARKER, System.lineSeparator()));
                return;
            }
        }
        if (StringUtil.isNotEmpty(key) && memory) {
            String reply = sendQuery(String.format("/A cachecon_m %s %s", key, type));
            if (StringUtil.isEmpty(reply)) {
                System.out.println("Couldn't connect server.");
                return;
            } else if (reply.equals("/OK")) {
                System.out.printf("In-memory cache for %s, type = %s has been removed.%s", key, type, System.lineSeparator());
                return;
            } else {
                // Any reply other than "/OK" is printed as it stands, so the server's own message
                // reaches the user.
                System.out.println(reply);
                return;
            }
        }
        if (StringUtil.isNotEmpty(key) && persistent) {
            String reply = sendQuery(String.format("/A cachecon_p %s %s", key, type));
            if (StringUtil.isEmpty(reply)) {
                System.out.println("Couldn't connect server.");
                return;
            } else if (reply.equals("/OK")) {
                System.out.printf("Persistent cache for %s, type = %s has been cleared.%s", key, type, System.lineSeparator());
                return;
            } else {
                System.out.println(reply);
                return;
            }
        }
        // Without a key, -m and -p clear their whole caches; ERR when the server can't be reached
        // or doesn't answer /OK.
        if (memory) {
            String reply = sendQuery("/A cachecon_m");
            System.out.println("/OK".equals(reply) ? "In-memory cache has been cleared." : "ERR");
        }
        // With -a and no key, both caches are cleared, each over its own connection, and a failure
        // of one does not stop the other.
        if (persistent) {
            String reply = sendQuery("/A cachecon_p");
            System.out.println("/OK".equals(reply) ? "Persistent cache has been cleared." : "ERR");
        }
    }

    public void dbClean() {
        // The database can only be opened here while the server is not holding it.
        try (Database db = DbManager.open("traffic")) {
            db.queryInt("select 1");
        } catch (NullPointerException e) {
            System.out.println("Did you stop your server?");
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
            return;
        }
        System.out.println("We are trying to clean up garbage data from your traffic database.");
        // With the server stopped, the config DB's settings (log retention) can be read too.
        this.config.reload();
        // The progress printer starts before the long deletions; System.exit at the end ends the
        // process whether or not that thread is still running.
        new DotPrinterThread(this).start();
        try (Database db = DbManager.open("traffic")) {
            DbCleaner dbCleaner = new DbCleaner(false);
            dbCleaner.deleteOldTrafficData(db);
            dbCleaner.deleteOrphanedTrafficData(db);
            // Runs on the same connection after both deletions, so it comes only once the old and
            // orphaned traffic rows are gone.
            db.update("shutdown defrag");
        } catch (Exception e) {
            // A failure during cleanup is printed, but the method still prints "Finished." and
            // exits with status 0.
            System.out.println(e.toString());
        }
        System.out.println("\nFinished.");
        System.exit(0);
    }

    public void licInfo() {
        String reply = sendQuery("/A licinfo");
        if (StringUtil.isNotEmpty(reply) && reply.equals("/OK")) {
            // The server answers "/OK" after its side of the work, and the text is then read from
            // a local path, so this only shows data when the client and server share Paths.tmpDir.
            System.out.println(FileUtil.readText(Paths.tmpDir + "/licinfo.txt"));
        } else {
            System.out.println("ERR");
        }
    }

    public static void main(String[] args) {
        // The config files must exist before getFileInstance below loads the settings that connect
        // later reads.
        Paths.ensureConfigFiles();
        // The settings file only (ports, bind address, hosts); the server's databases stay closed.
        AppConfig.getFileInstance();
        // Without any arguments, the usage line is printed and the process exits with status -1.
        if (args.length < 1) {
            System.out.println("java -cp lib/* admin.NxAdmin command");
            System.exit(-1);
        }
        // Only ping and the missing-argument case set a non-zero exit status; the other remote
        // commands print "ERR" on failure but return normally.
        switch (args[0]) {
            case "shutdown":
                new NxAdmin().shutdown();
                return;
            case "ping":
                if (new NxAdmin().ping()) {
                    System.out.println("Still working.");
                    System.exit(0);
                    return;
                } else {
                    System.out.println("ERR");
                    System.exit(-1);
                    return;
                }
            case "reset_pw":
                if (new NxAdmin().resetPassword()) {
                    System.out.println("Password has been reset.");
                    return;
                } else {
                    System.out.println("ERR");
                    return;
                }
            case "reset_acl":
                if (new NxAdmin().resetAcl()) {
                    System.out.println("IP restriction for GUI has been reset.");
                    return;
                } else {
                    System.out.println("ERR");
                    return;
                }
            case "update_jahas":
                if (new NxAdmin().updateJahas()) {
                    System.out.println("Jahaslist has been updated.");
                    return;
                } else {
                    System.out.println("ERR");
                    return;
                }
            case "cleanup_old":
                System.out.println("Deprecated.");
                return;
            case "cachecon":
                new NxAdmin().cacheCon(args);
                return;
            case "dbclean":
                new NxAdmin().dbClean();
                return;
            case "licinfo":
                new NxAdmin().licInfo();
                return;
            case "version":
                System.out.println("4.6.9.3");
                return;
            case "chkports":
                SystemUtils.checkConnectivity();
                return;
            default:
                System.out.println("Unknown command!");
                return;
        }
    }
}
