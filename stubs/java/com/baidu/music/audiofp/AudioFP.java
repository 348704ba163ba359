// Stands in for the online music service's client SDK: recognises a local audio file by looking
// the digest of its audio content (tags left out) up in the catalogue.
package com.baidu.music.audiofp;

import android.content.Context;

import com.baidu.music.model.Music;
import com.baidu.music.onlinedata.Catalogue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AudioFP {

    public AudioFP(Context context) {
    }

    /** The catalogue song with the same audio as the file, or null. Blocks. */
    public Music searchMusic(String filePath) throws AudioFPException {
        byte[] b;
        try {
            if (filePath == null) throw new IOException("no file");
            b = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            throw new AudioFPException("can't read " + filePath, e);
        }
        Catalogue catalogue = Catalogue.get();
        return catalogue == null ? null : catalogue.findByFingerprint(digest(b));
    }

    /** SHA-1 (hex) of the bytes between an ID3v2 tag at the start and an ID3v1 tag at the end. */
    private static String digest(byte[] b) {
        int start = 0;
        if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            if ((b[5] & 0x10) != 0) start += 10;
        }
        int end = b.length;
        if (end - start >= 128 && b[end - 128] == 'T' && b[end - 127] == 'A' && b[end - 126] == 'G') end -= 128;
        start = Math.min(start, end);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(b, start, end - start);
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest()) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
