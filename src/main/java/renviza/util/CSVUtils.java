package renviza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the utility functions for processing CSV format data.
 */
public class CSVUtils {
	/**
	 * Given a CSV format line, return the list of items.
	 */
	public static List<String> parseOneLine(String line){
		// Index of the last splitting comma; -1 makes the first item start at index 0.
		int position = -1;
		boolean inQuotation = false ;
		List<String> items = new ArrayList<>();
		for(int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			// Quotes only toggle the state and stay in the item, so commas between them do not
			// split.
			if(ch == '"') {
				inQuotation = !inQuotation;
			} else if(ch == ',' && !inQuotation) {
				String curItem = line.substring(position + 1, i);
				// Outer quotes are removed only when both ends have one; doubled inner quotes are
				// then collapsed to one.
				if(curItem.startsWith("\"") && curItem.endsWith("\"")) {
					curItem = curItem.substring(1, curItem.length() - 1).replace("\"\"", "\"");
				}
				items.add(curItem);
				position = i;				
			}			
		}
		
		// The text after the last comma is always added, so "a," gives two items and an empty line
		// gives one empty item.
		String lastItem = line.substring(position + 1);
		if(lastItem.startsWith("\"") && lastItem.endsWith("\"")) {
			lastItem = lastItem.substring(1, lastItem.length() - 1).replace("\"\"", "\"");
		}
		items.add(lastItem);
		return items;
		
	}
	
	/**
	 * Quotes the line and doubles its quotation marks if it contains a quote or a comma.
	 */
	public static String escape(String line) {
		// A line with neither character comes back unchanged; otherwise a"b becomes "a""b".
		if(!line.contains("\"") && !line.contains(",")) {
			return line;
		}
		String outline = "";
		for(int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if(ch == '"') {
				outline += "\"\"";
			} else {
				outline += ch;
			}
		}
		return "\"" + outline + "\"";
	}

	public static void main(String[] args) {
		// The quoted comma does not split and the four trailing commas give four empty items, so 8
		// is printed.
		String inString = "usaa,1705000436,\"Are there any places in the United States or her overseas territories, where USAA is unable to provide services?\",usaa-11B96F34DD9839BE1762D9D5C0CDFDAF1,,,,";
		List<String> items = parseOneLine(inString);
		System.out.println(items.size());
		for(String item : items) {
			System.out.println(item);
		}

	}

}
