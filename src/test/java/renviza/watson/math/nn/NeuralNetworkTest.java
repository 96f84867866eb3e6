/*
 * Checks NeuralNetwork stacks built from layer-spec strings. Back-propagated gradients of a fully
 * connected stack and a convolutional stack are compared with central differences of the loss. A
 * single sigmoid layer is trained on AND and must classify all four points. Softmax must give the
 * correct distribution for large negative scores.
 */
package renviza.watson.math.nn;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import renviza.datastructure.Pair;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

public class NeuralNetworkTest {

	/**
	 * Back-propagated gradients of every parameter agree with central differences of the loss.
	 */
	private static void checkGradient(List<String> layers, String loss, DoubleTensor input, DoubleVector target) {
		// Random(3) gives every check the same starting parameters.
		NeuralNetwork net = new NeuralNetwork(layers, loss, new Random(3));
		net.lamada = 0;
		// trainWithOneSample returns the gradients first and the loss second; the perturbed runs
		// below use only the loss.
		List<DoubleTensor> gradients = net.trainWithOneSample(input, target).getFirst();
		List<DoubleTensor> params = net.getParams();
		// Each gradient entry is compared with (loss(p + eps) - loss(p - eps)) / (2 * eps), within
		// 1e-6.
		double eps = 1e-6;
		for (int l = 0; l < params.size(); l++) {
			for (int c = 0; c < params.get(l).getChannelSize(); c++) {
				double[] p = params.get(l).get(c).getArray();
				double[] g = gradients.get(l).get(c).getArray();
				for (int k = 0; k < p.length; k++) {
					double old = p[k];
					p[k] = old + eps;
					// p is the array taken from getParams and is edited in place, so setParams
					// pushes each change back before the loss is recomputed. Restoring old before
					// moving on keeps every later index measured around the original point.
					net.setParams(params);
					double up = net.trainWithOneSample(input, target).getSecond();
					p[k] = old - eps;
					net.setParams(params);
					double down = net.trainWithOneSample(input, target).getSecond();
					p[k] = old;
					net.setParams(params);
					assertEquals("layer " + l + " channel " + c + " index " + k, (up - down) / (2 * eps), g[k], 1e-6);
				}
			}
		}
	}

	@Test
	public void fullConnectionGradients() {
		DoubleTensor input = new DoubleTensor(new DoubleVector(new double[] {0.5, -1.0, 2.0}));
		checkGradient(Arrays.asList(
				"layerType=fullconnection fanIn=3 fanOut=4 activationType=tanh isAdaGrad=true",
				"layerType=fullconnection fanIn=4 fanOut=2 activationType=sigmoid isAdaGrad=true"),
				"binarycrossentropy", input, new DoubleVector(new double[] {1.0, 0.0}));
	}

	/**
	 * A one-output network is a binary classifier: eval counts a sample right when the output,
	 * thresholded at 0.5, equals the 0/1 target; a trained net gets all four points of AND right.
	 */
	@Test
	public void binaryNetworkIsEvaluatedByThreshold() {
		NeuralNetwork net = new NeuralNetwork(Arrays.asList(
				"layerType=fullconnection fanIn=2 fanOut=1 activationType=sigmoid isAdaGrad=true"), "binarycrossentropy", new Random(3));
		List<Pair<DoubleTensor, DoubleVector>> samples = new ArrayList<>();
		for (int a = 0; a < 2; a++)
			for (int b = 0; b < 2; b++)
				samples.add(new Pair<>(new DoubleTensor(new DoubleVector(new double[] {a, b})), new DoubleVector(1, a * b)));
		net.pretrain(samples, 200, 1, 1, 0.5, 0);
		// 100.0 means all four samples are classified correctly.
		assertEquals(100.0, net.eval(samples, 2), 1e-9);
	}

	@Test
	public void convolutionGradients() {
		// A seeded random 5 by 3 matrix serves as the single input map of the convolutional stack.
		DoubleMatrix m = new DoubleMatrix(5, 3, new Random(5));
		checkGradient(Arrays.asList(
				"layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true",
				"layerType=ColumnMaxPooling k=2",
				"layerType=convolutional inMapSize=2 outMapSize=3 kernelRowSize=2 kernelColumnSize=3 activationType=linear isAdaGrad=true",
				"layerType=softmax4convolayer"),
				"crossentropy", new DoubleTensor(m), new DoubleVector(new double[] {0.0, 1.0, 0.0}));
	}

	/**
	 * Softmax of strongly negative scores is a distribution like any other: [-1001, -1000] gives
	 * the same 0.269 and 0.731 as [1, 2].
	 */
	@Test
	public void softmaxOfNegativeScores() {
		// Softmax depends only on score differences, and both pairs differ by 1. So the results
		// are 1 / (1 + e) ≈ 0.269 and e / (1 + e) ≈ 0.731.
		DoubleVector probs = ActivationFunction.inplaceSoftmax(new DoubleVector(new double[] {-1001, -1000}));
		assertEquals(0.269, probs.get(0), 1e-3);
		assertEquals(0.731, probs.get(1), 1e-3);
	}
}
