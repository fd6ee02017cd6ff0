/**
 * Inharmonicity Piano Timber Tuning(IPTT) class.
 * File: TuningKeys.java
 *
 *           uses Interval.java etc
 */
public class TuningKeys implements Runnable {
    private volatile boolean Runsw = false;
    private int KB = 88; // Default 88 keys
    private int Pitch = 440; // A49 440Hz
    private int Oct2; // ２オクターブ インターバルN/F
    private double Beat = 1.0;
    private double[] Keyc; // Keyに伴うCent値
    private double[] Inha;
    private String Error = "";
    private volatile Thread thr;
    private Interval I = new Interval();

    final static int OCT = 12; // 1オクターブ（12半音）
    final static int OCT2 = 24; // 2オクターブ（24半音）
    final static int A37 = 36; // A37
    final static int A49 = 48; // A49
    final static int A61 = 60; // A61
    /**
     * Leaves Keyc null and Oct2 at 0; the keys constructor sets both.
     */
    public TuningKeys() {
    }

    /**
     * keys must be at least 62, since get_cent_val reads index A61 + 1.
     */
    public TuningKeys(int keys) {
        KB = keys;
        Keyc = new double[KB]; // Keyに伴うCent値
        Oct2 = I.getIinte(OCT2); // ２オクターブ インターバルN/F
    }

    public void setAllInha(double[] inha) {
        Inha = inha;
    }

    public void setAllCent(double[] cent) {
        // Keeps the caller's array, so tuning writes into it.
        Keyc = cent;
    }

    /**
     * Timber Tuning loop setting and start.
     * @param b Set beat value
     */
    public void startRun(double b) {
        Beat = b;
        thr = new Thread(this);
        Runsw = true;
        thr.start();
    }

    public boolean isRun() {
        return Runsw;
    }

    // THREAD THREAD THREAD THREAD THREAD THREAD THREAD THREAD THREAD 
    public void run() {
        int slp = 10;
        try {
            // Fixes A37..A61 first. The sweeps then move outward from that block, upward from key
            // 61 and downward from key 35, so each key is tuned after those nearer the middle.
            set_2octave(get_cent_val());
            for (int x = A49 + OCT + 1; x < KB && thr != null; x++) {
                tun_set(x, Oct2, true);
                // Pauses the running thread 10 ms per key.
                Thread.sleep(slp);
            }
            for (int x = A49 + OCT - OCT2 - 1; x >= 0 && thr != null; x--) {
                tun_set(x, Oct2, false);
                Thread.sleep(slp);
            }
        } catch (InterruptedException e) {
            Error = "Run error.";
        }
        Runsw = false;
    }
    // THREAD THREAD THREAD THREAD THREAD THREAD THREAD THREAD THREAD 

    /**
     * Timber Tuning loop stopping.
     */
    public void stop() {
        if (thr != null) thr = null;
    }

    /**
     * A37からA61の2オクターブに割り当てるcent値を求める
     * @return 2オクターブ分のcent値
     */
    public double get_cent_val() {
        final int
            start = A37 + 1,
            stop = A61 + 1;
        Inter up = new Inter(start, stop, Oct2);
        Inter lo = new Inter(A49 + OCT - OCT2 - 1, A49 + OCT - 1, Oct2);
        double
            vals = 0.0, val,
            x1, x2, y = 0.01, step;
        // Widens the spread by 0.01 cents, or by 0.1 while the top step exceeds the per-semitone
        // value by more than 0.6. It stops once the step just outside either end no longer exceeds
        // it. tunBeats moves keys 61 and 35 along the way.
        do {
            val = vals / OCT2;
            set_2octave(vals);
            tunBeats(true, up);
            x1 = getCent(stop) - getCent(A61);
            tunBeats(false, lo);
            x2 = getCent(A37) - getCent(A37 - 1);
            step = (x1 - val > 0.6) ? (y * 10) : y; // stepを10倍に
            vals += step;
        } while (x1 > val && x2 > val);
        // Undoes the increment added after the failing test, so the result is the spread that
        // ended the loop.
        return vals - step; // 最後のstepを戻す
    }

    public void set_2octave(double Cnt) {
        double v = Cnt / OCT2,
            v2 = Cnt / 2;
        for (int i = 0; i <= OCT2; i++)
            setCent(A37 + i, v * i - v2);
    }

    /**
     * Piano Timber Tuning
     * 指定したinterval値のbeatを合わせる。
     * Cent座標軸の-方向でbeat量を得、beat値を
     * 合わせることにより、自然曲線を得る。
     */
    public void tun_set(int key, int inta, boolean op) {
        int pos = nextKey(key, (op) ? -I.getIvalue(inta) : I.getIvalue(inta)); // posをGap値の変化量にマイナスをかけ、その点においたKey
        if (pos >= 0 && pos < KB)
            tunBeats(op, (op) ? new Inter(pos, key, inta) : new Inter(key, pos, inta));
    }

    public int nextKey(int key, int v) {
        return key + v;
    }

    /**
     * Pitch value setting of cents value
     */
    public double tunBeats(boolean tuneup, Inter IN) {
        double
            beats = getBeats(IN),
            x, incr = 0.010;
        // Only one key moves: the high key when tuning up, the low key when tuning down.
        int key = tuneup ? IN.getHkey() : IN.getLkey();
        if (!tuneup)
            incr = -incr;
        for (; beats < Beat; ) { // 目標Beat値に達するまで繰り返す。
            x = Beat - beats;
            addCent(key, (x > 0.4) ? incr * 10 : incr); // 0.4以上のすれば１０倍の率で伸ばす。
            beats = getBeats(IN);
        }
        // Here x is negative, so the step never widens. The method always ends with beats at or
        // below Beat.
        for (; beats > Beat; ) { // 目標Beat値に達するまで繰り返す。
            x = Beat - beats;
            addCent(key, -((x > 0.4) ? incr * 10 : incr)); // 0.4以上のすれば１０倍の率で伸ばす。
            beats = getBeats(IN);
        }
        return beats;
    }

    // ****************************
    // cents:  relative pitch value
    // freq:   pitch value
    // beat:   to adjust upper / lower Beats interval 間のbeats freq値を調整する。
    // ****************************

    public double getBeats(Inter IN) {
        return getIfreq(IN.getHkey(), IN.getLint()) - getIfreq(IN.getLkey(), IN.getHint());
    }

    public void addCent(int Key, double Cnt) {
        Keyc[Key] += Cnt;
    }

    public void setCent(int Key, double Cnt) {
        Keyc[Key] = Cnt;
    }

    public double getCent(int Key) {
        return Keyc[Key];
    }

    public double getFreq(int key) {
        return Pitch * Math.pow(2.0, (key - A49) / (double) OCT);
    }

    public double getIcent(int key, int inta) {
        return getInha(key, inta) + getCent(key);
    }

    public double getIfreq(int key, int inta) {
        return ctof(getFreq(key) * inta, getIcent(key, inta));
    }

    /**
     * Inharmonicity centにintaの2乗を掛けた値を返す。
     */
    public double getInha(int key, int inta) {
        return getInha(key) * inta * inta;
    }

    /**
     * 鍵盤の非周期性Cent値を返す。未設定なら0。
     */
    public double getInha(int key) {
        // Without setAllInha, tuning runs with zero inharmonicity.
        return (Inha == null) ? 0 : Inha[key];
    }

    public double ctof(double f, double c) {
        return f * Math.pow(2.0, c / (OCT * 100));
    }

    public boolean isInha() {
        return Inha != null;
    }
}
