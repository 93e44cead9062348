/*
 * Parses Content-Type strings into a type/subtype plus a charset, and remembers each result per
 * exact input string in a concurrent map, so a repeated value is parsed only once.
 */
package com.nhncorp.lucy.bloc.http;

import com.google.common.base.Optional;
import com.google.common.net.MediaType;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache MediaType class
 * 
 */
public class ContentTypeCache {
    private static final String DEFAULT_TYPE = "application/json";
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private static final ContentType DEFAULT = new ContentType(DEFAULT_TYPE, DEFAULT_CHARSET);

    private final ConcurrentHashMap<String, ContentType> cache =
            new ConcurrentHashMap<String, ContentType>();

    /**
     * Null gives the JSON/UTF-8 default without caching. A missing charset becomes UTF-8 and other
     * parameters are dropped, so "text/plain; format=flowed" yields text/plain with UTF-8.
     */
    public ContentType get(String str) {
        if (str == null) {
            return DEFAULT;
        }

        ContentType contentType = cache.get(str);
        if (contentType != null) {
            return contentType;
        }

        try {
            MediaType mediaType = MediaType.parse(str);

            Optional<Charset> charsetOpt = mediaType.charset();
            String type = mediaType.type() + "/" + mediaType.subtype();
            Charset charset = charsetOpt.isPresent() ? charsetOpt.get() : DEFAULT_CHARSET;

            contentType = new ContentType(type, charset);
        } catch (IllegalArgumentException e) {
            contentType = DEFAULT;
        } catch (IllegalStateException e) {
            contentType = DEFAULT;
        }

        // Two threads may parse the same string at once; the first entry stored is kept, and each
        // thread returns an equal result of its own.
        cache.putIfAbsent(str, contentType);
        return contentType;
    }
}
