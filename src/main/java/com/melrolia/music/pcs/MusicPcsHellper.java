/*
 * Keeps a favorite-songs table in a remote PCS structured-data store and reports each operation's
 * result to one PcsDataListener. Every public operation starts its own thread. That thread calls a
 * private helper on the shared PcsSd client, puts the operation code in what, the result in obj
 * and an error code in arg1 (0 for success), and posts the message to mHandler. The handler copies
 * arg1 into mErrorCode, calls the matching listener method, then reports an access-token error
 * when the code calls for it. setAccessTonken must run before any operation, since the constructor
 * does not build the client.
 */
package com.melrolia.music.pcs;

import android.os.Handler;
import android.os.Message;

import com.baidu.solution.client.service.ServiceException;
import com.baidu.solution.pcs.sd.PcsSd;
import com.baidu.solution.pcs.sd.impl.ErrorInfo;
import com.baidu.solution.pcs.sd.impl.tables.CreateTable;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;
import com.baidu.solution.pcs.sd.model.condition.AndCondition;
import com.melrolia.music.utls.MusicLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;

public class MusicPcsHellper {
    private static final String TAG="MusicPcsHellper";
    private static final String COLUMN_ID = "music_id";
    private static final String COLUMN_NAME = "music_name";
    private static final String COLUMN_ALBUM = "music_album";
    private static final String COLUMN_ARTIS = "music_artis";
    private static final String COLUMN_TIME = "add_time";
    private static final String FAVORITE_TAB = "favorite_song";
    private static final String INDEX_TIME = "time_index";

    /**
     * Message what codes; the handler's switch picks the listener callback from these.
     */
    private static final int CRETAE_TAB = 1;
    private static final int ADD_COLUMN = 2;
    private static final int INSERT_DATA = 3;
    private static final int UPDATE_DATA = 4;
    private static final int QUERY_DATA = 5;
    private static final int DELETE_DATA = 6;
    private static final int DELETE_TABLE = 7;
    
    /**
     * Local code for a socket timeout or other network failure. Each worker catches
     * SocketTimeoutException before IOException, since Java rejects a subclass catch placed after
     * its superclass.
     */
    private static final int ERROR_CODE_SOCKET_TIMEOUT = 153;

    /**
     * Created on the first getInstance call; later calls return this same object.
     */
    private static MusicPcsHellper sMusicHelper = null;
    private PcsDataListener mDataListener = null;

    /**
     * Null until setAccessTonken runs; the private helpers check it and return null instead of
     * calling the store.
     */
    private PcsSd mService;
    private String mAccessToken = null;
    /**
     * Code of the last message handled, written only on the handler's thread; the workers keep
     * their own codes.
     */
    private long mErrorCode = 0;

    /**
     * The token argument matters only on the first call; later calls return the existing instance
     * without touching its token or client.
     */
    public static MusicPcsHellper getInstance(String access_tonken) {
        if (sMusicHelper == null) {
            sMusicHelper = new MusicPcsHellper(access_tonken);
        }
        return sMusicHelper;
    }

    /**
     * Only stores the token; the client is built in setAccessTonken.
     */
    private MusicPcsHellper(String access_token) {
        mAccessToken = access_token;
    }
    
    /**
     * Builds a new PcsSd client for the token; operations whose threads read mService afterward
     * use it.
     */
    public void setAccessTonken(String access_tonken){
        mAccessToken = access_tonken;
        mService = new PcsSd(mAccessToken);
    }

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the singleton, and listener callbacks run there; that thread needs a Looper.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The code comes with the message, so getErrorCode tells the listener this call's.
            mErrorCode = msg.arg1;
            switch (msg.what) {
            case CRETAE_TAB:
                if (mDataListener != null) {
                    // Success is judged only by the code: a zero code gives finish=true even when
                    // obj is null.
                    if (0 == mErrorCode)
                        mDataListener.onCreateTabComplete((Table) msg.obj,
                                true);
                    else
                        mDataListener.onCreateTabComplete(null, false);
                }
                break;

            case ADD_COLUMN:
                if (mDataListener != null)
                    mDataListener.onAddColumnComplete();
                break;

            case INSERT_DATA:
                if (mDataListener != null) {
                    if (0 == mErrorCode)
                        mDataListener.onInsertComplete((RecordSet) msg.obj,
                                true);
                    else{
                        mDataListener.onInsertComplete(null, false);
                        MusicLog.e("INSERT_DATA mErrorCode:"+mErrorCode);
                    }
                }
                break;

            case UPDATE_DATA:
                if (mDataListener != null)
                    mDataListener.onAddColumnComplete();
                break;

            case QUERY_DATA:
                if (mDataListener != null) {
                    if (0 == mErrorCode)
                        mDataListener.onQueryComplete((RecordSet) msg.obj, true);
                    else
                        mDataListener.onQueryComplete(null, false);
                }
                break;

            case DELETE_DATA:
                if (mDataListener != null) {
                    if (0 == mErrorCode)
                        mDataListener.onDeleteItemComplete((RecordSet) msg.obj,
                                true);
                    else{
                        mDataListener.onDeleteItemComplete(null, false);
                        MusicLog.e("DELETE_DATA mErrorCode:"+mErrorCode);
                    }
                }
                break;
            case DELETE_TABLE:
                if (mDataListener != null)
                    mDataListener.onDropComplete();
                break;

            default:
                break;
            }
            // Checked after the operation's own callback, so the listener sees the failed result
            // first and then the token error.
            if ((mErrorCode==ErrorCode.ACCESS_TOKEN_INVALID_OR_NO_LONGER_VALID
                    || mErrorCode==ErrorCode.ACCESS_TOKEN_EXPIRED) && mDataListener != null) {
                    mDataListener.onAccessTokenError();
                }
            super.handleMessage(msg);
        }

    };

    /**
     * Creates the favorite table off the calling thread; the listener gets onCreateTabComplete
     * with the new Table.
     */
    public void createFavoriteDb() {
        Thread mThread = new Thread(new Runnable() {
            // Obtained when the Runnable is built, on the caller's thread, and sent once at the
            // end of run.
            Message msg = Message.obtain();
            // Each call keeps its own code, hiding the helper's field, and hands it on in arg1, so
            // calls running at once do not overwrite each other's.
            long mErrorCode = 0;

            public void run() {
                // The error code is reset first. An IOException sets the network error code, so the
                // listener gets finish=false with a null result.
                mErrorCode = 0;
                msg.what = CRETAE_TAB;
                Table result = null;
                try {
                    // With no client the helper returns null without throwing, so the code stays 0
                    // and the listener gets finish=true with a null table.
                    result = createFavoriteTab();
                    msg.obj = result;
                } catch (ServiceException e) {
                    ErrorInfo errorInfo = e
                            .toErrorInformation(ErrorInfo.class);
                    mErrorCode = errorInfo.getErrorCode();
                    e.printStackTrace();
                } catch (IOException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    e.printStackTrace();
                }
                // arg1 is an int, so the long code is narrowed here; the handler widens it back
                // into mErrorCode.
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    /**
     * Sends the whole list in a single insert request and reports through onInsertComplete.
     */
    public void insertFavoriteList(LinkedList<FavoriteMusicItem> favoriteList) {
        Thread mThread = new Thread(new Runnable() {
            Message msg = Message.obtain();
            long mErrorCode = 0;

            public void run() {
                mErrorCode = 0;
                msg.what = INSERT_DATA;
                RecordSet result = null;
                try {
                    result = insertFavorites(favoriteList);
                    msg.obj = result;
                } catch (ServiceException e) {
                    ErrorInfo errorInfo = e
                            .toErrorInformation(ErrorInfo.class);
                    mErrorCode = errorInfo.getErrorCode();
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    /**
     * Adds one song unless a record with its music id already exists: a select filtered on that id
     * runs first, and the insert runs only when it returns zero records.
     */
    public void insertFavoriteItem(FavoriteMusicItem favoriteItem) {
        Thread mThread = new Thread(new Runnable() {
            Message msg = Message.obtain();
            long mErrorCode = 0;

            public void run() {
                mErrorCode = 0;
                msg.what = INSERT_DATA;
                RecordSet result = null;
                //Select by condition to check whether we have collect the song
                RecordSet mResultSet = null;
                try {
                    // Calls the client directly rather than through a helper, so setAccessTonken
                    // must have run before this.
                    mResultSet = mService.records().select(FAVORITE_TAB)
                            .setCondition(
                                    new AndCondition().addEqual("mMusicId",
                                            favoriteItem.getMusicId()))
                            .execute();
                    if (mResultSet.getCount() == 0L) {
                        try {
                            result = insertFavorite(favoriteItem);
                        } catch (SocketTimeoutException e) {
                            mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                        } catch (ServiceException e) {
                            ErrorInfo errorInfo = e.toErrorInformation(ErrorInfo.class);
                            mErrorCode = errorInfo.getErrorCode();
                            e.printStackTrace();
                        }
                    } else {
                        // 152 marks a song already in favorites; no insert happens and obj stays
                        // null, so the listener gets finish=false.
                        mErrorCode = 152;
                        MusicLog.e("=========You have collect !");
                    }
                } catch (ServiceException e) {
                    // The duplicate check was refused, e.g. for the access token.
                    mErrorCode = e.toErrorInformation(ErrorInfo.class).getErrorCode();
                } catch (IOException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    e.printStackTrace();
                }
                msg.obj = result;
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    
    /**
     * Reads every record of the table and reports it through onQueryComplete.
     */
    public void seleteAllRecord() {
        Thread mThread = new Thread(new Runnable() {
            Message msg = Message.obtain();
            long mErrorCode = 0;
            
            public void run() {
                mErrorCode = 0;
                msg.what = QUERY_DATA;
                RecordSet result = null;
                try {
                    // The query starts about three seconds after the thread does; an interrupt
                    // only ends the wait early, and the query still runs.
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    // A refused or timed-out query reaches the catches below, which set the error
                    // code.
                    result = select();
                    if (result != null) {
                        MusicLog.e("seleteAllRecord() record.size():" + result.size());
                    }
                } catch (SocketTimeoutException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                } catch (ServiceException e) {
                    ErrorInfo errorInfo = e.toErrorInformation(ErrorInfo.class);
                    mErrorCode = errorInfo.getErrorCode();
                    MusicLog.e("ServiceException mErrorCode:"+mErrorCode);
                    e.printStackTrace();
                } catch (SSLException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    e.printStackTrace();
                } catch (IOException e) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    e.printStackTrace();
                }
                msg.obj = result;
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    /**
     * Deletes records by their record keys in one request; the listener gets onDeleteItemComplete.
     */
    public void deleteRecords(final List<String> keys) {
        Thread mThread = new Thread(new Runnable() {
            Message msg = Message.obtain();
            long mErrorCode = 0;

            @Override
            public void run() {
                mErrorCode = 0;
                msg.what = MusicPcsHellper.DELETE_DATA;
                RecordSet records = null;
                try {
                    // The inner try maps a timeout to the network code; a ServiceException or
                    // other IOException skips the msg.obj assignment and reaches the outer
                    // catches.
                    try {
                        records = delete(keys);
                    } catch (SocketTimeoutException e) {
                        mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    }
                    msg.obj = records;
                } catch (ServiceException e) {
                    ErrorInfo errorInfo = e.toErrorInformation(ErrorInfo.class);
                    mErrorCode = errorInfo.getErrorCode();
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    /**
     * Removes a song by music id: it selects the matching records, then deletes all their keys in
     * one request.
     */
    public void delteRecord(final String musicId) {
        MusicLog.e("delteRecord begin -----------");
        Thread mThread = new Thread(new Runnable() {
            Message msg = Message.obtain();
            long mErrorCode = 0;

            public void run() {
                mErrorCode = 0;
                msg.what = DELETE_DATA;
                RecordSet records = null;
                try {
                    RecordSet mResultRecord = mService.records().select(FAVORITE_TAB)
                            .setCondition(new AndCondition().addEqual("mMusicId", musicId))
                            .execute();
                    // 151 marks a song that is not in favorites; nothing is deleted and the
                    // listener gets finish=false.
                    if (mResultRecord.getCount() == 0L) {
                        mErrorCode = 151; // No collect record.
                        MusicLog.e("You have uncollect");
                    } else {
                        // Every matching record is deleted, so several records with the same id go
                        // together.
                        List<String> keys = mResultRecord.getRecordKeys();
                        try {
                            records = delete(keys);
                        } catch (SocketTimeoutException e) {
                            mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                        } catch (ServiceException e) {
                            ErrorInfo errorInfo = e
                                    .toErrorInformation(ErrorInfo.class);
                            mErrorCode = errorInfo.getErrorCode();
                            MusicLog.e("ServiceException mErrorCode:"+mErrorCode);
                            e.printStackTrace();
                        } catch (IOException e) {
                            mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                            e.printStackTrace();
                        }
                    }
                } catch (ServiceException e) {
                    // The lookup by id was refused, e.g. for the access token.
                    mErrorCode = e.toErrorInformation(ErrorInfo.class).getErrorCode();
                } catch (IOException e1) {
                    mErrorCode = ERROR_CODE_SOCKET_TIMEOUT;
                    e1.printStackTrace();
                }
                msg.obj = records;
                msg.arg1 = (int) mErrorCode;
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
        // Logged right after start, before the worker finishes; the result arrives later through
        // the handler.
        MusicLog.e("delteRecord end -----------");
    }

    /**
     * A null listener is ignored, so the previous one stays registered; only one listener is kept.
     */
    public void setDataListener(PcsDataListener listener) {
        if (listener != null)
            mDataListener = listener;
    }

    /**
     * Returns null when no client is set; otherwise any exception from execute reaches the worker.
     */
    private RecordSet insertFavorites(LinkedList<FavoriteMusicItem> favoriteList)
            throws IOException {
        RecordSet records = null;
        if (mService == null) {
            MusicLog.e("You should set access token first!");
        } else {
            records = mService.records().insert(FAVORITE_TAB, favoriteList)
                    .execute();
        }
        return records;
    }
    
    private RecordSet insertFavorite(FavoriteMusicItem favoriteItem) throws IOException {
        MusicLog.e("insertFavorite begin------");
        RecordSet records = null;
        if (mService == null) {
            MusicLog.e("You should set access token first!");
        } else {
            records = mService.records().insert(FAVORITE_TAB, favoriteItem)
                    .execute();
            MusicLog.e("insertFavorite end------");
        }
        return records;
    }

    /**
     * Defines five string columns and an ascending index on add_time, then creates the table in
     * one execute call; returns null without a client.
     */
    private Table createFavoriteTab() throws IOException {
        Table table = null;
        if (mService == null) {
            MusicLog.e("You should set access token first!");
        } else {
            CreateTable create = mService.tables().create(FAVORITE_TAB);
            create.addColumn(COLUMN_ID, "The baidu id of the song",
                    ColumnType.STRING, true);
            create.addColumn(COLUMN_NAME, "The name of the song",
                    ColumnType.STRING, true);
            create.addColumn(COLUMN_ALBUM, "The album of the song",
                    ColumnType.STRING, true);
            create.addColumn(COLUMN_ARTIS, "The artis of the song",
                    ColumnType.STRING, true);
            create.addColumn(COLUMN_TIME, "The time that add favorite",
                    ColumnType.STRING, true);
            create.addIndex(INDEX_TIME, COLUMN_TIME, Order.ASC);
            table = create.execute();
        }
        return table;
    }
    
    /**
     * Returns all records in the table, or null without a service or on an unexpected failure; a
     * refused or failed request throws.
     */
    private RecordSet select() throws IOException{
        MusicLog.e("select() begin----------");
        RecordSet records = null;
        if (mService == null) {
            MusicLog.e("You should set access token first!");
        } else {
            records = null;
            try {
                records = mService.records().select(FAVORITE_TAB).execute();
            } catch (RuntimeException e) {
                MusicLog.e(TAG,"select error:"+e);
            }
            MusicLog.e("select() end----------");
        }
        return records;
    }
    /**
     * All keys go in a single delete request on the favorites table; returns null without a
     * client.
     */
    private RecordSet delete(List<String> keys) throws IOException {
        MusicLog.e("delete begin------");
        RecordSet records = null;
        if (mService == null) {
            MusicLog.e("You should set access token first!");
        } else {
            records = mService.records().delete(FAVORITE_TAB, keys).execute();
            MusicLog.e("delete end------");
        }
        return records;
    }
    /**
     * The code of the call whose result was last handed to the listener; 0 means none was
     * recorded for it.
     */
    public long getErrorCode(){
        return mErrorCode;
    }
}
