/*
 * Defines the abstract contract for a network layer and a shared parameter-update rule. Subclasses
 * supply initialization, the forward pass, back-propagation of errors to the lower layer, gradient
 * computation and parameter updates on DoubleTensor values. The parameter-access and
 * accumulator-reset methods throw by default, so they work only where a subclass overrides them.
 * The static update methods add an L2 penalty and then apply either plain gradient descent or
 * AdaGrad, changing params and the squared-gradient accumulator in place.
 */
package renviza.watson.math.nn;

import java.io.Serializable;
import java.util.Random;

import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

/**
 * Each implementation of NNLayer should implement both feedForward (applying
 * the layer) and backPropagate (computing the gradients on parameters)
 * functions correspondingly.
 *
 */
public abstract class NNLayer implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Not set in this class, so it stays null unless a subclass or code in the same package
     * assigns it; getActivationType returns it as is.
     */
    ActivationFunction.ActivationType type;

    abstract public void initialize(Random r);

    abstract public DoubleTensor feedForward(DoubleTensor input);

    abstract public DoubleTensor backPropagate(DoubleTensor highLayerErrors, DoubleTensor lowLayerActivations, ActivationFunction.ActivationType lowLayerType);

    abstract public DoubleTensor calGradients(DoubleTensor errors, DoubleTensor activations);

    abstract public void updateParameters(DoubleTensor gradients, double alpha, double beta);

    abstract public double l2Norm();

    public void clearSumGradSquare() {
        throw new RuntimeException("Not implemented yet!! in NNLayer.clearSumGradSquare()");
    }

    public DoubleTensor getParams() {
        throw new RuntimeException("Not implemented yet!! in NNLayer.getParams()");
    }

    public void setParams(DoubleTensor params) {
        throw new RuntimeException("Not implemented yet!! in NNLayer.setParams()");
    }

    public ActivationFunction.ActivationType getActivationType() {
        return type;
    }
    
    //numerator stability, alleviating divisor to be too small
    public static double eps = 0.001;
    
    /**
     * Sized by the rows and columns of params, so gradients and sumGradSquares must be at least
     * that large; sumGradSquares is read only when isAdaGrad is true, so it can be null otherwise.
     */
    public static void update(DoubleMatrix params, DoubleMatrix gradients, DoubleMatrix sumGradSquares, boolean isAdaGrad, 
            double alpha, double beta) {
        int row = params.getRowSize();
        int column = params.getColumnSize();
        for (int i = 0; i < row; ++i) {
            for (int j = 0; j < column; ++j) {
                double parameter = params.get(i, j);
                double gradient = gradients.get(i, j);
                //L2-norm
                gradient += beta * parameter;
                // Example with parameter 1, gradient 0.5, beta 0.1 and alpha 0.1: the gradient
                // becomes 0.6. Plain descent gives 0.94, while AdaGrad with an empty accumulator
                // stores 0.36 and gives 1 - 0.1·0.6/(0.6+0.001) ≈ 0.9002.
                if (isAdaGrad) {
                    double sumGradSquare = sumGradSquares.get(i, j);
                    sumGradSquare += gradient * gradient;
                    parameter -= alpha * gradient / (Math.sqrt(sumGradSquare) + eps);
                    // The accumulator keeps growing across calls, so later steps for the same
                    // entry shrink unless the caller resets it.
                    sumGradSquares.set(i, j, sumGradSquare);
                } else {
                    parameter -= alpha * gradient;
                }
                params.set(i, j, parameter);
            }
        }
    }
    
    /**
     * Same rule for vectors, sized by params.getDimension(); the same size and null rules apply to
     * gradients and sumGradSquares.
     */
    public static void update(DoubleVector params, DoubleVector gradients, DoubleVector sumGradSquares, boolean isAdaGrad, 
            double alpha, double beta) {
        int row = params.getDimension();
        for (int i = 0; i < row; ++i) {
            double parameter = params.get(i);
            double gradient = gradients.get(i);
            //L2-norm
            gradient += beta * parameter;
            if (isAdaGrad) {
                double sumGradSquare = sumGradSquares.get(i);
                sumGradSquare += gradient * gradient;
                parameter -= alpha * gradient / (Math.sqrt(sumGradSquare) + eps);
                sumGradSquares.set(i, sumGradSquare);
            } else {
                parameter -= alpha * gradient;
            }
            params.set(i, parameter);
        }
    }
    
}
