/*
 * Defines a main method whose body is empty, so running it does nothing.
 */
package renviza.watson.wea.wow_en;

import java.io.IOException;

public class QuestionSetSplit {
	public static void main(String[] args) throws IOException {
	}
}
