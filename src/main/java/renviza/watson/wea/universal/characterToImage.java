package renviza.watson.wea.universal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import renviza.util.IOUtils;

public class characterToImage {

	/**
	 * Draws one character, black on white, centred on a square image of fontsize pixels.
	 */
	public static BufferedImage convert(String ch, int fontsize) {
		BufferedImage image = new BufferedImage(fontsize, fontsize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, fontsize, fontsize);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontsize));
		g.setColor(Color.BLACK);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(ch, (fontsize - fm.stringWidth(ch)) / 2, (fontsize - fm.getHeight()) / 2 + fm.getAscent());
		g.dispose();
		return image;
	}

	/**
	 * Reads a vocabulary of "char\tid" lines and writes the image of each character to
	 * outDir/id.formatName (e.g. images/12.jpg).
	 */
	public static void convertForVocabulary(String vocabPath, String outDir, String formatName, int fontsize) throws IOException {
		List<String> lines = IOUtils.readLines(vocabPath);
		for (String line : lines) {
			String[] items = line.split("\t");
			if (items.length < 2)
				continue;
			ImageIO.write(convert(items[0], fontsize), formatName, new File(outDir + "/" + items[1] + "." + formatName));
		}
	}
}
