package renviza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line through /bin/sh (so pipes and redirections work) and returns what it wrote
 * to standard output; its standard error goes to this process's standard error.
 */
public class Shell {

	public static String execute(String cmdLine) {
		try {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmdLine);
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			}
			p.waitFor();
			return out.toString("UTF-8");
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return "";
		}
	}
}
