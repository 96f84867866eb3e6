/*
 * Echoes to standard output only the standard-input lines whose last space-separated field, read
 * as a number, is strictly greater than the threshold given as the first argument.
 */
package renviza.matchphrase.correction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NgramFilter {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Count Threshold required.");
            System.exit(0);
        }

        double threshold = Double.valueOf(args[0]);

        BufferedReader inFile = new BufferedReader(new InputStreamReader(
                System.in));
        try {
            String line = "";
            while ((line = inFile.readLine()) != null) {
                int position = line.lastIndexOf(" ");
                // The substring keeps the leading space, which Double.valueOf ignores, so "a b 5"
                // yields 5; a line with no space is parsed whole.
                double count = Double.valueOf(line.substring(position));
                if (count > threshold) {
                    System.out.println(line);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
