/*
 * Wraps a convolutional network for multi-label sentence classification. The constructor indexes
 * every label id found in the training sentences and sizes the network's output to that count.
 * generateSamples4SentenceClassification turns filled sentence matrices into pairs of tensor and
 * multi-hot target, and train and eval pass those pairs to the network. The label index is fixed
 * at construction, so later samples are encoded against the training labels only.
 */
package renviza.watson.senenceClassification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Indexer;
import renviza.datastructure.Pair;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NeuralNetwork;

/**
 * Implements Serializable so the classifier, with its label index, can be written as one object.
 */
public class SentenceClassifier implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Gives each label id the position of its output unit and of its entry in a target vector.
	 */
	Indexer<String> labels;

	NeuralNetwork model;
	String domain;

	public SentenceClassifier(List<SentenceMatrix> trainSet, String domain) throws IOException {
		this.domain = domain;
		// build a label indexer
		this.labels = new Indexer<String>();
		for (SentenceMatrix question : trainSet) {
			List<String> PAUTIDs = question.getPAUTIDs();
			for (String PAUTID : PAUTIDs)
				labels.add(PAUTID);
		}
		List<String> layerConfigs = new ArrayList<String>();

		// Three convolution layers double the map count 1 to 2 to 4 to 8, each with a 2 by 1
		// kernel and tanh.
		layerConfigs
				.add("layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs
				.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs
				.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");

		layerConfigs.add("layerType=ColumnMaxPooling k=2");

		// The final convolution has one output map per label, so the softmax layer that follows
		// produces one score per label.
		layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize=" + labels.size()
				+ " kernelRowSize=2 kernelColumnSize=300 activationType=linear isAdaGrad=true");
		layerConfigs.add("layerType=softmax4convolayer");

		String lossType = "crossentropy";
		model = new NeuralNetwork(layerConfigs, lossType);
	}

	public List<Pair<DoubleTensor, DoubleVector>> generateSamples4SentenceClassification(
			List<SentenceMatrix> trainSet) {
		List<Pair<DoubleTensor, DoubleVector>> results = new ArrayList<Pair<DoubleTensor, DoubleVector>>(
				trainSet.size());
		for (int i = 0; i < trainSet.size(); i++) {
			SentenceMatrix question = trainSet.get(i);
			DoubleMatrix matrix = question.getMatrix();
			DoubleVector target = new DoubleVector(labels.size(), 0.0);
			List<String> PAUTIDs = question.getPAUTIDs();
			for (String PAUTID : PAUTIDs) {
				// Each label id becomes a 1.0 entry, so a sentence with two ids gets two ones. The
				// range check skips any index that falls outside the target vector.
				int index = labels.indexOf(PAUTID);
				if (index >= 0 && index < labels.size())
					target.set(index, 1.0);
			}
			results.add(new Pair<DoubleTensor, DoubleVector>(new DoubleTensor(matrix), target));
		}
		return results;
	}

	public int getLabelSize() {
		return this.labels.size();
	}

	public void train(List<Pair<DoubleTensor, DoubleVector>> trainSet, List<Pair<DoubleTensor, DoubleVector>> devSet,
			int Iter, int samplePerCore, int numThreads, double alpha, double beta) {
		// Passes the arguments straight to the network's pretrain in the same order.
		this.model.pretrain(trainSet, devSet, Iter, samplePerCore, numThreads, alpha, beta);
	}

	public double eval(List<Pair<DoubleTensor, DoubleVector>> testQuestions, int numThreads) {
		return this.model.eval(testQuestions, numThreads);
	}
}
