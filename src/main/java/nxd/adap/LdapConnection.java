/*
 * Opens and holds one JNDI LDAP context for an ldap row and runs the test searches on it. Settings
 * come either from the caller or, by id, from the AD or LDAP table. connect builds the JNDI
 * environment from them once and reuses the context until close. Failures are stored through
 * setLastError instead of thrown, so callers check the boolean result and then read the two error
 * strings. For LDAPS with a configured certificate CN, the nested CnSocketFactory receives that CN
 * through a thread-local that connect sets before opening the context and clears afterwards.
 */
package nxd.adap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import nxd.dao.AdapDao;
import nxd.dao.LdapDao;
import nxd.data.LdapData;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JNDI connection to the directory of an ldap row. Errors are kept for the caller
 * (getLastError for the log, getErrorMessage for the GUI).
 */
public class LdapConnection {

    private Logger logger                   = null;
    private LdapSettings settings           = null;
    private LdapContext context             = null;
    private String lastError                = "";
    private String errorMessage             = "";

    public LdapConnection(LdapSettings settings) {
        logger = LoggerFactory.getLogger(getClass());
        this.settings = settings;
    }

    /**
     * Loads the ldap row (AD first, then LDAP).
     */
    public LdapConnection(int ldapId) {
        // Delegates so the logger is set up; settings stay null if no row is found.
        this((LdapSettings) null);
        LdapData data = new AdapDao().selectOne(ldapId);
        if (data == null) {
            data = new LdapDao().selectOne(ldapId);
        }
        if (data != null) {
            settings = new LdapSettings(data);
        }
        else {
            // With settings null, every later connect returns false and leaves this message in
            // place.
            setLastError("LdapConnection", new Exception("No LDAP server of id " + ldapId + "!"));
        }
    }

    public LdapSettings getSettings() {
        return settings;
    }

    public LdapContext getContext() {
        return context;
    }

    public boolean connect() {
        // An open context is reused; call close first to reconnect with changed settings.
        if (context != null) return true;
        if (settings == null) return false;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, settings.getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, settings.bindUser);
        env.put(Context.SECURITY_CREDENTIALS, settings.password);
        env.put(Context.REFERRAL, settings.followReferral ? "follow" : "ignore");
        // The JNDI timeouts are in milliseconds: 5 seconds to connect and 60 seconds to wait for a
        // reply.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "60000");
        if (settings.useSsl && StringUtil.isNotEmpty(settings.sslCertificateCn)) {
            // JNDI loads the named factory class and gets an instance through its static
            // getDefault in this thread, so the CN must be in the thread-local before the context
            // is created.
            env.put("java.naming.ldap.factory.socket", CnSocketFactory.class.getName());
            CnSocketFactory.expectedCn.set(settings.sslCertificateCn);
        }

        try {
            context = new InitialLdapContext(env, null);
        }
        catch (Exception ex) {
            setLastError("LdapConnection.connect", ex);
            logger.error("LdapConnection.connect, {}, {}", settings.getUrl(), ex.toString());
            return false;
        }
        finally {
            // Cleared on success and on failure alike, so a later connection from the same thread
            // does not pick up this CN.
            CnSocketFactory.expectedCn.remove();
        }
        return true;
    }

    public void disconnect() {
        close();
    }

    public void close() {
        // Errors on close are ignored; context is set to null either way so the next connect opens
        // a new one.
        if (context != null) {
            try {
                context.close();
            }
            catch (Exception ex) {
            }
            context = null;
        }
    }

    /**
     * lastError holds where plus the exception class and message from toString; errorMessage holds
     * only the message, empty when the exception has none.
     */
    public void setLastError(String where, Exception ex) {
        lastError = where + ", " + ex.toString();
        errorMessage = StringUtil.nullToEmpty(ex.getMessage());
    }

    public String getLastError() {
        return lastError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Binds, then looks for at least one user. No user gives false with an empty message.
     */
    public boolean testConnection() {
        if (!connect()) return false;
        try {
            if (!hasAny(settings.userFilter)) {
                // Clears the message, so a bind that succeeds but finds no user returns false with
                // no text; lastError keeps its earlier value.
                errorMessage = "";
                return false;
            }
        }
        catch (Exception ex) {
            setLastError("LdapConnection.testConnection", ex);
            return false;
        }
        return true;
    }

    /**
     * The group search runs without error.
     */
    public boolean testQuery() {
        if (!connect()) return false;
        try {
            // The answer is ignored: an empty result still passes, and only a thrown search error
            // fails.
            hasAny(settings.groupFilter);
        }
        catch (Exception ex) {
            setLastError("LdapConnection.testQuery", ex);
            return false;
        }
        return true;
    }

    private boolean hasAny(String filter) throws Exception {
        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // One entry is enough to decide, and the limit keeps the server from returning the whole
        // subtree.
        ctrls.setCountLimit(1);
        ctrls.setReturningAttributes(new String[] {"distinguishedName"});
        // Clears any request controls left on the shared context so they do not apply to this
        // search.
        context.setRequestControls(null);
        NamingEnumeration<?> results = context.search(settings.baseDn, filter, ctrls);
        try {
            return results.hasMore();
        }
        catch (javax.naming.SizeLimitExceededException | javax.naming.PartialResultException ex) {
            return true;
        }
        finally {
            // Closed in every case to release the search on the connection.
            results.close();
        }
    }

    /**
     * LDAPS socket factory that accepts the server certificate when its subject CN is the
     * configured ssl_certificate_cn; other certificates go through the default trust check. JNDI
     * calls getDefault() in the connecting thread.
     */
    public static class CnSocketFactory extends SocketFactory {
        /**
         * Set by connect only around the creation of the context.
         */
        static final ThreadLocal<String> expectedCn = new ThreadLocal<>();
        private final SocketFactory factory;

        CnSocketFactory(String cn) throws Exception {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store; the first trust
            // manager it returns serves as the fallback.
            tmf.init((java.security.KeyStore) null);
            X509ExtendedTrustManager def = (X509ExtendedTrustManager) tmf.getTrustManagers()[0];
            X509ExtendedTrustManager tm = new X509ExtendedTrustManager() {
                private boolean hasCn(X509Certificate[] chain) {
                    try {
                        // Only the subject of the leaf certificate is read, and each CN in it is
                        // compared case-insensitively with the expected value. A parse failure
                        // gives false, which sends the chain to the default check.
                        for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns()) {
                            if (rdn.getType().equalsIgnoreCase("CN") && cn.equalsIgnoreCase(rdn.getValue().toString())) {
                                return true;
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                    return false;
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    // A matching CN accepts the chain without the default check; any other chain
                    // must pass the default trust check, or its CertificateException propagates.
                    if (!hasCn(chain)) def.checkServerTrusted(chain, authType, socket);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    if (!hasCn(chain)) def.checkServerTrusted(chain, authType, engine);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!hasCn(chain)) def.checkServerTrusted(chain, authType);
                }

                // Client certificates are left to the default trust manager unchanged.
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    def.checkClientTrusted(chain, authType, socket);
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    def.checkClientTrusted(chain, authType, engine);
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    def.checkClientTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return def.getAcceptedIssuers();
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {tm}, null);
            factory = ssl.getSocketFactory();
        }

        public static SocketFactory getDefault() {
            try {
                // getDefault cannot declare checked exceptions, so creation errors are rethrown
                // unchecked.
                return new CnSocketFactory(StringUtil.nullToEmpty(expectedCn.get()));
            }
            catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            // Every createSocket overload passes straight to the TLS factory built with the
            // CN-aware trust manager.
            return factory.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return factory.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return factory.createSocket(address, port, localAddress, localPort);
        }
    }
}
