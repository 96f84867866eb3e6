package renviza.watson.wea.factoid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExpressionManipulation {
	
	public static boolean find(String text, String p) {
		Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);  
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}
	
	
	public static boolean matches(String text, String p) {
		Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		return matcher.matches();
	}
	
	public static void main(String[] args) {
		String chunk = "as gluons , which form part of the virtual pi and rho mesonsch classically transmit the nuclear force ( see this topic for more )";
		String pattern = "(\\s|^)(as gluons)($|\\W)";

		System.out.println(matches(chunk, pattern));
	}

}
