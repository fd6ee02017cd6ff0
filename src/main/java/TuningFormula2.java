/*
 * Fits a cosh-shaped inharmonicity curve to measured per-key values, then builds a per-key cent
 * curve from a scaled sinh slope plus an exponential offset. getInharmonicity stores the
 * measurements in IH and runs tuneCosh, which adjusts A49I, GRADE and WOUND one at a time, each by
 * a step-wise walk that minimises diff_h, until a full pass changes none of them. getCurve reads
 * Inha and GRADE, so it should follow getInharmonicity or getInha. It runs tuneSinh to choose NN
 * so the two-octave beats stop drifting across the keyboard, then tuneE to shift their mean to the
 * target BEAT. Every trial evaluation overwrites the shared Inha and Cent arrays.
 */
import java.text.DecimalFormat;

/**
 * Inharmonicity Piano Timber Tuning Class
 *
 * File: TuningFormula2.java
 */
public class TuningFormula2 {
    /**
     * Slope used three ways: the cosh argument scale, the sinh argument scale, and through BB the
     * exponential decay rate.
     */
    private double GRADE = 0.087; // D49 Tuning Curve
    private double A49I = 0.55; // A49 Inharmonicity ﾁｭｰﾆﾝｸﾞ曲線
    /**
     * Key offset of the cosh minimum: get_cosh is smallest at key index WOUND-1, so 27 puts it at
     * index 26.
     */
    private int WOUND = 27; // リムからintパリン打ち込み位置
    private double NN; // sinh(x)定数
    private double AA; // 指数関数E(x)定数AA
    private double BB; // 指数関数E(x)定数BB
    private double BEAT; // Beat value

    private double[] Cent; // 現在値
    private double[] Inha; // Inharmonicity Function
    private double[] Sinh; // 目盛関数Sinh(x)
    private double[] Ee; // E(i))値
    /**
     * Measured values, one per key and at least KB long; a zero entry marks an unmeasured key that
     * diff_h skips.
     */
    private double[] IH; // 測定開始時の音程実測値

    private final int ITV = 24; // 2オクターブ(24)
    private final Interval I = new Interval();
    private final int ITN = I.getIinte(ITV); // 2オクターブ インターバルN/F
    private final int KB = 88; // 鍵盤の数(Min.21 to Max.108)
    private final int KC = 43; // 調律baseとなるキーNo half-tone up
    private final int A49 = 48; // A49のキーNo
    private final int PITCH = 440; // A49 440Hz
    private final int OCTAVE = 12; // １オクターブ（12半音）
    private final int CENT = 1200; // １オクターブ（1200セント）
    /**
     * Exponent step per key in getFreq: key 60 gives 440*2^(12/12) = 880 Hz.
     */
    private final double RevO = 1.0 / OCTAVE; // 1半音あたりのオクターブ比
    private DecimalFormat df1 = new DecimalFormat("#0.0##");

    /**
     * ピアノから測定した音程値を基に、ピアノ調律理論値：
     * 　　大きくは：TUNING CURVE（基本自然傾斜）と
     * 　　　　　　　INHARMONICITY（基音の非周期性）
     * 　　から構成されるピアノ調律セント値を決定する。
     * @param freqs 測定した１２平均階調の音程(equal temparament)
     */
    public double[] getInharmonicity(double[] freqs) {
        IH = freqs;
        tuneCosh();
        // The parameter walks leave Inha holding the last rejected trial, so it is rebuilt here
        // from the final A49I, WOUND and GRADE.
        return getInha();
    }

    /**
     * 鍵盤の音程振動数を、２オクターブのinterval値を聞き値に、
     * ビート数をを合わせたcent curveを返す。
     * リアル調律のための経験則式を用い、測定点の無い値も
     * 演算で求まる。
     * @returns TTC ピアノ調律セント値の配列
     */
    public double[] getCurve(double beat) {
        BEAT = beat;
        // Allocates Cent, so setCent, addCent and getCent on Cent only work after this has run.
        tuneSinh(); // function E(i) で無い傾斜値を作る
        tuneE(); // 傾斜値の精度を高めた指数関数値を計算
        return Cent;
    }

    public double[] getInha() {
        Inha = makeCosh(WOUND, A49I, GRADE);
        return Inha;
    }

    /** 
     * Cosh + Tuning curve（Cent）計算値を返す
     */
    public double[] getCent() {
        return Cent;
    }

    public double getGrade() {
        return GRADE;
    }

    public double getPitch() {
        return A49I;
    }

    public int getWw() {
        return WOUND;
    }

    /**
     * Cent stays null until getCurve has run.
     */
    public void setCent(int Key, double Cnt) {
        Cent[Key] = Cnt;
    }

    public void addCent(int Key, double Cnt) {
        Cent[Key] += Cnt;
    }

    public double[] getSinh() {
        return Sinh;
    }

    public double getNn() {
        return NN;
    }

    public double[] getE() {
        return Ee;
    }

    public double getAa() {
        return AA;
    }

    public double getBb() {
        return BB;
    }

    public int getItv() {
        return ITV;
    }

    public int getItn() {
        return ITN;
    }

    public void setGrade(double grd) {
        GRADE = grd;
    }

    public void setPitch(double ptc) {
        A49I = ptc;
    }

    public void setWound(int wnd) {
        WOUND = wnd;
    }

    /**
     * Inha Functionを鍵盤に設定し、各値の差分を
     * 計算する。
     */
    public void tuneCosh() {
        // The zero sentinels differ from any non-zero parameter, so at least two passes run; the
        // exit test uses exact double equality, so it ends only when a pass accepts no step.
        double grade = 0, ptch = 0;
        int wnd = 0;
        while (true) {
            calc_inha();
            calc_grade();
            calc_ww(); // ﾘｷﾞｭﾗﾗｲﾝをＣｏｓｈﾗｲﾝに合わせる
            if (ptch == A49I & grade == GRADE & wnd == WOUND)
                return; // 最適点に達した場合のみ抜ける
            ptch = A49I;
            grade = GRADE;
            wnd = WOUND;
        }
    }

    /**
     * Calculate Inharmonicity Function Grade
     */
    public void calc_grade() {
        // Fixed step of 0.001. The walk goes up if the error falls one step up or rises one step
        // down, and down otherwise. It keeps GRADE at the last improving point, so a downward walk
        // that never improves leaves GRADE unchanged.
        double grd = 0.001,
            val = calc_grade(GRADE),
            x, y;
        if (calc_grade(GRADE + grd) < val || calc_grade(GRADE - grd) > val) // +GRADEでの勾配が－、あるいは－GRADEの勾配が+の場合
            for (x = GRADE + grd; ; x += grd) {
                y = calc_grade(x);
                if (y < val) {
                    val = y;
                    GRADE = x;
                } else
                    return;
            }
        else // あるいは、その関係が逆の場合
            for (x = GRADE - grd; ; x -= grd) {
                y = calc_grade(x);
                if (y < val) {
                    val = y;
                    GRADE = x;
                } else
                    return;
            }
    }

    public double calc_grade(double grd) {
        Inha = makeCosh(WOUND, A49I, grd);
        return diff_h();
    }

    /**
     *　測定値とcalcを一致させる
     */
    public double diff_h() {
        // Summing |log10 a - log10 b| compares values as ratios: measured 1.1 against model 1.0
        // adds 0.0414.
        double rtn = 0;
        for (int x = 0; x < KB; x++)
            if (IH[x] != 0) // freqが計測されているkeyのみ誤差計算
                rtn += Math.abs(calc_log(IH[x]) - calc_log(Inha[x])); // 常に正の値とする誤差
        return rtn;
    }

    /**
     * Log関数
     */
    public double calc_log(double i) {
        return log_base(i);
    }

    /**
     * 底10の対数
     */
    public double log_base(double i) {
        return Math.log(i) / Math.log(10);
    }

    /**
     * A49iをtuneする
     */
    public void calc_inha() {
        double val = calc_inha(A49I),
            gap = Math.abs(log_base(A49I) - log_base(IH[A49]));
        // The step shrinks as the fit gets close: 0.5 while A49I exceeds 2, 0.1 while the model
        // and measured A49 values differ by more than a factor of about 25 (10^1.4), and 0.01
        // after that.
        double incr = (A49I > 2.0) ? 0.5 : (gap > 1.4) ? 0.1 : 0.01; // [正解点に近ずいたら刻み幅小に]
        double x, y;
        if (calc_inha(A49I + incr) < val || calc_inha(A49I - incr) > val) // +A49iでの勾配が－、あるいは－incrの勾配が+の場合
            for (x = A49I + incr; ; x += incr) {
                y = calc_inha(x);
                if (y < val) {
                    val = y;
                    A49I = x;
                } else
                    return;
            }
        else // あるいは、その関係が逆の場合（片寄った初期値が設定された場合）
            for (x = A49I - incr; ; x -= incr) {
                y = calc_inha(x);
                if (y < val) {
                    val = y;
                    A49I = x;
                } else
                    return;
            }
    }

    public double calc_inha(double ptc) {
        Inha = makeCosh(WOUND, ptc, GRADE);
        return diff_h();
    }

    /**
     * Calculate Grid No. of Wound Wire Strike.
     */
    public void calc_ww() {
        int wnd = 1,
            x; // 探索範囲 0<=WOUND<=48
        double val, y;
        // Negative values become 1 and values above 44 become 44; the walk below moves one key at
        // a time and also ends once an accepted position falls outside 0 to 48.
        if (WOUND < 0)
            WOUND = 1;
        else if (WOUND > 44)
            WOUND = 44;
        val = calc_wound(WOUND);
        if (calc_wound(WOUND + wnd) < val || calc_wound(WOUND - wnd) > val) // +WOUNDでの勾配が－、あるいは－wndの勾配が+の場合
            for (x = WOUND + wnd; ; x += wnd) { // 残りの範囲を全てcheck
                y = calc_wound(x);
                if (y < val) {
                    val = y;
                    if ((WOUND = x) < 0 || WOUND > 48)
                        return;
                } else
                    return;
            }
        else
            for (x = WOUND - wnd; ; x -= wnd) {
                y = calc_wound(x);
                if (y < val) {
                    val = y;
                    if ((WOUND = x) < 0 || WOUND > 48)
                        return;
                } else
                    return;
            }
    }

    public double calc_wound(int wnd) {
        Inha = makeCosh(wnd, A49I, GRADE);
        return diff_h();
    }

    /**
     * Inharmonicity Function Cosh を作る
     * for piano tuning 
     */
    public double[] makeCosh(int wnd, double ptc, double grd) { // A49の値がptcになるよう正規化する
        double val[] = new double[KB];
        // Scales the curve so its value at A49 equals ptc exactly: get_cosh(A49)*p = ptc.
        double p = ptc / get_cosh(A49, wnd, grd);
        for (int x = 0; x < KB; x++)
            val[x] = get_cosh(x, wnd, grd) * p;
        return val;
    }

    public double get_cosh(int key, int wnd, double grd) {
        return cosh((key - wnd + 1) * grd);
    }

    /**
     * Cosh関数
     */
    public double cosh(double x) {
        // Built from e^x and 1/e^x, so the result is even in x and at least 1.
        double i = Math.pow(Math.E, x);
        return (i + 1 / i) / 2;
    }

    /**
     * sinh(x)を使い傾斜値を作るloop
     */
    public void tuneSinh() {
        // NN starts at 0, so the first Cent curve is flat. The first loop lowers NN while the mean
        // beat drift is positive; the second raises it while the drift is negative. Each stops
        // when one step changes the drift by less than ep. If the drift starts at exactly 0, NN
        // stays 0.
        double incr = -0.005,
            ep = 1e-5,
            val, nValue, calc;
        NN = 0.0;
        Cent = new double[KB];
        double[] sinh = makeSinh();
        val = get_sum_s(sinh, NN);
        while (val > 0.0) { // decrease
            nValue = get_sum_s(sinh, NN -= Math.abs(incr));
            calc = val - nValue;
            val = nValue;
            if (Math.abs(calc) < ep)
                break;
            incr = feedback_s(val, calc, incr);
        }
        while (val < 0.0) { // increase
            nValue = get_sum_s(sinh, NN += Math.abs(incr));
            calc = val - nValue;
            val = nValue;
            if (Math.abs(calc) < ep)
                break;
            incr = feedback_s(val, calc, incr);
        }
    }

    /**
     * 一次ﾌｨｰﾄﾞﾊﾞｯｸ演算値で除することでincrをcalc
     */
    public double feedback_s(double val, double calc, double incr) {
        // Scales the step by remaining drift over the last change in drift, damped by 2/3. The
        // loops apply only its magnitude, since the loop fixes the direction.
        return 2 * incr / calc * val / 3;
    }

    /**
     * Cent値を設定し、beat値の差分の平均を求める
     */
    public double get_sum_s(double[] val, double nn) {
        for (int x = 0; x < KB; x++)
            Cent[x] = val[x] * nn;
        return get_diff(get_beat());
    }

    public double get_diff(double[] beat) {
        double avg = 0.0;
        int len = beat.length;
        // The differences telescope to beat[len-1]-beat[0], and the result is divided by len (64
        // here) rather than len-1.
        for (int x = 1; x < len; x++)
            avg += beat[x] - beat[x - 1];
        return avg / len;
    }

    /**
     * 2オクターブ間隔のbeat値を計算
     */
    public double[] get_beat() {
        // 88-24 = 64 intervals, each pairing key i with key i+24.
        int len = KB - ITV;
        double[] beat = new double[len];
        for (int i = 0; i < len; i++)
            beat[i] = getBeats(new Inter(i, i + ITV, ITN));
        return beat;
    }

    public double getBeats(Inter IN) {
        // Difference between the high key's partial (with getLint) and the low key's partial (with
        // getHint); it is positive when the first is sharper.
        return get_ifreq(IN.getHkey(), IN.getLint()) - get_ifreq(IN.getLkey(), IN.getHint());
    }

    public double get_ifreq(int key, int inta) {
        return ctof(getFreq(key) * inta, get_icent(key, inta));
    }

    public double get_icent(int key, int inta) {
        // The inharmonic shift grows with the square of the partial number: inta 2 gives
        // 4*Inha[key], to which the tuning offset Cent[key] is added.
        return Inha[key] * inta * inta + Cent[key];
    }

    public double ctof(double f, double c) {
        // 1200 cents doubles the frequency: c = 1200 gives 2f.
        return f * Math.pow(2.0, c / CENT);
    }

    public double getFreq(int key) {
        return PITCH * Math.pow(2.0, (key - A49) * RevO);
    }

    /**
     * 傾斜値をcalc
     * sinh(x)を設定、係数は掛けない
     */
    public double[] makeSinh() {
        double[] val = new double[KB];
        for (int x = 0; x < KB; x++)
            val[x] = get_sinh(x);
        return val;
    }

    /**
     * 傾斜値をcalc
     * sinh(x)にgnを掛けて設定
     */
    public double[] makeSinh(double gn) {
        double[] val = new double[KB];
        for (int x = 0; x < KB; x++)
            val[x] = get_sinh(x) * gn;
        return val;
    }

    /**
     * KCを中心としたsinh傾斜値
     */
    public double get_sinh(int key) {
        // Centred on KC, so the slope is zero at key 43 and negative for the keys below it.
        return sinh((key - KC) * GRADE);
    }

    /**
     * Sinh関数
     */
    public double sinh(double x) {
        double i = Math.pow(Math.E, x);
        return (i - 1 / i) / 2;
    }

    /**
     * 傾斜値にoffset調整して指数関数値を得る
     */
    public void tuneE() {
        AA = 0.0;
        // AA starts at 0, so the exponential term is zero on the first evaluation; BB is fixed at
        // -0.6*GRADE.
        BB = -GRADE * 0.6;
        Ee = new double[KB];
        double ep = 1e-3,
            incr = 0.0050,
            val, Y, nValue, calc;
        double[] sinh = Sinh = makeSinh(NN);
        // Y is the sinh value at A49. makeE subtracts it along with calcE(A49), so Cent[A49] =
        // sinh[A49] + calcE(A49) - calcE(A49) - Y = 0 for every AA.
        val = get_sum_e(Y = sinh[A49], sinh);
        // AA moves by incr and stops once the mean beat stops changing by at least ep; each step
        // is rescaled by feedback_e.
        while (val < BEAT) { // decrease
            AA -= incr;
            nValue = get_sum_e(Y, sinh);
            calc = val - nValue;
            val = nValue;
            if (Math.abs(calc) < ep)
                break;
            incr = -feedback_e(val, calc, incr);
        }
        while (val > BEAT) { // increase
            AA += incr;
            nValue = get_sum_e(Y, sinh);
            calc = val - nValue;
            val = nValue;
            if (Math.abs(calc) < ep)
                break;
            incr = -feedback_e(val, calc, incr);
        }
    }

    /**
     * 一次ﾌｨｰﾄﾞﾊﾞｯｸ演算値で除することでincrをcalc.
     */
    public double feedback_e(double val, double calc, double incr) {
        // Scales the step by distance from BEAT over the last change in mean beat, halved.
        return incr / calc * (BEAT - val) / 2;
    }

    /**
     * Cent値を設定し、beat値の平均を求める
     */
    public double get_sum_e(double Y, double[] sinh) {
        // makeE fills and returns the shared Ee array, so getE reflects the last trial.
        double E[] = makeE(Y);
        for (int x = 0; x < KB; x++)
            Cent[x] = sinh[x] + E[x];
        return get_mean(get_beat());
    }

    public double get_mean(double[] beat) {
        double Sum = 0.0;
        int len = beat.length;
        for (int x = 0; x < len; x++)
            Sum += beat[x];
        return Sum / len;
    }

    /**
     * 指数関数値を作る
     */
    public double[] makeE(double Y) {
        double KY = calcE(A49) + Y; // Freq基音A49
        for (int x = 0; x < KB; x++)
            Ee[x] = calcE(x) - KY;
        return Ee; // KY基準の値を返す
    }

    /**
     * 傾斜値を作る
     * 　Ａ，Ｂは調律変数、ｆ(x)の定数は内部で決める
     */
    public double calcE(int key) {
        // With positive GRADE, BB is negative, so the term shrinks for keys above KC and grows
        // below it.
        return AA * Math.pow(Math.E, BB * (key - KC));
    }

    /*
     * for main tuning formula
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Grade: " + dform(getGrade()));
        sb.append(" A49i: " + dform(getPitch()));
        sb.append(" WoundW: " + getWw());
        return sb.toString();
    }

    public String dform(double val) {
        // The value is narrowed to float before formatting with up to three decimals, for example
        // 0.087 gives "0.087".
        return df1.format((float) val);
    }
}
// end of main tuning formula
