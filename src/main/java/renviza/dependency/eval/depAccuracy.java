/*
 * Holds correct-head, labeled-correct and token counts. add sums per-sentence results, and the
 * ratio methods divide by total, giving NaN when total is 0.
 */
package renviza.dependency.eval;

public class depAccuracy {

    public int correct = 0;
    public int LabCor = 0;
    public int total = 0;

    public depAccuracy() {
    }

    public depAccuracy(int c, int t, int l) {
        this.correct = c;
        this.LabCor = l;
        this.total = t;
    }

    public void add(depAccuracy a) {
        this.total += a.total;
        this.correct += a.correct;
        this.LabCor += a.LabCor;
    }

    public double accuracy() {

        return (double) correct / total;
    }

    public double LA() {
        return (double) LabCor / total;
    }
}
