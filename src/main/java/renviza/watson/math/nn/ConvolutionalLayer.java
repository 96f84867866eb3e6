/*
 * Convolutional layer that maps a set of input feature maps to output maps, with one kernel for
 * each input/output pair and one bias for each output map. initialize must run before any other
 * use, since it creates the kernels, the bias and, with AdaGrad, the squared-gradient
 * accumulators. backPropagate and calGradients both take the errors of the layer above. getParams,
 * calGradients, setParams and updateParameters share one layout: kernels in index order, then the
 * bias.
 */
package renviza.watson.math.nn;

import java.util.Random;

import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

public class ConvolutionalLayer extends NNLayer {
	private static final long serialVersionUID = 1L;
	//inMapSize * outMapSize kernels, indexed by DoubleMatrix.getIndex(inMapIndex, outMapIndex, outMapSize)
	int inMapSize;
	int outMapSize;
	int kernelRowSize;
	int kernelColumnSize;
	DoubleTensor kernels;
	DoubleVector b;
	/**
	 * Defaults to enabled; the string constructor sets it from its last term.
	 */
	boolean isAdaGrad = true;

	/**
	 * Being transient, these are not serialized and stay null after deserialization until
	 * initialize or clearSumGradSquare rebuilds them.
	 */
	transient DoubleTensor kernel_sumGradSquares;
	transient DoubleVector b_sumGradSquare;

	public ConvolutionalLayer(String configString) {
		// Apart from the first term's value, key names are never checked; values are taken by
		// position, so terms must come in the order toString writes them.
		String []terms = configString.split("\\s");
		//layer type
		String term = terms[0].split("=")[1];
		if (!term.toLowerCase().equals("convolutional")) {
			throw new RuntimeException("The configString is not for convolutional layer. " + configString);
		}
		//feature map size
		inMapSize = Integer.valueOf(terms[1].split("=")[1]);
		outMapSize = Integer.valueOf(terms[2].split("=")[1]);
		//kernel size
		kernelRowSize = Integer.valueOf(terms[3].split("=")[1]);
		kernelColumnSize = Integer.valueOf(terms[4].split("=")[1]);
		//activation type
		term = terms[5].split("=")[1];
		type = ActivationFunction.getActivationFunctionType(term);
		//whether to use AdaGrad
		term = terms[6].split("=")[1];
		// Any value other than "true", in any case, turns AdaGrad off.
		if (term.toLowerCase().equals("true")) {
			this.isAdaGrad = true;
		}else{
			this.isAdaGrad = false;
		}
	}

	public ConvolutionalLayer(int inMapSize, int outMapSize, int kLength, int kWidth, ActivationFunction.ActivationType type, boolean isAdaGrad) {
		this.inMapSize = inMapSize;
		this.outMapSize = outMapSize;
		this.kernelRowSize = kLength;
		this.kernelColumnSize = kWidth;
		this.type = type;
		this.isAdaGrad = isAdaGrad;
	}

	@Override
	public void initialize(Random rnd) {
		// Kernels are drawn from rnd with this range passed to the DoubleMatrix constructor, while
		// biases start at 0.
		double range = 0.10;
		int totalKernelSize = inMapSize*outMapSize;
		kernels = new DoubleTensor(totalKernelSize);
		for (int i = 0; i < totalKernelSize; i++) {
			DoubleMatrix kernel = new DoubleMatrix(kernelRowSize, kernelColumnSize, rnd, range);
			kernels.add(kernel);
		}
		//initialize bias
		b = new DoubleVector(outMapSize, 0);
		if (isAdaGrad) {
			kernel_sumGradSquares = new DoubleTensor(totalKernelSize);
			for (int i = 0; i < totalKernelSize; i++) {
				// Accumulators start at 1, not 0.
				DoubleMatrix kernel_sumGradSquare = new DoubleMatrix(kernelRowSize, kernelColumnSize, 1);
				kernel_sumGradSquares.add(kernel_sumGradSquare);
			}
			b_sumGradSquare = new DoubleVector(outMapSize, 1);
		}
	}

	@Override
	public void clearSumGradSquare() {
		// Resets the accumulators to their starting value of 1; without AdaGrad it does nothing.
		if (isAdaGrad)
		{
			int totalKernelSize = inMapSize * outMapSize;
			kernel_sumGradSquares = new DoubleTensor(totalKernelSize);
			for (int i = 0; i < totalKernelSize; i++)
			{
				DoubleMatrix kernel_sumGradSquare = new DoubleMatrix(kernelRowSize, kernelColumnSize, 1);
				kernel_sumGradSquares.add(kernel_sumGradSquare);
			}

			b_sumGradSquare = new DoubleVector(outMapSize, 1);
		}
	}

	@Override
	public DoubleTensor getParams() {
		// Copies are deep, so editing the result leaves the layer's parameters as they are.
		DoubleTensor params = new DoubleTensor(kernels.getChannelSize()+1);
		for(int k = 0; k < kernels.getChannelSize();k++){
			params.add(kernels.get(k).deepCopy());
		}
		params.add(b.deepCopy());
		return params;
	}

	@Override
	public void setParams(DoubleTensor params) {
		for(int k = 0; k < kernels.getChannelSize();k++){
			kernels.set(k, params.get(k));
		}
		// The bias is read at the index equal to the kernel count, as getParams places it.
		b = params.get(kernels.getChannelSize()).getDoubleVector();
	}

	@Override
	public DoubleTensor feedForward(DoubleTensor lowLayerActivations) {
		DoubleTensor highLayerActivation = new DoubleTensor(outMapSize);
		// Valid convolution shrinks each side by the kernel size minus one, so a 3x3 map with a
		// 2x2 kernel gives 2x2. The first input map sets the size, so all input maps must share
		// it.
		int outMapRow = lowLayerActivations.get(0).getRowSize() - kernelRowSize + 1;
		int outMapColumn = lowLayerActivations.get(0).getColumnSize() - kernelColumnSize + 1;
		for (int outMapIndex = 0; outMapIndex < outMapSize; outMapIndex++) {
			DoubleMatrix outMap = new DoubleMatrix(outMapRow, outMapColumn, 0);
			for (int inMapIndex = 0; inMapIndex < inMapSize; inMapIndex++) {
				DoubleMatrix kernel = kernels.get(DoubleMatrix.getIndex(inMapIndex, outMapIndex, outMapSize));
				// The same zero-initialised outMap is passed for every input map of this output.
				DoubleMatrix.convolutionValid(lowLayerActivations.get(inMapIndex),kernel, outMap);
			}
			//add bias
			double bias = b.get(outMapIndex);
			// The bias is added before the activation is applied.
			outMap.inplaceAdd(bias);

			ActivationFunction.inplaceApply(outMap, type);
			highLayerActivation.add(outMap);
		}
		return highLayerActivation;
	}

	@Override
	public DoubleTensor backPropagate(DoubleTensor highLayerErrors,
			DoubleTensor lowLayerActivations, ActivationFunction.ActivationType lowLayerType) {
		DoubleTensor lowLayerErrorMaps = new DoubleTensor(inMapSize);
		// Full convolution grows each side back by the kernel size minus one, so a 2x2 error with
		// a 2x2 kernel gives 3x3, the input map size.
		int inMapRow = highLayerErrors.get(0).getRowSize() + kernelRowSize - 1;
		int inMapColumn = highLayerErrors.get(0).getColumnSize() + kernelColumnSize - 1;
		for(int lowLayerMapIndex = 0; lowLayerMapIndex < inMapSize; lowLayerMapIndex++) {
			DoubleMatrix lowLayerErrrorMap = new DoubleMatrix(inMapRow, inMapColumn, 0);
			for (int highLayerMapIndex = 0; highLayerMapIndex < outMapSize; highLayerMapIndex++) {
				DoubleMatrix kernel = kernels.get(DoubleMatrix.getIndex(lowLayerMapIndex, highLayerMapIndex, outMapSize));
				// The 180-degree rotation pairs each error with the kernel weights that produced
				// it in the forward pass.
				DoubleMatrix.convnFull(highLayerErrors.get(highLayerMapIndex), DoubleMatrix.rotate180(kernel), lowLayerErrrorMap);
			}

			DoubleMatrix lowLayerActivationMap = lowLayerActivations.get(lowLayerMapIndex); // must have same size as lowLayerErrrorMap
			for (int i = 0; i < lowLayerActivationMap.getRowSize(); i++) {
				for (int j = 0; j < lowLayerActivationMap.getColumnSize(); j++) {
					double value = lowLayerErrrorMap.get(i, j);
					// gradient expects activations, so lowLayerActivations must hold the lower
					// layer's outputs, not its pre-activation sums.
					value = value * ActivationFunction.gradient(lowLayerActivationMap.get(i, j), lowLayerType);
					lowLayerErrrorMap.set(i, j, value);
				}
			}
			lowLayerErrorMaps.add(lowLayerErrrorMap);
		}
		return lowLayerErrorMaps;
	}

	@Override
	public DoubleTensor calGradients(DoubleTensor lowLayerActivations, DoubleTensor highLayerErrors) {
		DoubleTensor gradients = new DoubleTensor(kernels.getChannelSize()+1);
		for(int k = 0; k < kernels.getChannelSize(); k++) {
			// getRow and getColumn reverse getIndex, giving the input map and the output map this
			// kernel joins.
			int row = DoubleMatrix.getRow(k, outMapSize);
			int column = DoubleMatrix.getColumn(k, outMapSize);
			DoubleMatrix errorMap = highLayerErrors.get(column);
			DoubleMatrix activationMap = lowLayerActivations.get(row);
			DoubleMatrix gradient = new DoubleMatrix(kernelRowSize, kernelColumnSize, 0);
			// Valid convolution of the input map with the error map yields a kernel-sized result,
			// so a 3x3 input and a 2x2 error give 2x2.
			DoubleMatrix.convolutionValid(activationMap, errorMap, gradient);
			gradients.add(gradient);
		}
		//bias gradient
		DoubleVector b_gradient = new DoubleVector(b.getDimension(),0);
		for (int k = 0; k < outMapSize; k++) {
			DoubleMatrix errorMap = highLayerErrors.get(k);
			// Each bias feeds every entry of its output map, so its gradient is the sum of that
			// map's errors.
			b_gradient.set(k, errorMap.sum());
		}
		gradients.add(b_gradient);
		return gradients;
	}

	@Override
	public void updateParameters(DoubleTensor gradients, double alpha, double beta){
		for(int k  = 0; k < kernels.getChannelSize(); k++){
			DoubleMatrix gradient = gradients.get(k);
			DoubleMatrix kernel  = kernels.get(k);
			// the AdaGrad accumulators exist only when AdaGrad is enabled
			DoubleMatrix sumGradSquares = isAdaGrad ? kernel_sumGradSquares.get(k) : null;
			update(kernel, gradient, sumGradSquares, isAdaGrad, alpha, beta);
		}
		//update bias
		DoubleVector b_gradient = gradients.get(kernels.getChannelSize()).getDoubleVector();
		update(b, b_gradient, b_sumGradSquare, isAdaGrad, alpha, beta);
	}

	@Override
	public double l2Norm() {
		// Returns the sum of squared kernel and bias entries, with no square root taken.
		double sum = 0;
		for (int k = 0; k < kernels.getChannelSize(); k++) {
			DoubleMatrix kernel = kernels.get(k);
			for (int i = 0; i < kernel.getRowSize(); i++) {
				for (int j = 0; j < kernel.getColumnSize(); j++) {
					double parameter = kernel.get(i, j);
					sum += parameter * parameter;
				}
			}
		}
		//bias
		for (int k = 0; k < b.getDimension(); k++) {
			double parameter = b.get(k);
			sum += parameter * parameter;
		}
		return sum;
	}

	@Override
	public String toString(){
		String outString = String.format("layerType=%s inMapSize=%d outMapSize=%d kernelRowSize=%d kernelColumnSize=%d activationType=%s isAdaGrad=%s",
				"convolutional", inMapSize, outMapSize, kernelRowSize, kernelColumnSize, type, isAdaGrad);
		// Kernels and bias are null before initialize, so at that point only the header line is
		// printed.
		if(kernels != null) {
			outString += "\nKernels:\n";
			outString += kernels.toString();
		}
		if (b != null) {
			outString += "\nBias:\n";
			outString += b.toString();
		}
		return outString;
	}

	public static void main(String []args) {
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		String config = "layerType=convolutional inMapSize=1 outMapSize=3 kernelRowSize=2 kernelColumnSize=2 activationType=linear isAdaGrad=true";
		ConvolutionalLayer layer = new ConvolutionalLayer(config);
		layer.initialize(rnd);
		for (int i = 0; i < layer.outMapSize; i++) {
			// Every kernel becomes [[1,2],[3,4]], so on a 3x3 input of ones with zero bias and
			// linear activation each output entry is 1+2+3+4=10, giving three 2x2 maps of 10.
			layer.kernels.get(i).set(0, 0,1);
			layer.kernels.get(i).set(0, 1,2);
			layer.kernels.get(i).set(1, 0,3);
			layer.kernels.get(i).set(1, 1,4);
		}
		DoubleMatrix inputMatrix = new DoubleMatrix(3,3,1);
		System.out.println("input Matrix: " + inputMatrix);
		System.out.println("Network:");
		System.out.println(layer);
		DoubleTensor inputTensor = new DoubleTensor(1);
		inputTensor.add(inputMatrix);
		DoubleTensor outputTensor = layer.feedForward(inputTensor);
		System.out.println("output Tensor: " + outputTensor);

		// Feeding the output back as the error shows the propagated errors returning as one 3x3
		// map.
		DoubleTensor result = layer.backPropagate(outputTensor, inputTensor, ActivationFunction.ActivationType.LINEAR);
		System.out.println("output Tensor: " + result);
	}
}
