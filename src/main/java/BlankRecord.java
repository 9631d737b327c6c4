public class BlankRecord {

    /** Creates a new instance of BlankRecord */
    public BlankRecord() {
    }

    /**
     * The arguments are ignored, and an instance holds no state.
     */
    public BlankRecord(int dictionaryID, int linkedTileID, int wordIndexID, int languageID, int pageNumberID) {
    }
}
