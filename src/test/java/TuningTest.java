/*
 * Checks that fitting nine sampled keys of a known curve (grade 0.095, pitch 0.8, wound 24) gets
 * those values back, and that the curve and the timber tuning derived from them behave. The
 * timber-tuning tests poll isRun until the run ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests the three jobs: the inharmonicity fit, the tuning curve and the timber tuning.
 */
public class TuningTest {
    /**
     * Zero-based key indices, so 48 is A49 and 87 is key 88.
     */
    private static final int[] MEASURED = {5, 15, 25, 35, 48, 60, 70, 80, 87};

    /** Values at some keys of the curve for grade 0.095, pitch 0.8 and wound 24, the others 0. */
    private static double[] measured() {
        TuningFormula2 tf = new TuningFormula2();
        tf.setGrade(0.095);
        tf.setPitch(0.8);
        tf.setWound(24);
        double[] inha = tf.getInha(), ih = new double[88];
        for (int x : MEASURED)
            ih[x] = inha[x];
        return ih;
    }

    private static TuningFormula2 fitted() {
        TuningFormula2 tf = new TuningFormula2();
        tf.getInharmonicity(measured());
        return tf;
    }

    @Test
    public void fitFindsTheCurveOfTheMeasuredKeys() {
        assertEquals("Grade: 0.095 A49i: 0.8 WoundW: 24", fitted().toString());

        TuningFormula2 tf = new TuningFormula2();
        tf.setWound(60);
        tf.getInharmonicity(measured());
        // Starting from wound 60, the fitted wound must still land in 0..48.
        assertTrue(tf.getWw() >= 0 && tf.getWw() <= 48);
    }

    @Test
    public void curveMeetsTheBeatWithA49AtZero() {
        TuningFormula2 tf = fitted();
        double[] curve = tf.getCurve(1.0);
        // Index 48 (A49) must be exactly zero, with no tolerance.
        assertEquals(0.0, curve[48], 0.0);
        for (int x = 1; x < 88; x++)
            assertTrue("key " + x, curve[x] > curve[x - 1]);
        // Feeding the stored beat back through get_mean must give the requested 1.0 to within
        // 0.01.
        assertEquals(1.0, tf.get_mean(tf.get_beat()), 0.01);
        for (int x = 0; x < 88; x++)
            assertEquals(curve[x], tf.getSinh()[x] + tf.getE()[x], 0.0);
    }

    @Test(timeout = 60000)
    public void timberTuningMatchesEachTwoOctaveBeat() throws InterruptedException {
        TuningKeys tk = new TuningKeys(88);
        tk.setAllInha(fitted().getInha());
        tk.startRun(1.0);
        while (tk.isRun())
            Thread.sleep(10);
        // Code 41, the 4/1 two-octave interval.
        int oct2 = new Interval().getIinte(24);
        for (int x = 0; x < 88; x++)
            if (x < 36 || x > 60) {
                double beat = tk.getBeats((x < 36) ? new Inter(x, x + 24, oct2) : new Inter(x - 24, x, oct2));
                assertTrue("key " + x + ": " + beat, beat > 0.9 && beat <= 1.0);
            }
        assertEquals(0.0, tk.getCent(48), 0.0);
    }

    @Test(timeout = 60000)
    public void stopEndsTheTimberTuning() throws InterruptedException {
        TuningKeys tk = new TuningKeys(88);
        tk.startRun(1.0);
        // Stopped at once, so key 0 is expected to keep 0 cents.
        tk.stop();
        while (tk.isRun())
            Thread.sleep(10);
        assertFalse(tk.isRun());
        assertEquals(0.0, tk.getCent(0), 0.0);
    }
}
