/*
 * Stand-in for the host's multi-language string: one text for the current language.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        // Keeps only the map's first text; the host's LocaleString keeps one per language.
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
