/*
 * Parameterless layer that reads its input in the convolutional layout, applies softmax to that
 * vector in place and returns it as a plain vector tensor. Backward returns the incoming error
 * rewrapped in the convolutional layout. Its parameters and gradients are empty tensors and its
 * norm is zero, so training changes nothing here.
 */
package renviza.watson.math.nn;

import java.util.Random;

import renviza.watson.math.DoubleVector;

public class Softmax4ConvoLayer extends NNLayer {
	private static final long serialVersionUID = 1L;

	/**
	 * Accepts any first token whose value starts with softmax4convolayer in any case; no other
	 * settings are read.
	 */
	public Softmax4ConvoLayer(String configString) {
		String[] terms = configString.split("\\s");
		String term = terms[0].split("=")[1];
		if (!term.toLowerCase().startsWith("softmax4convolayer")) {
			throw new RuntimeException(
					"The configString is not for softmax4convolayer. "
							+ configString);
		}
	}

	@Override
	public DoubleTensor feedForward(DoubleTensor input) {
		DoubleVector inputVector = input.getDoubleVector(true);
		ActivationFunction.inplaceApply(inputVector,
				ActivationFunction.ActivationType.SOFTMAX);
		return new DoubleTensor(inputVector);
	}

	@Override
	public DoubleTensor backPropagate(DoubleTensor highLayerErrors,
			DoubleTensor lowLayerActivations,
			ActivationFunction.ActivationType lowLayerType) {
		// The error is not transformed here, only reshaped into the layout the layer below reads.
		return new DoubleTensor(highLayerErrors.getDoubleVector(), true);
	}

	@Override
	public void initialize(Random rnd) {

	}

	@Override
	public void clearSumGradSquare() {

	}

	@Override
	public DoubleTensor getParams() {
		return new DoubleTensor(0);
	}

	@Override
	public void setParams(DoubleTensor params) {
	}

	@Override
	public DoubleTensor calGradients(DoubleTensor lowLayerActivations,
			DoubleTensor highLayerErrors) {
		return new DoubleTensor(0);
	}

	@Override
	public void updateParameters(DoubleTensor gradients, double alpha, double beta) {
		
	}

	@Override
	public double l2Norm() {
		return 0;
	}
}
