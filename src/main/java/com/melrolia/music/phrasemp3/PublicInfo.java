/*
 * Declares six String getters for descriptive text fields, among them genre, title, artist, album
 * and comment.
 */
package com.melrolia.music.phrasemp3;

public interface PublicInfo {
    abstract String getGenre();

    abstract String getTitle();

    abstract String getArtist();

    abstract String getAlbum();

    abstract String getYaer();

    abstract String getComment();
}
