/*
 * Receives FavoriteManager's notices of a full reload and of each finished add or remove.
 */
package com.melrolia.music.pcs;

public interface FavoriteDataObserver {
    void favoriteDataChange();

    void addFavoriteComplete(String musicId, boolean isSuccess);

    void removeFavoriteComplete(String musicId, boolean isSuccess);
}
