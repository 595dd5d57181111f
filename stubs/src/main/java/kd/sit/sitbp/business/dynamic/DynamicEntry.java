/*
 * Stand-in for the maker's description of a dynamic column of a grid: a text or base-data column with its
 * key, caption, lock, and (text) maximum length or (base data) entity, shown property and view detail.
 */
package kd.sit.sitbp.business.dynamic;

import java.io.Serializable;

public class DynamicEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String kind;

    private String key;

    private String name;

    private String lock;

    private int maxLength;

    private String displayProp;

    private boolean viewDetail;

    private String baseEntityId;

    private DynamicEntry(String kind) {
        this.kind = kind;
    }

    /** "text" or "basedata". */
    public String getKind() {
        return kind;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLock() {
        return lock;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** What the builders of both kinds set. */
    abstract static class Builder<B extends Builder<B>> {
        protected final DynamicEntry entry;

        Builder(String kind) {
            entry = new DynamicEntry(kind);
        }

        @SuppressWarnings("unchecked")
        public B setKey(String key) {
            entry.key = key;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setName(String name) {
            entry.name = name;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setLock(String lock) {
            entry.lock = lock;
            return (B) this;
        }

        public DynamicEntry build() {
            return entry;
        }
    }

    public static class TextFieldBuilder extends Builder<TextFieldBuilder> {
        private TextFieldBuilder() {
            super("text");
        }

        public static TextFieldBuilder createInstance() {
            return new TextFieldBuilder();
        }

        public TextFieldBuilder setMaxLength(int maxLength) {
            entry.maxLength = maxLength;
            return this;
        }
    }

    public static class BaseDataBuilder extends Builder<BaseDataBuilder> {
        private BaseDataBuilder() {
            super("basedata");
        }

        public static BaseDataBuilder createInstance() {
            return new BaseDataBuilder();
        }

        public BaseDataBuilder setDisplayProp(String displayProp) {
            entry.displayProp = displayProp;
            return this;
        }

        public BaseDataBuilder setViewDetail(boolean viewDetail) {
            entry.viewDetail = viewDetail;
            return this;
        }

        public BaseDataBuilder setBaseEntityId(String baseEntityId) {
            entry.baseEntityId = baseEntityId;
            return this;
        }
    }
}
