/*
 * Callbacks through which the helper reports table and record operations on the handler's thread;
 * the RecordSet or Table passed is null whenever finish is false.
 */
package com.melrolia.music.pcs;

import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;

public interface PcsDataListener {
    void onCreateTabComplete(Table table,boolean finish);
    void onDropComplete();
    void onInsertComplete(RecordSet records,boolean finish);
    void onDeleteItemComplete(RecordSet records,boolean finish);
    void onUpdateComplete();
    void onQueryComplete(RecordSet records,boolean finish);
    void onAddColumnComplete();
    void onAccessTokenError();
}
