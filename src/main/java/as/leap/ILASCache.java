/*
 * Declares the Entry record that caches store: a kind, a version and text data.
 */
package as.leap;

public interface ILASCache {

    /**
     * One record to keep: its kind, its format version and its data.
     */
    class Entry {

        public String mKind;
        public String mVersion;
        public String mData;

        /**
         * Leaves mData null; callers such as MarketingEvent.saveEvent fill it in before saving.
         */
        public static Entry createEntry(String kind, String version) {
            Entry entry = new Entry();
            entry.mKind = kind;
            entry.mVersion = version;
            return entry;
        }
    }
}
