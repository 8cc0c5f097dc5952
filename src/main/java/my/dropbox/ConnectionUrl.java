/*
 * Parses a scheme-prefixed connection string into a ConnectionUrl holding host, port, path,
 * credentials and a protocol code from StorageConstants. The text after "://" is split on
 * StorageConstants.recordSeparator into positional fields. Field 0 always holds the remote
 * location, but the meaning of the other fields depends on the scheme family. A string with no
 * "://", or one that starts with it, is kept whole as path. An unknown scheme returns an object
 * with every field left unset.
 */
package my.dropbox;

public class ConnectionUrl {
    /**
     * Holds a StorageConstants kind value; the second and third variants of the dbx, gdrv and mso
     * schemes OR in flagTemp or flagLocked.
     */
    int protocol;
    String authority;
    String host;
    /**
     * ftp and ssh fall back to their defaults 21 and 22 when no port is given, and smb without a
     * port uses 445.
     */
    int port;
    String path;
    /**
     * Built as authority followed by path: host "srv", port 2222 and path "/data" give
     * "srv:2222/data". For the dbx, gdrv and mso schemes it is field 0 verbatim.
     */
    String fullPath;
    /**
     * True only when both the user and password fields are "-", and in that case user and password
     * stay null.
     */
    boolean anonymous;
    String user;
    String password;
    String extra;
    boolean secure;

    public static final ConnectionUrl parse(String url) {
        ConnectionUrl self = new ConnectionUrl();
        int pos = url.indexOf("://");
        if(pos > 0) {
            String scheme =  url.substring(0, pos + 3);
            if("smb://".equals(scheme)) {
                self.protocol = StorageConstants.kindNetwork;
                String [] parts = url.substring(pos+3).split(StorageConstants.recordSeparator);
                // Field 0 has the form host[:port]/path, and more than one colon is rejected with
                // a RuntimeException.
                String [] remote = parts[0].split(":");
                if(remote.length > 2) throw new RuntimeException();
                if(remote.length==2) {
                    // With a port, the path starts at the first '/' after the colon:
                    // "srv:139/share" gives port 139 and path "/share".
                    int splitPos = remote[1].indexOf('/');
                    try {
                        // A port that is not a number is skipped silently, leaving port at 0 while
                        // host, path and authority are still filled in.
                        self.port= Integer.parseInt(remote[1].substring(0, splitPos));
                    } catch(Exception x) {
                    }

                    self.host = remote[0];
                    self.path = remote[1].substring(splitPos);
                    self.authority =self.host + ":" + self.port;
                }
                else {
                    // Without a port, the first '/' splits host from path: "srv/share" gives host
                    // "srv", path "/share" and an authority without the default port.
                    self.port = 445;
                    int splitPos = remote[0].indexOf('/');

                    self.host = remote[0].substring(0, splitPos);
                    self.path = remote[0].substring(splitPos);
                    self.authority = self.host;
                }
                self.fullPath = self.authority + self.path ;

                // Fields 1 and 2 hold user and password, and "-" in both marks anonymous access.
                self.anonymous = ("-".equals(parts[1]) && parts[2].equals("-")) ? true : false;
                if(!self.anonymous) {
                    self.user = parts[1];
                    self.password= parts[2];
                }

                return self;
            }
                else
            if("ftp://".equals(scheme) || "ssh://".equals(scheme) ) {
                int defaultPort;
                if("ssh://".equals(scheme)) {
                    defaultPort = 22;
                    self.protocol = StorageConstants.kindCloud;
                } else {
                    defaultPort = 21;
                    self.protocol = StorageConstants.kindCache;
                }
                self.port = defaultPort;
                String [] parts = url.substring(pos+3).split(StorageConstants.recordSeparator);
                // For ftp and ssh the path comes from field 5 rather than from field 0. Fields 3
                // and 4 carry the secure flag and the extra value.
                String [] remote = parts[0].split(":");
                self.path = parts[5];
                self.host = remote[0];

                if(remote.length >2) throw new RuntimeException();

                if(remote.length==2) {
                    try {
                        int splitPos = remote[1].indexOf('/');
                        // The port may be followed by a path or stand alone, so "srv:2222/x" and
                        // "srv:2222" both give 2222. A parse failure keeps the scheme default.
                        self.port= Integer.parseInt( splitPos < 0? remote[1]: remote[1].substring(0, splitPos));
                    } catch(Exception ignored) {
                    }
                    self.authority = self.host + ":" + self.port ;
                }
                else {
                    int pos2 = remote[0].indexOf('/');
                    // Without a port, everything from the first '/' on is dropped from the host. A
                    // '/' at index 0 leaves the host unchanged.
                    if(pos2 > 0) self.host = remote[0].substring(0, pos2);
                    self.authority = self.host ;
                }
                self.fullPath = self.authority + self.path;
                // Only the exact text "true" in field 3 turns secure on.
                self.secure = "true".equals(parts[3]) ? true : false;
                self.anonymous = "-".equals(parts[1]) &&  "-".equals(parts[2]);
                if(!self.anonymous) {
                    self.user = parts[1];
                    self.password= parts[2];
                }
                self.extra = parts[4];

                return self;
            }
            else
            if("dbx://".equals(scheme) || "db2://".equals(scheme) || "db3://".equals(scheme) ) {
                // For this family only fullPath and the credentials are set. Field 1 is the
                // password and field 2 the user, which is the reverse of the smb, ftp and ssh
                // order.
                if("db2://".equals(scheme)) self.protocol = StorageConstants.kindSecure | StorageConstants.flagTemp;
                else if("db3://".equals(scheme)) self.protocol = StorageConstants.kindSecure | StorageConstants.flagLocked;
                else self.protocol = StorageConstants.kindSecure;
                String [] parts = url.substring(pos+3).split(StorageConstants.recordSeparator);

                self.fullPath= parts[0];
                self.user = parts[2];
                self.password= parts[1];

                return self;
            }
            else
            if("gdrv://".equals(scheme) || "gdr2://".equals(scheme) || "gdr3://".equals(scheme) ) {
                if("gdr2://".equals(scheme)) self.protocol = StorageConstants.kindEncrypted | StorageConstants.flagTemp;
                else if("gdr3://".equals(scheme)) self.protocol = StorageConstants.kindEncrypted | StorageConstants.flagLocked;
                else self.protocol = StorageConstants.kindEncrypted;
                // Uses the same field layout as the dbx family: fullPath, then password, then
                // user.
                String [] parts = url.substring(pos+3).split(StorageConstants.recordSeparator);

                self.fullPath= parts[0];
                self.user = parts[2];
                self.password= parts[1];

                return self;
            }
            else
            if("mso://".equals(scheme) || "ms2://".equals(scheme) || "ms3://".equals(scheme) ) {
                if("ms2://".equals(scheme)) self.protocol = StorageConstants.kindWebdav | StorageConstants.flagTemp;
                else if("ms3://".equals(scheme)) self.protocol = StorageConstants.kindWebdav | StorageConstants.flagLocked;
                else self.protocol = StorageConstants.kindWebdav;
                // Uses the same field layout as the dbx family, with only the protocol kind
                // differing.
                String [] parts = url.substring(pos+3).split(StorageConstants.recordSeparator);

                self.fullPath= parts[0];
                self.user = parts[2];
                self.password= parts[1];
                return self;
            }
            // unknown scheme
            return self;
        }


        // Reached when no "://" is found at a positive index: the whole string becomes path and
        // every other field keeps its default.
        self.path = url;
        return self;
    }

    @Override
    public String toString() {
        // Prints host, path, user, extra, anonymous and secure in that order. The password is left
        // out, and null fields print as "null".
        return host + "," + path +"," + user + "," + extra + "," + anonymous + "," + secure;
    }
}
