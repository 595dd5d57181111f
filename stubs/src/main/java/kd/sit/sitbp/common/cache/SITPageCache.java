/*
 * Stand-in for the maker's typed page cache: values are kept as JSON text in the page's cache.
 */
package kd.sit.sitbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SITPageCache {

    private final IPageCache cache;

    public SITPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public void put(String key, Object value) {
        cache.put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String text = cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }
}
