/*
 * Column-wise k-max pooling layer whose k is set directly or parsed from a line such as
 * "layerType=ColumnMaxPooling k=5". Forward pooling builds a mask from the input and pools through
 * it. The backward pass rebuilds that mask from the lower layer's activations and routes the
 * higher errors back through it, both through inherited static helpers.
 */
package renviza.watson.math.nn;

import renviza.watson.math.DoubleMatrix;

public class ColumnKMaxPoolingLayer extends KMaxPoolingLayer {

	private static final long serialVersionUID = 1L;

	public ColumnKMaxPoolingLayer(String configString)
	{
		super(0);
		// Values are read by position after a whitespace split: the first must name this layer
		// type and the second is k. A term without "=" throws an index exception.
		String []terms = configString.split("\\s");
		String term = terms[0].split("=")[1];
		if (!term.toLowerCase().equals("columnmaxpooling")) {
			throw new RuntimeException("The configString is not for ColumnMaxPooling layer. " + configString);
		}
		// k is inherited, and super(0) only holds its place until it is parsed here.
		k = Integer.valueOf(terms[1].split("=")[1]);
	}

	public ColumnKMaxPoolingLayer(int kmax)
	{
		super(kmax);
	}

	@Override
	public DoubleMatrix pooling(DoubleMatrix inMap) {
		return pooling(inMap, k);
	}

	@Override
	public DoubleMatrix reversePooling(DoubleMatrix highLayerErrorMap, DoubleMatrix lowLayerActivationMap, ActivationFunction.ActivationType lowlayerType) {
		DoubleMatrix mask = columnMaskMatrix(lowLayerActivationMap, k);
		DoubleMatrix lowErrorMap = columnReversePooling(highLayerErrorMap, mask);
		return lowErrorMap;
	}

	@Override
	public String toString(){
		// Writes the same format the string constructor reads, so the output can be parsed back.
		return String.format("layerType=ColumnMaxPooling k=%d", k);
	}

	public static DoubleMatrix pooling(DoubleMatrix inMap, int k) {
		DoubleMatrix mask  = columnMaskMatrix(inMap, k);
		DoubleMatrix outMap = columnPooling(inMap, mask, k);
		return outMap;
	}

	public static void main(String []args) {
		String config = "layerType=ColumnMaxPooling k=5";
		ColumnKMaxPoolingLayer layer = new ColumnKMaxPoolingLayer(config);
		System.out.println(layer);
	}
}
