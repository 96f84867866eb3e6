package renviza.util;

/**
 * Wall-clock timer: start() marks the start, end() the end, and output(name) prints and returns
 * the time between them as "name: N seconds".
 */
public class Stopwatch {

	private long startTime = 0;
	private long endTime = 0;

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void end() {
		endTime = System.currentTimeMillis();
	}

	public String output(String name) {
		String result = name + ": " + (endTime - startTime) / 1000.0 + " seconds";
		System.out.println(result);
		return result;
	}
}
