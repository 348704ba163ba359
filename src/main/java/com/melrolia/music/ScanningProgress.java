package com.melrolia.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Shown while the media scanner rescans external storage; closes when the scan is finished.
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
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mScanListener);
        super.onDestroy();
    }
}
