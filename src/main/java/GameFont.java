import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// GameFont — bitmap font with per-character proportional widths, or a system font
public final class GameFont
{
	final static int MAGIC_SPACE = 0xa0;
	final static int MAGIC_SPACE_WIDTH = 8;
	final static int ZERO_WIDTH_SPACE = 1;

	static
	{
		"\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
	}

	private int height;
	private int baseline;
	private int color;
	private int padding;
	private Font font;
	private boolean shadow;

	private int spacing;
	private Sprite glyphImage;
	private int glyphCount;
	private int[] charCodes;
	private int[] charIndex;
	private short[] glyphOffsetX;
	private short[] glyphOffsetY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphLeft;
	private byte[] glyphTop;
	private byte[] glyphAdvance;
	private byte[] extraBearing;
	private byte[] extraWidths;

	public GameFont(long headerValue)
	{
		// Top 24 bits all set: system font described by the low 40 bits
		if((headerValue & ~0xffffffffffL) == 0xffffff0000000000L)
		{
			font = Font.getFont((int) (headerValue & 0x60), (int) (headerValue & 7), (int) (headerValue & 0x18));
			shadow = (headerValue & 0x80) != 0;
			int heightPad = (int) ((headerValue & 0xf00) >> 8);
			padding = (int) ((headerValue & 0xf000) >> 12);
			color = (int) ((headerValue & 0xffffff0000L) >> 16);
			height = font.getHeight() + heightPad + padding;
			baseline = font.getBaselinePosition() + padding;
			font.charWidth('W');
		}
		else
		{
			load((int) (headerValue >>> 32), (int) headerValue);
		}
	}

	private int measureChars(char[] text, int offset, int length)
	{
		int width = 0;
		int end = offset + length;

		for(int i = offset; i < end; ++i)
		{
			width += getCharWidth(text[i]);
		}

		return width;
	}

	private void load(int imageId, int dataId)
	{
		try
		{
			glyphImage = new Sprite(ResourceLoader.loadResource(imageId));

			DataInputStream binStream = new DataInputStream(ResourceLoader.open(dataId));

			binStream.readUnsignedByte();
			binStream.readUnsignedByte();
			binStream.readUnsignedByte();
			binStream.readUnsignedByte();

			baseline = binStream.readUnsignedByte();
			height = binStream.readUnsignedByte();
			spacing = binStream.readByte();
			binStream.readByte();

			int regularGlyphCount = binStream.readUnsignedShort();
			int extraGlyphCount = binStream.readUnsignedShort();
			glyphCount = regularGlyphCount + extraGlyphCount;

			charCodes = new int[glyphCount];
			charIndex = new int[glyphCount];
			glyphOffsetX = new short[regularGlyphCount];
			glyphOffsetY = new short[regularGlyphCount];
			glyphWidths = new byte[regularGlyphCount];
			glyphHeights = new byte[regularGlyphCount];
			glyphLeft = new byte[regularGlyphCount];
			glyphTop = new byte[regularGlyphCount];
			glyphAdvance = new byte[regularGlyphCount];
			extraBearing = new byte[extraGlyphCount];
			extraWidths = new byte[extraGlyphCount];

			char[] sortedRegularChars = binStream.readUTF().toCharArray();

			int i;

			for(i = 0; i < regularGlyphCount; ++i)
			{
				glyphOffsetX[i] = binStream.readShort();
				glyphOffsetY[i] = binStream.readShort();
				glyphWidths[i] = binStream.readByte();
				glyphHeights[i] = binStream.readByte();
				glyphLeft[i] = binStream.readByte();
				glyphTop[i] = binStream.readByte();
				glyphAdvance[i] = binStream.readByte();
				binStream.readByte();
			}

			char[] sortedExtraChars = binStream.readUTF().toCharArray();

			for(i = 0; i < extraGlyphCount; ++i)
			{
				extraBearing[i] = binStream.readByte();
				extraWidths[i] = binStream.readByte();
			}

			binStream.close();

			int regularIdx = 0;
			int extraIdx = 0;
			int mergedIdx = 0;

			while(mergedIdx < glyphCount)
			{
				if(extraIdx == extraGlyphCount || regularIdx < regularGlyphCount && sortedRegularChars[regularIdx] < sortedExtraChars[extraIdx])
				{
					charIndex[mergedIdx] = regularIdx + 1;
					charCodes[mergedIdx] = sortedRegularChars[regularIdx];
					++mergedIdx;
					++regularIdx;
				}
				else
				{
					charIndex[mergedIdx] = -extraIdx - 1;
					charCodes[mergedIdx] = sortedExtraChars[extraIdx];
					++mergedIdx;
					++extraIdx;
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	private int findIndex(char charCode)
	{
		int index = Utils.binarySearch(charCodes, charCode, -1, glyphCount - 1);

		return index >= 0 ? charIndex[index] : 0;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getCharWidth(char charCode)
	{
			int width;

			if(font != null)
			{
				width = font.charWidth(charCode);
			}
			else
			{
				if(charCode == MAGIC_SPACE)
				{
					width = MAGIC_SPACE_WIDTH;
				}
				else if(charCode == ZERO_WIDTH_SPACE)
				{
					width = 0;
				}
				else if(charCode == ZERO_WIDTH_SPACE + 1)
				{
					width = 1;
				}
				else
				{
					int idx = findIndex(charCode);

					if(idx > 0)
					{
						width = glyphAdvance[idx - 1] + spacing;
					}
					else if(idx < 0)
					{
						width = extraWidths[-1 - idx];
					}
					else
					{
						width = 0;
					}
				}
			}

		return width;
	}

	public final int getStringWidth(String text)
	{
		int width = 0;
		int length = text.length();

		if(font != null)
		{
			width = font.substringWidth(text, 0, length);
		}
		else
		{
			if(text != null)
			{
				for(int i = 0; i < length; ++i)
				{
					width += getCharWidth(text.charAt(i));
				}
			}
		}

		return width;
	}

	public final int getCharsWidth(char[] chars)
	{
		return measureChars(chars, 0, chars.length);
	}

	public final void drawString(Graphics g, String text, int sx, int sy)
	{
		drawCharsClipped(g, text.toCharArray(), 0, text.length(), sx, sy, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP + Graphics.LEFT);
	}

	public final void drawStringAligned(Graphics g, String text, int sx, int sy, int anchor)
	{
		drawCharsClipped(g, text.toCharArray(), 0, text.length(), sx, sy, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}

	public final void drawChars(Graphics g, char[] chars, int sx, int sy)
	{
		drawCharsClipped(g, chars, 0, chars.length, sx, sy, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP + Graphics.HCENTER);
	}

	public final void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int sx, int sy, int cx, int cy, int cw, int ch, int anchor)
	{
		ClipStack.pushClip(g);

		try
		{
			sy += padding;
	
			if(font != null)
			{
				int w = measureChars(chars, offset, length);
	
				if((anchor & Graphics.HCENTER) > 0)
				{
					sx -= w >> 1;
				}
				else if((anchor & Graphics.RIGHT) > 0)
				{
					sx -= w;
				}
	
				if((anchor & Graphics.BOTTOM) > 0)
				{
					sy -= height;
				}
	
				if((anchor & Graphics.BASELINE) > 0)
				{
					sy -= baseline;
				}
				else if((anchor & Graphics.VCENTER) > 0)
				{
					sy -= height >> 1;
				}
	
				g.setFont(font);
				if(shadow)
				{
					int savedColor = g.getColor();
	
					g.setColor(0x000000);
	
					g.drawChars(chars, offset, length, sx + 1, sy + 1, Graphics.TOP + Graphics.LEFT);
	
					g.setColor(savedColor);
				}
				if(color != 0xfffffe)
				{
					g.setColor(color);
				}
	
				g.drawChars(chars, offset, length, sx, sy, Graphics.TOP + Graphics.LEFT);
			}
			else
			{
				int w = measureChars(chars, offset, length);
	
				if((anchor & Graphics.HCENTER) != 0)
				{
					sx -= (w >> 1);
				}
				else if((anchor & Graphics.RIGHT) != 0)
				{
					sx -= w;
				}
	
				if((anchor & Graphics.BOTTOM) != 0)
				{
					sy -= height;
				}
				else if((anchor & Graphics.BASELINE) != 0)
				{
					sy -= baseline;
				}
				else if((anchor & Graphics.VCENTER) > 0)
				{
					sy -= height >> 1;
				}
	
				for(int i = offset, n = offset + length; i < n; ++i)
				{
					if(chars[i] == MAGIC_SPACE)
					{
						sx += MAGIC_SPACE_WIDTH;
						continue;
					}
	
					if(chars[i] == ZERO_WIDTH_SPACE)
					{
						continue;
					}
	
					if(chars[i] == ZERO_WIDTH_SPACE + 1)
					{
						sx++;
						continue;
					}
	
					int idx = findIndex(chars[i]);
	
					if(idx > 0) // Regular char
					{
						--idx;
						int width = glyphWidths[idx];
						int height = glyphHeights[idx];
						int left = glyphLeft[idx];
						int top = glyphTop[idx];
						int advance = glyphAdvance[idx];
	
						int glyphX = sx + left;
						int glyphY = sy + top;
	
						int glyphClipX = Math.max(glyphX, cx);
						int glyphClipY = Math.max(glyphY, cy);
	
						int glyphClipW = (cw < 0 ? width + glyphX : Math.min(width + glyphX, cx + cw)) - glyphClipX;
						int glyphClipH = (ch < 0 ? height + glyphY : Math.min(height + glyphY, cy + ch)) - glyphClipY;
	
						if(glyphClipW > 0 && glyphClipH > 0)
						{
							g.setClip(glyphClipX, glyphClipY, glyphClipW, glyphClipH);
	
							glyphImage.draw(g, sx + left - glyphOffsetX[idx], sy + top - glyphOffsetY[idx]);
						}
	
						sx += (spacing + advance);
					}
					else if(idx < 0)
					{
						sx += extraWidths[-1 - idx];
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		ClipStack.popClip(g);
	}

	public final char[][] wrapText(String text, int maxWidth)
	{
		int textLen = text.length();
		StringBuffer lineStarts = new StringBuffer(200);
		StringBuffer lineLengths = new StringBuffer(200);
		StringBuffer lineWidths = new StringBuffer(200);
		char[] chars = text.toCharArray();
		int ch;

		int ts = 0;
		int ws = 0; // Word start
		int ls = 0; // Line start
		int lw = 0; // Line width

		for(ts = 0; ts < textLen; ++ts)
		{
			ch = chars[ts];

			switch(ch)
			{
			case '\u0003':
			case '\u000b':
			case '\f':
				if(lw == 0)
				{
					continue;
				}
				ws = ts;
				break;

			case ' ':
				ws = ts;
				break;

			case '\n':
				lineStarts.append((char) ls);
				lineLengths.append((char) (ts - ls));
				lineWidths.append((char) lw);
				ws = (ts + 1); // Skip '\n'
				ls = ws;
				lw = 0;
				ts = ws - 1;
				continue;
			}

			int newWidth = getCharWidth((char) ch) + lw;

			if(newWidth >= maxWidth) // Line full
			{
				lineStarts.append((char) ls); // Positio
				lineWidths.append((char) (ls == ws ? lw : measureChars(chars, ls, ws - ls))); // Kyseisen rivin leveys
				if(ls == ws) // Jaetaan viimeinen sana pilkkomalla
				{
					lineLengths.append((char) (ts - ls));
					lw = getCharWidth((char) ch);
					ws = ts;
				}
				else
				{
					// Lisätään rivi ilman \n:aa tai välilyöntiä
					lineLengths.append((char) (ws - ls));
					if(chars[ws] == ' ')
					{
						ws++;
					}
					lw = measureChars(chars, ws, (ts + 1) - ws);
				}

				ls = ws;
			}
			else
			{
				lw = newWidth;
			}
		}

		if(textLen - ls > 0)
		{
			lineStarts.append((char) ls);
			lineLengths.append((char) (textLen - ls));
			lineWidths.append((char) measureChars(chars, ls, textLen - ls));
		}

		return new char[][] { chars, lineStarts.toString().toCharArray(), lineLengths.toString().toCharArray(), lineWidths.toString().toCharArray() };
	}
}
