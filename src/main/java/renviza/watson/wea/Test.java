/*
 * Prints the trimmed text after the last colon of a sample string, which strips the
 * colon-separated category prefix from a question.
 */
package renviza.watson.wea;

public class Test {
  public static void main(String[] args) {
    String abc = "IBM Watson Golden FAQ Secondary : Are there consumer applications of Watson : How does Watson understand abbreviations used in social media like twitter?";
    System.out.println(abc.substring(abc.lastIndexOf(":") + 1).trim());
  }
}
