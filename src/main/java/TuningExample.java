/**
 * Example: fits the inharmonicity measured at some keys, then prints the
 * formula curve and the timber-tuned curve.
 * File: TuningExample.java
 *
 * Usage: java -cp target/classes TuningExample BEAT KEY=CENTS ...
 * (KEY 1..88, A49 = 49)
 */
public class TuningExample {
    /**
     * Runs the example on the beat and the measured keys given.
     */
    public static void main(String[] args) throws InterruptedException {
        double beat = Double.parseDouble(args[0]);
        double[] ih = new double[88];
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=");
            ih[Integer.parseInt(kv[0]) - 1] = Double.parseDouble(kv[1]);
        }
        TuningFormula2 tf = new TuningFormula2();
        double[] inha = tf.getInharmonicity(ih);
        double[] curve = tf.getCurve(beat);
        TuningKeys tk = new TuningKeys(88);
        tk.setAllInha(inha);
        tk.startRun(beat);
        while (tk.isRun())
            Thread.sleep(10);
        System.out.println(tf);
        for (int x = 0; x < 88; x++)
            System.out.println((x + 1) + " " + tf.dform(inha[x]) + " " + tf.dform(curve[x]) + " "
                + tf.dform(tk.getCent(x)));
    }
}
