package com.melrolia.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Shown while the media scanner rescans external storage; closes when the scan is finished, or at
 * once when no scan is running.
 */
public class ScanningProgress extends Activity {

    private final BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScanningProgress.this.setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.scanning);
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        registerReceiver(mScanListener, f);
        // The scan may be over before this screen listens: the media store tells whether one runs.
        Cursor c = getContentResolver().query(MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (c == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            c.close();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mScanListener);
        super.onDestroy();
    }
}
