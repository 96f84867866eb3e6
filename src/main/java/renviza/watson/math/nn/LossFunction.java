/*
 * Collects per-sample loss functions and their derivatives for the network's output.
 * getLossFunctionType maps a configuration name to a LossType, and getLoss and getErrors dispatch
 * on that type to the static formulas below. Both cross-entropy types share one derivative,
 * hypothesis minus target. The multi-class and binary helpers take a probability vector with a
 * class index, or a single probability, instead of a target vector. No state is kept, so the
 * methods can be called in any order.
 */
package renviza.watson.math.nn;

import renviza.watson.math.DoubleVector;

public class LossFunction {

    public enum LossType {
        BinaryCrossEntropy, CrossEntropy,
        SquaredSum, MaxMargin
    };

    /**
     * Matching ignores case, so "CrossEntropy" and "crossentropy" both give CrossEntropy; any
     * other name raises a RuntimeException, and a null name fails on toLowerCase.
     */
    public static LossType getLossFunctionType(String type) {
        if (type.toLowerCase().equals("binarycrossentropy")) {
            return LossType.BinaryCrossEntropy;
        } else if (type.toLowerCase().equals("crossentropy")) {
            return LossType.CrossEntropy;
        } else if (type.toLowerCase().equals("squaredsum")) {
            return LossType.SquaredSum;
        } else if (type.toLowerCase().equals("maxmargin")) {
            return LossType.MaxMargin;
        } else {
            throw new RuntimeException("Unsupported loss function type: " + type);
        }
    }

    /**
     * Calculate loss for a training sample
     *
     * @param target - vector
     * @param hypothesis - vector
     * @param type - Loss function Type
     */
    public static double getLoss(DoubleVector target, DoubleVector hypothesis, LossType type) {
        double loss = 0d;
        //Compute loss
        switch (type) {
            case BinaryCrossEntropy:
                loss = BinaryCrossEntropyError(target, hypothesis);
                break;
            case CrossEntropy:
                loss = CrossEntropyError(target, hypothesis);
                break;
            case SquaredSum:
                loss = SquaredMeanError(target, hypothesis);
                break;
            case MaxMargin:
                loss = MaxMarginError(target, hypothesis);
                break;
            default:
                break;
        }
        return loss;
    }

    /**
     * Calculate derivative of loss function for a given training sample
     *
     * @param target - vector
     * @param hypothesis - vector
     * @param type - Loss function Type
     * @return loss derivative
     */
    public static DoubleVector getErrors(DoubleVector target, DoubleVector hypothesis, LossType type) {
        DoubleVector errors = null;
        //Compute error derivatives of loss function
        switch (type) {
            // This case has no break, so BinaryCrossEntropy shares the CrossEntropy derivative,
            // hypothesis minus target.
            case BinaryCrossEntropy:
            case CrossEntropy:
                errors = CrossEntropyErrorDerivative(target, hypothesis);
                break;
            case SquaredSum:
                errors = SquaredMeanDerivative(target, hypothesis);
                break;
            case MaxMargin:
                errors = MaxMarginDerivative(target, hypothesis);
                break;
            default:
                break;
        }
        return errors;
    }

    /**
     * Only a target exactly equal to 1 takes the log(h) branch; every other target, including a
     * soft label such as 0.5, is scored as if it were 0. Example: t=0, h=0.2 adds -log(0.8) ≈
     * 0.223. A hypothesis of exactly 1 where t is 0, or exactly 0 where t is 1, gives an infinite
     * loss.
     */
    public static double BinaryCrossEntropyError(DoubleVector target, DoubleVector hypothesis) {
        double loss = 0;
        // Loop bounds come from target, so hypothesis must be at least as long.
        for (int i = 0; i < target.getDimension(); ++i) {
            double targetValue = target.get(i);
            double hypothesisValue = hypothesis.get(i);
            if (targetValue == 1) {
                loss -= Math.log(hypothesisValue);
            } else {
                loss -= Math.log(1 - hypothesisValue);
            }
        }
        return loss;
    }

    /**
     * Sums -t·log(h), so only components with a nonzero target add to the loss; for target (0,1,0)
     * and h=(0.2,0.7,0.1) the loss is -log(0.7) ≈ 0.357. A zero hypothesis with a zero target
     * still gives NaN, because 0 times negative infinity is NaN.
     */
    public static double CrossEntropyError(DoubleVector target, DoubleVector hypothesis) {
        double loss = 0;
        for (int i = 0; i < target.getDimension(); ++i) {
            loss -= target.get(i) * Math.log(hypothesis.get(i));
        }
        return loss;
    }

    /**
     * Returns h - t per component; for h=(0.2,0.7,0.1) and target (0,1,0) this is (0.2,-0.3,0.1).
     */
    public static DoubleVector CrossEntropyErrorDerivative(DoubleVector target, DoubleVector hypothesis) {

        DoubleVector errors = new DoubleVector(target.getDimension());
        for (int i = 0; i < target.getDimension(); ++i) {
            errors.set(i, hypothesis.get(i) - target.get(i));
        }
        return errors;
    }

    /**
     * Same value as CrossEntropyError with a one-hot target at targetClass, without building the
     * target vector.
     */
    public static double CrossEntropyErrorForMultiClassClassification(DoubleVector probs, int targetClass) {
        return -1 * Math.log(probs.get(targetClass));
    }

    /**
     * Only the targetClass entry is shifted by -1; probs (0.2,0.7,0.1) with class 1 gives
     * (0.2,-0.3,0.1), matching CrossEntropyErrorDerivative with a one-hot target.
     */
    public static DoubleVector CrossEntropyErrorDerivativeForMultiClassClassification(DoubleVector probs, int targetClass) {
        DoubleVector errors = new DoubleVector(probs.getDimension());
        for (int i = 0; i < probs.getDimension(); i++) {
            double error = probs.get(i);
            if (i == targetClass) {
                error = error - 1;
            }
            errors.set(i, error);
        }
        return errors;
    }

    /**
     * The binary forms take the probability given to the true class, so the loss is -log(p) and
     * its derivative is p - 1.
     */
    public static double CrossEntropyErrorBinary(double prob) {
        return -1 * Math.log(prob);
    }

    public static double CrossEntropyErrorDerivativeBinary(double prob) {

        return prob - 1;
    }

    /**
     * Half the sum of squared differences; t=(1,0), h=(0.8,0.3) gives (0.04+0.09)/2 = 0.065.
     */
    public static double SquaredMeanError(DoubleVector target, DoubleVector hypothesis) {
        double sum = 0;
        for (int col = 0; col < target.getDimension(); col++) {
            double diff = target.get(col) - hypothesis.get(col);
            sum += diff * diff;
        }
        return sum / 2.0;
    }

    public static DoubleVector SquaredMeanDerivative(DoubleVector target, DoubleVector hypothesis) {
        DoubleVector errors = new DoubleVector(hypothesis.getDimension());
        for (int i = 0; i < hypothesis.getDimension(); ++i) {
            double y = hypothesis.get(i);
            double t = target.get(i);
            // Multiplies (y - t) by y(1 - y), which equals the logistic sigmoid's derivative when
            // y is a sigmoid output; y=0.8, t=1 gives -0.2·0.8·0.2 = -0.032.
            double error = (y - t) * y * (1 - y);
            errors.set(i, error);
        }
        return errors;
    }

    public static double MaxMarginError(DoubleVector target, DoubleVector hypothesis) {
        // TODO: Finish max-margin error calculation.
        throw new RuntimeException("MaxMarginError Not implemented yet!");
    }

    public static DoubleVector MaxMarginDerivative(DoubleVector target, DoubleVector hypothesis) {
        // TODO: Finish max-margin error derivative.
        throw new RuntimeException("MaxMarginDerivative Not implemented yet!");
    }
}
