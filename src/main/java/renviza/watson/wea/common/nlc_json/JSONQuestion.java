package renviza.watson.wea.common.nlc_json;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a classifier training or test set. Gson fills the fields by name, so they must
 * match the keys "text" and "classes".
 */
public class JSONQuestion {

	String text;
	List<String> classes;

	public JSONQuestion() {
	}

	/**
	 * A question with its text and one class (a PAUTID).
	 */
	public JSONQuestion(String text, String className) {
		this.text = text;
		this.classes = new ArrayList<>();
		this.classes.add(className);
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public List<String> getClasses() {
		return classes;
	}
	public void setClasses(List<String> classes) {
		this.classes = classes;
	}
}
