/*
 * Loads a serialized WEAReranker from a fixed path with IOUtils.readObjFile and prints the first
 * layer of its model; the cast throws if the file holds another type.
 */
package renviza.watson.wea.common.sharefile;

import java.io.IOException;

import renviza.util.IOUtils;

public class DumpOutModelWeights {
	public static void main(String[] args) throws IOException, ClassNotFoundException{
		String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/"
				+ "search/CNN/models/model.rerank.dispersion.glove.train.jewel.gz";
		System.out.print("Loading model ... ");
		WEAReranker model = (WEAReranker)IOUtils.readObjFile(modelPath);
		System.out.println("DONE!");	
		System.out.println(model.model.getLayers().get(0));
	}
}
