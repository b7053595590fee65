/*
 * Base for setting values, which form a tree written to JSON with Jackson. Any value can hold
 * secrets: keepSecret stores content under an id and returns a string value of that id in its
 * place, and getAllSecrets returns a copy of the stored secrets.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSettingValue implements Serializable {

    private static final long serialVersionUID = -8888759345907284482L;
    /**
     * Shared by all instances, so ids stay distinct across the whole tree, for example 0, 1, 2 in
     * call order.
     */
    public static final AtomicLong secretIDCounter = new AtomicLong();
    @JsonIgnore
    protected Map<String, String> secrets = new HashMap<>();

    @JsonIgnore
    public boolean isEmpty() {
        return false;
    }

    public StringSettingValue keepSecret(String content) {
        String secretId = secretIDCounter.getAndIncrement() + "";
        secrets.put(secretId, content);
        return new StringSettingValue(secretId);
    }

    @JsonIgnore
    public Map<String, String> getAllSecrets() {
        return new HashMap<>(secrets);
    }

}
