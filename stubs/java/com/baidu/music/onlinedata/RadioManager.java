// Stands in for the online music service's client SDK: radio categories and their channels.
package com.baidu.music.onlinedata;

import com.baidu.music.manager.Job;
import com.baidu.music.model.Channel;
import com.baidu.music.model.Music;
import com.baidu.music.model.Radio;
import com.baidu.music.model.RadioList;

import java.util.ArrayList;

public class RadioManager {

    public interface RadioListener {
        void onGetArtistChannel(Channel channel);

        void onGetPublicChannel(Channel channel);

        void onGetRadioList(RadioList radioList);
    }

    /** Every category with its channels (songs left out); null on failure. */
    public Job getRadioListAsync(final RadioListener listener) {
        return Catalogue.async(c -> {
            RadioList list = new RadioList();
            for (Catalogue.RadioRec r : c.mData.radios) {
                Radio radio = new Radio();
                radio.mName = r.name;
                for (Catalogue.ChannelRec ch : r.channels) {
                    radio.mItems.add(c.toChannel(ch, new ArrayList<Music>()));
                }
                list.mItems.add(radio);
            }
            return list;
        }, null, listener::onGetRadioList);
    }

    /** Page pageNo (1-based) of a public channel's songs; null when unknown or on failure. */
    public Job getPublicChannelAsync(final long channelId, final int pageSize, final int pageNo,
            final RadioListener listener) {
        return Catalogue.async(c -> {
            for (Catalogue.RadioRec r : c.mData.radios) {
                for (Catalogue.ChannelRec ch : r.channels) {
                    if (String.valueOf(channelId).equals(ch.id)) return paged(c.toChannel(ch, c.musics(ch.songs)), pageNo, pageSize);
                }
            }
            return null;
        }, null, listener::onGetPublicChannel);
    }

    /** Page pageNo (1-based) of an artist's channel: that artist's songs; null when unknown. */
    public Job getArtistChannelAsync(final long artistId, final int pageSize, final int pageNo,
            final RadioListener listener) {
        return Catalogue.async(c -> {
            Catalogue.ArtistRec a = c.artistRec(String.valueOf(artistId));
            if (a == null) return null;
            Catalogue.ChannelRec ch = new Catalogue.ChannelRec();
            ch.artistId = a.id;
            ch.name = a.name;
            ch.thumb = a.avatar;
            return paged(c.toChannel(ch, c.musicsWhere(a.id, null)), pageNo, pageSize);
        }, null, listener::onGetArtistChannel);
    }

    private static Channel paged(Channel channel, int pageNo, int pageSize) {
        channel.mItems = Catalogue.page(channel.mItems, pageNo, pageSize);
        return channel;
    }
}
