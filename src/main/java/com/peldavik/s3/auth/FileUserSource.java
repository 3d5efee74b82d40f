package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.logging.Logging;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * User store reading the user credentials from an CSV file.
 * <p>
 *
 * The syntax of the file in BNF is:
 * {@code <files> ::= (EMPTY_LINE | COMMENT | <user>) EOL? }
 * {@code <user>  ::= ACCESS_KEY [SEPARATOR SECRET_KEY] [SEPARATOR TENANT] [SEPARATOR EMAIL] [SEPARATOR NAME] [SEPARATOR GROUP]...  }
 * <p>
 *
 * Where the placeholders have the following meaning:
 * <ul>
 *     <li> EMPTY_LINE whitespace enclosed by [ \t] </li>
 *     <li> COMMENT line starting with a '#' character</li>
 *     <li> EOL 0x0A with optional preceding 0x0D </li>
 *     <li> SEPARATOR comma ',' character </li>
 *     <li> GROUP name of a group the user belongs to</li>
 *     <li> EMAIL email address of the user</li>
 *     <li> ACCESS_KEY access key ID of the user (non-empty string)</li>
 *     <li> SECRET_KEY secret key for given access key (non-empty string)</li>
 *     <li> TENANT Name of the tenant (non-empty string)</li>
 *     <li> NAME Human readable name for the user</li>
 * </ul>
 */
public class FileUserSource implements CredentialStore {
    private static final String SEPARATOR = ",";

    // Path to the user data file
    private final String path;

    // Metrics and internal state
    private volatile int accessKeyCount, incompleteCount, commentCount;



    public FileUserSource(String filePath) {
        path = filePath;

        // Only logs; a missing or unreadable file does not fail construction, but each later load
        // throws.
        if (!(new File(filePath).exists()))
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "S3 user database (%s) does not exist. No user will be able to access the service.", filePath);
        else if (!(new File(filePath).canRead()))
            Logging.logMessage(Logging.LEVEL_WARN, this,
            "S3 user database (%s) is not readable. No user will be able to access the service.", filePath);
    }



    @Override
    public String getConfiguration() {
        StringBuilder sb = new StringBuilder("[PASSWORD_FILE]\n");
        sb.append("path: " + path +"\n");
        sb.append("fileSize: " + new File(path).length() +"\n");
        return sb.toString();
    }

    @Override
    public String getEndpoint() {
        StringBuilder sb = new StringBuilder();
        sb.append("accessKeys: " + accessKeyCount + "\n");
        sb.append("incompleteEntries: " + incompleteCount + "\n");
        sb.append("commentLines: " + commentCount);
        return sb.toString();
    }

    @SneakyThrows
    public ImmutableMap loadUsers() {
        ImmutableMap.Builder<String, UserRecord> fileMap = ImmutableMap.builder();
        int accessKeys = 0, comments = 0, incomplete = 0;

        try (
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)
                )
        ) {
            String line = in.readLine();
            while (line != null) {
                // Trimming first lets indented comments and whitespace-only lines be handled as
                // comments and empty lines.
                line = line.trim();
                if (line.isEmpty()) {
                    // skip empty line
                } else if (line.charAt(0) == '#') {
                    comments++;
                } else {
                    String[] fields = splitLine(line);

                    // Missing trailing fields become null; fields given but empty stay as empty
                    // strings. For example, "ak,,t1" gives secret "" and tenant "t1".
                    String key = fields[0],
                            secret = (fields.length > 1) ? fields[1] : null,
                            tenant = (fields.length > 2) ? fields[2] : null,
                            email = (fields.length > 3) ? fields[3] : null,
                            name = (fields.length > 4) ? fields[4] : null;


                    // An empty or missing name falls back to the access key as the user name.
                    UserRecord u = new UserRecord(tenant, Strings.isNullOrEmpty(name) ? key : name, email);
                    u.putCredential(key, secret);
                    for (int i = 5; i < fields.length; i++) {
                        if (!Strings.isNullOrEmpty(fields[i]))
                            u.addGroup(fields[i]);
                    }

                    // ImmutableMap.Builder throws on duplicate keys at build(), so a file listing
                    // the same access key twice fails the whole load.
                    fileMap.put(key, u);
                    accessKeys++;

                    // Incomplete entries are still stored and counted; CachingUserStore rejects
                    // them at lookup time.
                    if (u.isIncomplete()) {
                        incomplete++;
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Ignored the following line from S3 user database (%s): %s", path, line);
                    }
                }

                line = in.readLine();
            }
        }

        // Counters are published only after a full successful read, so a failed load leaves the
        // previous values in place.
        accessKeyCount = accessKeys;
        commentCount   = comments;
        incompleteCount = incomplete;
        return fileMap.build();
    }

    private static String[] splitLine(String line) {
        // String.split drops trailing empty fields, so "ak,secret,,," yields two fields. Commas
        // cannot appear inside a value.
        String[] fields = line.split(SEPARATOR);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    @Override
    public Map getAccessKeys() {
        return loadUsers();
    }
}
