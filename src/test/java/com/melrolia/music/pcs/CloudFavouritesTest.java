package com.melrolia.music.pcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;
import com.melrolia.music.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CloudFavouritesTest {
    private final Recorder mRecorder = new Recorder();

    /**
     * Signing in through the agent hands its token to the favourites; a favourite stored with it
     * is found again by its id (a second like is refused), listed, and removed by its id.
     */
    @Test
    public void signedInFavouriteIsStoredFoundListedAndRemoved() throws Exception {
        CloudHost.start();
        MusicAccountManager accounts = signIn();
        assertEquals("listener", accounts.getAccount(MusicAccountManager.CLOUD_BAIDU).mAccountName);

        MusicPcsHellper helper = MusicPcsHellper.getInstance(null);
        helper.setDataListener(mRecorder);
        FavoriteMusicItem item = new FavoriteMusicItem("1001", "Song", "Album", "Artist",
                1400000000123L);
        helper.insertFavoriteItem(item);
        RecordSet inserted = mRecorder.await("insert");
        assertEquals(1400000000123L,
                inserted.getRecords().get(0).toType(FavoriteMusicItem.class).getTime());
        helper.insertFavoriteItem(item);
        assertNull(mRecorder.await("insert"));
        assertEquals(ErrorCode.ERROR_CODE_INSERTED, helper.getErrorCode());

        final FavoriteManager favourites = FavoriteManager.getInstance(null);
        helper.setDataListener(favourites);
        favourites.getAllFavoriteList();
        DeviceHost.await(() -> favourites.isFavoriteMusic("1001"));
        assertTrue(favourites.isFavoriteMusic("1001"));

        helper.setDataListener(mRecorder);
        helper.delteRecord("1001");
        assertEquals("1001", mRecorder.await("delete").getRecords().get(0).get("mMusicId"));
        helper.delteRecord("1001");
        mRecorder.await("delete");
        assertEquals(ErrorCode.ERROR_CODE_DELETED, helper.getErrorCode());
    }

    /**
     * A stale record key is answered "record not exist"; a token the agent never issued is
     * refused and reported as an access token error.
     */
    @Test
    public void staleKeyAndForeignTokenAreRefused() throws Exception {
        CloudHost.start();
        signIn();
        MusicPcsHellper helper = MusicPcsHellper.getInstance(null);
        helper.setDataListener(mRecorder);
        helper.deleteRecords(Collections.singletonList("no-such-key"));
        assertNull(mRecorder.await("delete"));
        assertEquals(ErrorCode.RECORD_NOT_EXIST, helper.getErrorCode());
        assertFalse(mRecorder.mTokenError);

        FavoriteManager.getInstance(null).setAccessToken("0123456789abcdef");
        helper.insertFavoriteItem(new FavoriteMusicItem("1002", "Song", "Album", "Artist", 1L));
        assertNull(mRecorder.await("insert"));
        assertEquals(ErrorCode.ACCESS_TOKEN_INVALID_OR_NO_LONGER_VALID, helper.getErrorCode());
        assertTrue(mRecorder.mTokenError);
    }

    private static MusicAccountManager signIn() throws Exception {
        MusicAccountManager accounts = MusicAccountManager.getInstance(
                RuntimeEnvironment.getApplication(), true);
        DeviceHost.await(() -> accounts.mCloudService != null);
        assertFalse(accounts.isAccountLogin(MusicAccountManager.CLOUD_BAIDU));
        accounts.login(MusicAccountManager.CLOUD_BAIDU);
        DeviceHost.await(() -> accounts.isAccountLogin(MusicAccountManager.CLOUD_BAIDU));
        return accounts;
    }

    private static class Recorder implements PcsDataListener {
        String mDone;
        RecordSet mRecords;
        boolean mTokenError;

        RecordSet await(String what) throws Exception {
            DeviceHost.await(() -> mDone != null);
            assertEquals(what, mDone);
            mDone = null;
            return mRecords;
        }

        private void done(String what, RecordSet records) {
            mDone = what;
            mRecords = records;
        }

        @Override
        public void onInsertComplete(RecordSet records, boolean finish) {
            done("insert", records);
        }

        @Override
        public void onDeleteItemComplete(RecordSet records, boolean finish) {
            done("delete", records);
        }

        @Override
        public void onQueryComplete(RecordSet records, boolean finish) {
            done("query", records);
        }

        @Override
        public void onAccessTokenError() {
            mTokenError = true;
        }

        @Override
        public void onCreateTabComplete(Table table, boolean finish) {
        }

        @Override
        public void onDropComplete() {
        }

        @Override
        public void onUpdateComplete() {
        }

        @Override
        public void onAddColumnComplete() {
        }
    }
}
