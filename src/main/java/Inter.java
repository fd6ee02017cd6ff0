/**
 * One interval between a low and a high key.
 * File: Inter.java
 */
public class Inter {
    private int Lkey; // 低音側のKey
    private int Hkey; // 高音側のKey
    private int Inta; // インターバルN/F (N * 10 + F)

    /**
     * @param lkey low key index
     * @param hkey high key index
     * @param inta interval code N * 10 + F from Interval
     */
    public Inter(int lkey, int hkey, int inta) {
        Lkey = lkey;
        Hkey = hkey;
        Inta = inta;
    }

    /**
     * Returns the low key index.
     */
    public int getLkey() {
        return Lkey;
    }

    /**
     * Returns the high key index.
     */
    public int getHkey() {
        return Hkey;
    }

    /**
     * Returns N, the partial of the low key.
     */
    public int getHint() {
        return Inta / 10;
    }

    /**
     * Returns F, the partial of the high key.
     */
    public int getLint() {
        return Inta % 10;
    }
}
