package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Remote server settings. They are stored as a JSON string via toStorageString() and read back by
 * fromStorageString(), which rejects entries without a usable http(s) URL.
 */
public class RemoteServerConfiguration {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfiguration.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfiguration.class);

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_SYNC_ENABLED = "syncEnabled";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_DELETE_FILES_ON_SERVER = "deleteFilesOnServer";
    private static final String JSON_KEY_USE_SERVER_AUTHENTICATION = "useServerAuthentication";
    private static final String JSON_KEY_SERVER_AUTHENTICATION_PASSWORD = "serverAuthenticationPassword";
    private static final String JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION = "useHttpBasicAuthentication";
    private static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER = "httpBasicAuthenticationUser";
    private static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD = "httpBasicAuthenticationPassword";

    private Integer id;
    private String name;
    private RemoteServerStatus status = RemoteServerStatus.UNKNOWN;
    private boolean syncEnabled;
    private URI url;
    private boolean deleteFilesOnServer = true;
    private boolean useServerAuthentication;
    private String serverAuthenticationPassword;
    private boolean useHttpBasicAuthentication;
    private String httpBasicAuthenticationUser;
    private String httpBasicAuthenticationPassword;
    private boolean isBrokerServer = false;
    private String brokerJvmId;
    /**
     * Runtime only: timeout is not written to JSON and is not part of equals() or hashCode(). The
     * same holds for status and the broker fields.
     */
    private transient int timeout;

    public boolean isBrokerServer() {
        return isBrokerServer;
    }

    public void setBrokerServer(boolean isBrokerServer) {
        this.isBrokerServer = isBrokerServer;
    }

    public void setBrokerJvmId(String brokerJvmId) {
        this.brokerJvmId = brokerJvmId;
    }

    public String getBrokerJvmId() {
        return brokerJvmId;
    }

    /**
     * Copies every field except isBrokerServer and brokerJvmId, so the copy has false and null
     * there. The URI is shared, which is fine because java.net.URI is immutable.
     */
    public RemoteServerConfiguration makeCopy() {
        RemoteServerConfiguration res = new RemoteServerConfiguration();
        res.id = id;
        res.name = name;
        res.status = status;
        res.syncEnabled = syncEnabled;
        res.url = url;
        res.timeout = timeout;
        res.deleteFilesOnServer = deleteFilesOnServer;
        res.useServerAuthentication = useServerAuthentication;
        res.serverAuthenticationPassword = serverAuthenticationPassword;
        res.useHttpBasicAuthentication = useHttpBasicAuthentication;
        res.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
        res.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
        return res;
    }

    /**
     * Only the URL is required; name, id and credentials may all be null.
     */
    public boolean isValid() {
        return url != null;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public RemoteServerConfiguration setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns true only when the new status differs by reference from the old one. The status is
     * replaced either way.
     */
    public boolean setStatus(RemoteServerStatus status) {
        boolean hasStatusChanged = this.status != status;
        this.status = status;
        return hasStatusChanged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteServerConfiguration that = (RemoteServerConfiguration) o;

        // Status, timeout and the broker fields do not take part. Any field added here must also
        // be added to hashCode() to keep the equals/hashCode contract.
        return syncEnabled == that.syncEnabled &&
                deleteFilesOnServer == that.deleteFilesOnServer &&
                safeEquals(id, that.id) &&
                safeEquals(name, that.name) &&
                settingsEqual(that);
    }

    private boolean settingsEqual(@NotNull RemoteServerConfiguration that) {
        return useServerAuthentication == that.useServerAuthentication &&
                useHttpBasicAuthentication == that.useHttpBasicAuthentication &&
                safeEquals(url, that.url) &&
                safeEquals(serverAuthenticationPassword, that.serverAuthenticationPassword) &&
                safeEquals(httpBasicAuthenticationUser, that.httpBasicAuthenticationUser) &&
                safeEquals(httpBasicAuthenticationPassword, that.httpBasicAuthenticationPassword);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (syncEnabled ? 1 : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (deleteFilesOnServer ? 1 : 0);
        result = 31 * result + (useServerAuthentication ? 1 : 0);
        result = 31 * result + (serverAuthenticationPassword != null ? serverAuthenticationPassword.hashCode() : 0);
        result = 31 * result + (useHttpBasicAuthentication ? 1 : 0);
        result = 31 * result + (httpBasicAuthenticationUser != null ? httpBasicAuthenticationUser.hashCode() : 0);
        result = 31 * result + (httpBasicAuthenticationPassword != null ? httpBasicAuthenticationPassword.hashCode() : 0);
        return result;
    }

    private static boolean safeEquals(Object a, Object b) {
        return a == null ? (b == null) : a.equals(b);
    }

    public String getName() {
        return name;
    }

    public RemoteServerStatus getStatus() {
        return status;
    }

    /**
     * Returns name or url if name not available. If both unavailable, returns "\<missing-url\>"
     */
    public String getNameOrUrl() {
        // A name of only whitespace counts as missing, so the URL is shown instead.
        if (name != null && !name.trim().isEmpty())
            return name;
        return url != null ? url.toString() : "<missing-url>";
    }

    @NotNull
    public RemoteServerConfiguration setSyncEnabled(boolean syncEnabled) {
        log.debug("Sync enabled for remote server: {}", getNameOrUrl());
        this.syncEnabled = syncEnabled;
        return this;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setUrl(URI in) {
        log.trace("setUrl url='" + in + '\'');
        url = in;
    }

    public URI getUrl() {
        return url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    @Deprecated
    public void setDeleteFilesOnServer(boolean deleteFilesOnServer) {
        this.deleteFilesOnServer = deleteFilesOnServer;
    }

    @Deprecated
    public boolean isDeleteFilesOnServer() {
        return deleteFilesOnServer;
    }

    public void setUseServerAuthentication(boolean useServerAuthentication) {
        this.useServerAuthentication = useServerAuthentication;
    }

    public boolean isUseServerAuthentication() {
        return useServerAuthentication;
    }

    public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
        this.serverAuthenticationPassword = serverAuthenticationPassword;
    }

    public String getServerAuthenticationPassword() {
        return serverAuthenticationPassword;
    }

    public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
        this.useHttpBasicAuthentication = useHttpBasicAuthentication;
    }

    public boolean isUseHttpBasicAuthentication() {
        return useHttpBasicAuthentication;
    }

    public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
        this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
    }

    public String getHttpBasicAuthenticationUser() {
        return httpBasicAuthenticationUser;
    }

    public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
        this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
    }

    public String getHttpBasicAuthenticationPassword() {
        return httpBasicAuthenticationPassword;
    }

    @Override
    public String toString() {
        // Passwords and the basic-auth user are left out. This string is written to the log in
        // fromJson().
        return "RemoteServer id[" + id + "] name[" + name + "] status[" + status + "] syncEnabled[" + syncEnabled + "] url[" + url + "] timeout["
            + timeout + "] serverAuth[" + useServerAuthentication + "] httpBasicAuth[" + useHttpBasicAuthentication + ']';
    }

    @Nullable
    public static URI parseUrl(@Nullable String in) {
        log.trace("parseUrl urlString='" + in + '\'');
        if (StringUtils.isBlank(in)) {
            return null;
        }
        try {
            // Surrounding whitespace is dropped. toURL() throws for a relative URI or an unknown
            // protocol, and the catch below turns that into null.
            URI uri = new URI(in.trim());
            //noinspection ResultOfMethodCallIgnored
            uri.toURL();
            String scheme = uri.getScheme();
            // only http and https with a host are accepted
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return StringUtils.isBlank(uri.getHost()) ? null : uri;
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLocalhostUrl(@Nullable String in) {
        URI uri = parseUrl(in);
        if (uri == null) {
            return false;
        }

        // getHost() is non-null here because parseUrl() only returns URIs with a non-blank host.
        // Lowercasing lets "LOCALHOST" match. An IPv6 literal comes back in brackets.
        String host = uri.getHost().toLowerCase(Locale.US);
        return new HashSet<String>(Arrays.asList("localhost", "127.0.0.1", "[::1]")).contains(host);
    }

    @NotNull
    public String toStorageString() {
        return toJson().toString();
    }

    @NotNull
    JSONObject toJson() {
        JSONObject res = new JSONObject();
        if (id != null) {
            // The id and all booleans are stored as strings, because fromJson() reads every key
            // with optString(). Null fields are omitted rather than written as JSON null.
            res.put(JSON_KEY_ID, String.valueOf(id));
        }
        if (name != null) {
            res.put(JSON_KEY_NAME, name);
        }
        res.put(JSON_KEY_SYNC_ENABLED, Boolean.toString(syncEnabled));
        if (url != null) {
            res.put(JSON_KEY_URL, url.toString());
        }
        res.put(JSON_KEY_DELETE_FILES_ON_SERVER, Boolean.toString(deleteFilesOnServer));
        res.put(JSON_KEY_USE_SERVER_AUTHENTICATION, Boolean.toString(useServerAuthentication));
        if (serverAuthenticationPassword != null) {
            res.put(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD, serverAuthenticationPassword);
        }
        res.put(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION, Boolean.toString(useHttpBasicAuthentication));
        if (httpBasicAuthenticationUser != null) {
            res.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER, httpBasicAuthenticationUser);
        }
        if (httpBasicAuthenticationPassword != null) {
            res.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD, httpBasicAuthenticationPassword);
        }
        return res;
    }

    @Nullable
    public static RemoteServerConfiguration fromStorageString(@Nullable String in) {
        // Null or blank input yields null without throwing, the same as malformed JSON.
        if (in == null || in.trim().isEmpty()) {
            consoleLog.debug("Invalid remote server [" + in + ']');
            return null;
        }
        try {
            JSONObject json = new JSONObject(in);
            return fromJson(json);
        } catch (JSONException e) {
            // the descriptor may hold passwords, so its content is not logged
            consoleLog.error("Invalid server descriptor");
        }
        return null;
    }

    @Nullable
    static RemoteServerConfiguration fromJson(JSONObject json) {
        RemoteServerConfiguration res = new RemoteServerConfiguration();
        String name = json.optString(JSON_KEY_NAME, null);
        if (name != null) {
            res.setName(name);
        }
        String syncEnabled = json.optString(JSON_KEY_SYNC_ENABLED, null);
        if (syncEnabled != null) {
            // Only the exact string "true" enables sync; "TRUE" or "yes" gives false.
            res.setSyncEnabled("true".equals(syncEnabled));
        }
        // The URL is the one mandatory key. If it is missing or not an http(s) URL with a host,
        // the whole entry is dropped, whatever the other keys hold.
        String url = json.optString(JSON_KEY_URL, null);
        URI uri = parseUrl(url);
        if (uri != null) {
            res.setUrl(uri);
        } else {
            log.error("Couldn't parse remote server URL [" + url + ']');
            return null;
        }
        String deleteFiles = json.optString(JSON_KEY_DELETE_FILES_ON_SERVER, null);
        if (deleteFiles != null) {
            // The reverse of the other flags: only the exact string "false" turns this off. An
            // unknown value keeps the default of true.
            res.setDeleteFilesOnServer(!"false".equals(deleteFiles));
        }
        String useServerAuth = json.optString(JSON_KEY_USE_SERVER_AUTHENTICATION, null);
        if (useServerAuth != null) {
            res.setUseServerAuthentication("true".equals(useServerAuth));
        }
        String serverAuthPassword = json.optString(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD, null);
        if (serverAuthPassword != null) {
            res.setServerAuthenticationPassword(serverAuthPassword);
        }
        String useHttpBasic = json.optString(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION, null);
        if (useHttpBasic != null) {
            res.setUseHttpBasicAuthentication("true".equals(useHttpBasic));
        }
        String httpBasicUser = json.optString(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER, null);
        if (httpBasicUser != null) {
            res.setHttpBasicAuthenticationUser(httpBasicUser);
        }
        String httpBasicPassword = json.optString(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD, null);
        if (httpBasicPassword != null) {
            res.setHttpBasicAuthenticationPassword(httpBasicPassword);
        }
        // A bad id does not reject the entry. "12" becomes 12, while "abc" or an empty string
        // leaves id null.
        String id = json.optString(JSON_KEY_ID, null);
        if (id != null && !id.isEmpty()) {
            try {
                Integer idInteger = Integer.parseInt(id);
                res.setId(idInteger);
            } catch (NumberFormatException e) {
                log.warn("Failed to parse server id {}, leaving null", id);
            }
        } else {
            log.debug("Server {} is missing id", res);
        }
        return res;
    }

    public Integer getId() {
        return id;
    }
}
