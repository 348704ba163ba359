/*
 * Plain data holder for a playing song's id, title, artist and online flag.
 */
package com.melrolia.music.entity;

public class PlayingSongData
{
	public Long   id;
    public String title;
    public String artist;
    public boolean online;
}
