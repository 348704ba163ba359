// Stands in for the online music service's client SDK: top-list descriptions (never requested by the app).
package com.baidu.music.model;

public class TopListDescriptionList {
}
