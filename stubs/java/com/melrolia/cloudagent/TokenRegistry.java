/*
 * Stands in for the sign-in agent's token issuer: the access tokens it issued, each with its
 * account and expiry time, in a file in the stand-ins' directory (setting cloud.stub.dir) that the
 * storage server stand-in reads to accept or refuse a token.
 */
package com.melrolia.cloudagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

public class TokenRegistry {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The directory the cloud stand-ins share: this registry and the store's records.
     */
    public static File dir() {
        return new File(System.getProperty("cloud.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "cloud-stub").getPath()));
    }

    /**
     * A new token for account, valid for lifetimeMillis from now.
     */
    public static synchronized String issue(String account, long lifetimeMillis) throws IOException {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Properties tokens = load();
        tokens.setProperty(token.toString(),
                (System.currentTimeMillis() + lifetimeMillis) + " " + account);
        save(tokens);
        return token.toString();
    }

    public static synchronized void revoke(String token) throws IOException {
        Properties tokens = load();
        if (tokens.remove(token) != null) {
            save(tokens);
        }
    }

    /**
     * The account the token was issued for, or null if it was never issued or was revoked.
     */
    public static synchronized String account(String token) throws IOException {
        String entry = token == null ? null : load().getProperty(token);
        return entry == null ? null : entry.substring(entry.indexOf(' ') + 1);
    }

    /**
     * Whether an issued token's time is over (false for a token not issued).
     */
    public static synchronized boolean expired(String token) throws IOException {
        String entry = token == null ? null : load().getProperty(token);
        return entry != null
                && Long.parseLong(entry.substring(0, entry.indexOf(' '))) <= System.currentTimeMillis();
    }

    private static File file() {
        return new File(dir(), "tokens.properties");
    }

    private static Properties load() throws IOException {
        Properties tokens = new Properties();
        if (file().exists()) {
            InputStream in = new FileInputStream(file());
            try {
                tokens.load(in);
            } finally {
                in.close();
            }
        }
        return tokens;
    }

    private static void save(Properties tokens) throws IOException {
        dir().mkdirs();
        File temp = new File(dir(), "tokens.properties.tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            tokens.store(out, null);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file())) {
            throw new IOException("cannot write " + file());
        }
    }
}
