package renviza.watson.wea.common.nlc_json;

/**
 * One class of a classifier response. Gson fills the fields by name, so they must match the keys
 * "class_name" and "confidence".
 */
public class JSONAnswer {

	String class_name;
	double confidence;

	public String getClass_name() {
		return class_name;
	}
	public double getConfidence() {
		return confidence;
	}
}
