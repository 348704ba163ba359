package com.melrolia.music;

parcelable SongDataParcel;
