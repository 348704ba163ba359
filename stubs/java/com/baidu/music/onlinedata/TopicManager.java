// Stands in for the online music service's client SDK: topics (themed song lists).
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Topic;
import com.baidu.music.model.TopicList;

public class TopicManager {

    public interface TopicListener {
        void onGetTopic(Topic topic);

        void onGetTopicList(TopicList topicList);
    }

    /** Page pageNo of the topics; null on failure. */
    public Job getTopicListAsync(Context context, final int pageNo, final int pageSize,
            final TopicListener listener) {
        return Catalogue.async(c -> {
            TopicList list = new TopicList();
            for (Catalogue.TopicRec r : Catalogue.page(c.mData.topics, pageNo, pageSize)) list.mItems.add(c.toTopic(r));
            return list;
        }, null, listener::onGetTopicList);
    }

    /** The topic with its songs; null when unknown or on failure. */
    public Job getTopicAsync(Context context, final String code, final TopicListener listener) {
        return Catalogue.async(c -> {
            for (Catalogue.TopicRec r : c.mData.topics) {
                if (r.code.equals(code)) return c.toTopic(r);
            }
            return null;
        }, null, listener::onGetTopic);
    }
}
