/*
 * Implements a dense neural-network layer whose input, output and error tensors are each a single
 * one-row vector. Weights W are fanIn by fanOut and the bias b has fanOut entries; initialize (or
 * setParams) must run before feedForward, backPropagate, calGradients or l2Norm, since those read
 * W and b. A training step chains feedForward, backPropagate and calGradients, then passes the
 * two-channel gradient tensor to updateParameters. With AdaGrad on, the squared-gradient sums sit
 * beside W and b and are handed to the inherited update routine.
 */
package renviza.watson.math.nn;

import java.util.Random;

import renviza.util.NumUtils;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

/**
 * Full connectionLayer is the traditional neural network layer.
 * The input and output are saved in 1 row vector.
 */
public class FullConnectionLayer extends NNLayer
{
	private static final long serialVersionUID = 1L;

    /**
     * fanIn is the length of the input vector and the row count of W; fanOut is the length of the
     * output vector, the column count of W and the length of b.
     */
    int fanIn = 0;
    int fanOut = 0;
    DoubleMatrix W;
    DoubleVector b;

    // AdaGrad
    boolean isAdaGrad = true; 
    /**
     * These sums are transient, so a deserialized layer holds null here until initialize or
     * clearSumGradSquare recreates them.
     */
    transient DoubleMatrix W_sumGradSquare;
    transient DoubleVector b_sumGradSquare;

    /**
     * Create a full connection layer from a config string
     * 
     * E.g. layerType=fullconnection fanIn=20 fanOut=30 type=TANH isAdaGrad=true
     * 
     * @param configString
     */
    public FullConnectionLayer(String configString)
    {
        // Terms are read by position, not by key: index 0 the layer type, then fanIn, fanOut,
        // activation type and AdaGrad flag. Each pair must therefore sit in that order, split by
        // single whitespace characters.
        String[] terms = configString.split("\\s");

        String term = terms[0].split("=")[1];
        if (!term.toLowerCase().startsWith("fullconnection")) {
            throw new RuntimeException("The configString is not for full connection layer. " + configString);
        }

        // fan in
        this.fanIn = Integer.valueOf(terms[1].split("=")[1]);

        // fan out
        this.fanOut = Integer.valueOf(terms[2].split("=")[1]);

        // activation function type
        term = terms[3].split("=")[1];
        this.type = ActivationFunction.getActivationFunctionType(term);

        // isAdaGrad
        term = terms[4].split("=")[1];
        // Any value other than a case-insensitive "true" turns AdaGrad off.
        if (term.toLowerCase().equals("true")) {
            this.isAdaGrad = true;
        } else {
            this.isAdaGrad = false;
        }
    }
    
    /**
     * Create a full connection layer given the input size,
     * out put size, activation type and if the layer use AdGrad.
     */
    public FullConnectionLayer(int inSize, int outSize, ActivationFunction.ActivationType type, boolean isAdaGrad)
    {
        this.fanIn = inSize;
        this.fanOut = outSize;
        this.type = type;
        this.isAdaGrad = isAdaGrad;
    }

    @Override
	public void initialize(Random rnd)
    {
        W = new DoubleMatrix(fanIn, fanOut);
        // Each weight is drawn by NumUtils.randomWeight with this range and the caller's Random,
        // so a seeded Random gives the same W on every run.
        double range = 0.1;

        for (int i = 0; i < fanIn; i++)
        {
            for (int j = 0; j < fanOut; j++)
            {
                W.set(i, j, NumUtils.randomWeight(range, rnd));
            }
        }

        b = new DoubleVector(fanOut, 0.0);

        if (isAdaGrad) {
            // The AdaGrad accumulators start filled with ones rather than zeros.
            W_sumGradSquare = new DoubleMatrix(fanIn, fanOut, 1.0);
            b_sumGradSquare = new DoubleVector(fanOut, 1.0);
        }
    }

    @Override
	public void clearSumGradSquare()
    {
        if (this.isAdaGrad) {
            // Resets both accumulators to ones, but only when AdaGrad is on; otherwise they stay
            // as they are.
            W_sumGradSquare = new DoubleMatrix(fanIn, fanOut, 1.0);
            b_sumGradSquare = new DoubleVector(fanOut, 1.0);
        }
    }

    public DoubleMatrix getW()
    {
        return this.W;
    }

    public DoubleVector getB()
    {
        return this.b;
    }
    
    public void setW(DoubleMatrix w)
    {
        this.W = w;
    }
    
    public void setB(DoubleVector b)
    {
        this.b = b;
    }

    public DoubleMatrix deepCopyW()
    {
        return this.W.deepCopy();
    }
    
    public DoubleVector deepCopyB()
    {
        return this.b.deepCopy();
    }

    @Override
	public DoubleTensor getParams()
    {
        // Channel 0 holds a copy of W and channel 1 a copy of b as a one-row matrix;
        // updateParameters and setParams read the same channel order.
        DoubleTensor params = new DoubleTensor(2);
        params.add(deepCopyW());
        params.add(deepCopyB());
        return params;
    }

    @Override
	public void setParams(DoubleTensor params)
    {
        // Takes the tensor's matrix itself, not a copy, so later changes to either one show up in
        // the other.
        this.W = params.get(0);
        this.b = params.get(1).getDoubleVector();
    }

    /**
	 * For full connection layer, both activationLayer and errorsLayer
	 * should be tensors with one matrix which is actually a 1 row vector.
	 * 
	 * @param lowLayerActivations
	 * @return
	 */
	@Override
	public DoubleTensor feedForward(DoubleTensor lowLayerActivations)
	{
		// Only the input is checked here; later steps depend on it being one channel with one row.
		checkIsTensorAVector(lowLayerActivations, "input");

		DoubleVector inputVec = lowLayerActivations.getDoubleVector();
		// Only a vector shorter than fanIn is rejected; a longer one passes this check.
		checkVectorDimension(inputVec, fanIn, "input");

		DoubleVector highLayerActivations = W.multiplyVectorColumn(inputVec);
		highLayerActivations.inplaceAdd(b);
		ActivationFunction.inplaceApply(highLayerActivations, type);

		return new DoubleTensor(highLayerActivations);
	}

    /**
     * Given the errors of the higher layer, calculate errors at one layer below
     * lowLayerErrors_i = gradient(lowLayerActivations_i) * highLayerErrors DOT W_i^T
     */
	@Override
	public DoubleTensor backPropagate(
			DoubleTensor highLayerErrors, DoubleTensor lowLayerActivations, ActivationFunction.ActivationType lowLayerType)
	{
		// check input and assign variables
		checkIsTensorAVector(highLayerErrors, "error");

		DoubleVector highLayerErrorVec = highLayerErrors.getDoubleVector();
		checkVectorDimension(highLayerErrorVec, fanOut, "error");

		DoubleVector lowLayerActivationVec = lowLayerActivations.getDoubleVector();

		// propagate error
		DoubleVector lowLayerErrorVec = W.multiplyVectorRow(highLayerErrorVec);
		for (int i = 0; i < lowLayerErrorVec.getDimension(); i++)
		{
			double value = lowLayerErrorVec.get(i);
			// Each element is scaled by the lower layer's activation derivative at that position,
			// so the caller must pass that layer's activation type, not this layer's.
			value *= ActivationFunction.gradient(lowLayerActivationVec.get(i), lowLayerType);
			lowLayerErrorVec.set(i, value);
		}
		
		return new DoubleTensor(lowLayerErrorVec);
	}

    /**
     * Calculate the gradients for all parameters
     * 
     * For matrix: W_Gradient = lowLayerActivations * highLayerErrors^T
     * For vector: b_Gradient = highLayerErrors
     */
	@Override
	public DoubleTensor calGradients(
			DoubleTensor lowLayerActivations, DoubleTensor highLayerErrors)
	{
		checkIsTensorAVector(lowLayerActivations, "input");
		checkIsTensorAVector(highLayerErrors, "error");
		DoubleVector lowLayerActivationVec = lowLayerActivations.getDoubleVector();
		DoubleVector highLayerErrorVec = highLayerErrors.getDoubleVector();

		checkVectorDimension(lowLayerActivationVec, this.fanIn, "input");
		checkVectorDimension(highLayerErrorVec, this.fanOut, "error");

		// W_Gradients
		DoubleMatrix W_Gradients = new DoubleMatrix(W.getRowSize(), W.getColumnSize(), 0.0);
		for (int i = 0; i < W.getRowSize(); i++)
		{
			for (int j = 0; j < W.getColumnSize(); j++)
			{
				// Each gradient is the outer product of input and error: with input (1, 2) and
				// error (3), W's gradient is [[3], [6]] and b's gradient is (3).
				double gradient = lowLayerActivationVec.get(i) * highLayerErrorVec.get(j);
				W_Gradients.set(i, j, gradient);
			}
		}

		// b_Gradients
		DoubleVector b_Gradients = new DoubleVector(b.getDimension(), 0.0);
		for (int i = 0; i < b.getDimension(); i++)
		{
			b_Gradients.set(i, highLayerErrorVec.get(i));
		}

		DoubleTensor gradients = new DoubleTensor(2);
		gradients.add(W_Gradients);
		gradients.add(b_Gradients);

		return gradients;
	}

    /**
     * Update W and b in this layer. AdaGrad is used if isAdaGrad is true.
     */
	@Override
	public void updateParameters(DoubleTensor gradients, double alpha, double beta)
	{
		// Channel 0 must be W's gradient and channel 1 b's, matching calGradients; with AdaGrad
		// off the accumulators may be null and are passed anyway.
		update(W, gradients.get(0), W_sumGradSquare, isAdaGrad, alpha, beta);
		update(b, gradients.get(1).getDoubleVector(), b_sumGradSquare, isAdaGrad, alpha, beta);
	}

	/**
	 * L2 norm
	 * @return
	 */
	@Override
	public double l2Norm()
	{
		// Sums the squares of every weight and bias without taking a square root: W = [[1, 2]] and
		// b = (2) give 1 + 4 + 4 = 9.
		double sum = 0.0;

		// W
		for (int i = 0; i < W.getRowSize(); i++)
		{
			for (int j = 0; j < W.getColumnSize(); j++)
			{
				double parameter = W.get(i, j);
				sum += parameter * parameter;
			}
		}

		// b
		for (int i = 0; i < b.getDimension(); i++)
		{
			double parameter = b.get(i);
			sum += parameter * parameter;
		}

		return sum;
	}

	@Override
	public String toString()
	{
		// The first line uses the same keys in the same order that the String constructor reads.
		String outString = String.format(
				"layerType=fullconnection fanIn=%d fanOut=%d type=%s isAdaGrad=%s",
				fanIn, fanOut, type, isAdaGrad);

		// Before initialize or setParams, W is null and only the header line is returned.
		if (W != null)
		{
			outString += "\nW:\n";
			outString += W.toString() + "\n";
	
			outString += "b:\n";
			outString += b.toString();
		}

		return outString;
	}
	
	private void checkIsTensorAVector(DoubleTensor tensor, String name)
	{
		if (!tensor.isVector()) {
			throw new RuntimeException(
					"The " + name + " tensor should be actually a vector for full connection layer, "
					+ "but your " + name + " tensor is:\n" + tensor.toString());
		}
	}
	
	private void checkVectorDimension(DoubleVector vector, int dim, String name)
	{
		if (vector.getDimension() < dim) {
			throw new RuntimeException("Your " + name + " vector dimension is " + vector.getDimension() +
					", which is not compatible with the full connection layer (" + dim + ")!");
		}
	}
    
    public static void main(String[] args) 
    {
    	Random rnd = new Random();
    	rnd.setSeed(System.currentTimeMillis());
    	
    	System.out.println("DONE!");
    }
}
