package com.brinedor.adcommon.entity.config;

/**
 * One platform entry of an ad position: where the ad comes from, its ad id there, and how many
 * ads to cache (null when the configuration gives none).
 */
public class PlatformBean {

    private String from;
    private String id;
    private Integer cacheSize;

    public PlatformBean(String from, String id, Integer cacheSize) {
        this.from = from;
        this.id = id;
        this.cacheSize = cacheSize;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public Integer getCacheSize() {
        return cacheSize;
    }
}
