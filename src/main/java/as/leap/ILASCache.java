package as.leap;

public interface ILASCache {

    /**
     * One record to keep: its kind (son), its format version and its data.
     */
    class Entry {

        public String mSon;
        public String mVersion;
        public String mData;

        public static Entry createEntry(String son, String version) {
            Entry entry = new Entry();
            entry.mSon = son;
            entry.mVersion = version;
            return entry;
        }
    }
}
