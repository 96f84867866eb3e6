/*
 * Scalar activation functions and their derivatives, chosen by ActivationType, plus in-place
 * application to vectors and matrices. ConvolutionalLayer parses a type name with
 * getActivationFunctionType, runs inplaceApply on its outputs in the forward pass, and calls
 * gradient on stored activations when sending errors back. Each derivative takes the activation
 * value, not the pre-activation input, so callers must pass outputs.
 */
package renviza.watson.math.nn;

import java.io.Serializable;

import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

public class ActivationFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum ActivationType
	{
		LINEAR,//identity
		SIGMOID,// logistic function
		TANH,// hyperbolic tangent function
		ReLU,// rectified linear unit
		SOFTMAX // soft max
	};

	public static ActivationType getActivationFunctionType(String type)
	{
		// Matching ignores case, so "ReLU" and "relu" both work, and any other name throws.
		if (type.toLowerCase().equals("linear"))
		{
			return ActivationType.LINEAR;
		}
		else if (type.toLowerCase().equals("sigmoid"))
		{
			return ActivationType.SIGMOID;
		}
		else if (type.toLowerCase().equals("tanh"))
		{
			return ActivationType.TANH;
		}
		else if (type.toLowerCase().equals("relu"))
		{
			return ActivationType.ReLU;
		}
		else if (type.toLowerCase().equals("softmax"))
		{
			return ActivationType.SOFTMAX;
		}
		else
		{
			throw new RuntimeException("Unsupported activation function type: " + type);
		}
	}
	
	public static double linearActivate(double input)
	{
		return input;
	}

	public static double linearGradient(double input)
	{
		return 1;
	}
	
	public static double sigmoid(double input) {
		return 1.0 / (1 + Math.exp(-input));
	}

	public static double sigmoidGradient(double activation) {
		// Uses s'(x)=s(x)(1-s(x)), so an activation of 0.5 gives 0.25.
		return activation * (1 - activation);
	}

	/**
	 * Overwrites the argument and returns it. Subtracting a shift leaves the result unchanged, so
	 * the largest entry is subtracted. Example: [1,2] becomes exp(-1)=0.368 and exp(0)=1, summing to
	 * 1.368, which gives 0.269 and 0.731.
	 */
	public static DoubleVector inplaceSoftmax(DoubleVector vector)
	{
		// An empty vector leaves max at negative infinity, all loops skip, and the vector comes
		// back unchanged.
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < vector.getDimension(); i++)
		{
			double value = vector.get(i);
			if (value > max)
			{
				max = value;
			}
		}
		double sum = 0;
		for (int i = 0; i < vector.getDimension(); i++)
		{
			double value = vector.get(i);
			value = value - max; // prevent overflow.
			value = Math.exp(value);
			vector.set(i, value);
			sum += value;
		}
		// The largest entry contributes exp(0)=1, so for finite input sum is at least 1 and never
		// zero.
		for (int i = 0; i < vector.getDimension(); i++)
		{
			double value = vector.get(i);
			vector.set(i, value / sum);
		}
		return vector;
	}
	
	public static double tanh(double input) {
		return Math.tanh(input);
	}
	
	public static double tanhGradient(double activation) {
		// Uses tanh'(x)=1-tanh(x)^2, so activation 0 gives 1 and activation ±1 gives 0.
		return 1 - activation * activation;
	}

	public static double rectify(double input)
	{
		return Math.max(0, input);
	}

	public static double rectifyGradient(double activation)
	{
		// A clamped activation of exactly 0 gets gradient 0.
		return activation > 0 ? 1 : 0;
	}

	public static double apply(double input, ActivationType type) {
		double activation = input;
		switch (type) {
		case LINEAR:
			activation = linearActivate(input);
			break;
		case SIGMOID:
			activation = sigmoid(input);
			break;
		case TANH:
			activation = tanh(input);
			break;
		case ReLU:
			activation = rectify(input);
			break;
		// SOFTMAX has no scalar form here and passes the input through unchanged; vectors get
		// softmax through inplaceApply.
		default:break;
		}
		return activation;
	}

	public static double gradient(double activation, ActivationType type) {
		double result = 1.0;
		switch (type) {
		case LINEAR:
			result = linearGradient(activation);
			break;
		case SIGMOID:
			result = sigmoidGradient(activation);
			break;
		case TANH:
			result = tanhGradient(activation);
			break;
		case ReLU:
			result = rectifyGradient(activation);
			break;
		// SOFTMAX falls back to 1, which passes the error through as it is.
		default:break;
		}
		return result;
	}

	public static void inplaceApply(DoubleVector vec, ActivationType type) {
		switch (type)
		{
			// Softmax needs the whole vector for its sum, so it cannot use the per-element apply.
			case SOFTMAX:
				inplaceSoftmax(vec);
				break;
			default:
				for (int i = 0; i < vec.getDimension(); i++) {
					double value = vec.get(i);
					value = ActivationFunction.apply(value, type);
					vec.set(i, value);
				}
				break;
		}
	}

	public static void inplaceApply(DoubleMatrix matrix, ActivationType type) {
		// Every entry goes through apply, so SOFTMAX leaves a matrix unchanged here.
		for (int i = 0; i < matrix.getRowSize(); i++) {
			for (int j = 0; j < matrix.getColumnSize(); j++) {
				double value = matrix.get(i, j);
				value = ActivationFunction.apply(value, type);
				matrix.set(i, j, value);
			}
		}
	}
}
