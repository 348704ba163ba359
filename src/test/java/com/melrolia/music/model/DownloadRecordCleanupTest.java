/*
 * Checks under Robolectric that the download database's start-up clean-up leaves only statuses 200
 * and 201. Seven rows go straight into the download table through DBHelper,
 * clearBaiduDownloadRecord runs, and statuses() reads back what is left as a sorted, comma-joined
 * string.
 */
package com.melrolia.music.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.music.download.db.DBConfig;
import com.baidu.music.download.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRecordCleanupTest {

    private static final String DB = BaiduDownloadDbUtil.BAIDU_DATABASE_NAME;

    /** The start-up clean-up keeps only finished downloads (200, 201). */
    @Test
    public void startUpCleanupKeepsOnlyFinishedRows() {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = DBConfig.DownloadItemColumns.getContentUri();
        // Each status also fills song_id and last_mod, so each row is distinct.
        for (int status : new int[] {190, 192, 193, 200, 201, 495, 601}) {
            ContentValues row = new ContentValues();
            row.put("song_id", status);
            row.put("status", status);
            row.put("last_mod", status);
            // The table name is the content URI's last path segment, so the inserts and the query
            // use the same table.
            DBHelper.getInstance(app, DB, 1).getWritableDatabase().insert(uri.getLastPathSegment(), null, row);
        }
        BaiduDownloadDbUtil.clearBaiduDownloadRecord(app);
        assertEquals("200,201", statuses(app, uri));
    }

    private static String statuses(Application app, Uri uri) {
        // Ordering by status fixes the result's order, whatever order the rows are stored in.
        Cursor c = DBHelper.getInstance(app, DB, 1).query(uri, new String[] {"status"}, null, null, "status");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // A comma goes before every value but the first: kept rows 200 and 201 give "200,201",
            // and no rows give "".
            s.append(s.length() > 0 ? "," : "").append(c.getInt(0));
        }
        c.close();
        return s.toString();
    }
}
