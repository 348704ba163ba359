// Stands in for the online music service's client SDK: song recognition failed.
package com.baidu.music.audiofp;

public class AudioFPException extends Exception {
    public AudioFPException(String message, Throwable cause) {
        super(message, cause);
    }
}
