/*
 * Declares one accessor that reports a size as an int.
 */
package com.melrolia.music.phrasemp3;

public interface PrivateInfo {
    abstract int getSize();
}
