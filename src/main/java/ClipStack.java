import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Tracks graphics clip rectangles, allowing nested clip regions to be pushed
 * and restored, and provides screen-wide fill/clip helpers.
 */
public final class ClipStack
{
	/**
	 * This stack is shared by all callers. Each pushClip needs exactly one popClip, and popping an
	 * empty stack throws.
	 */
	private static Stack clipStack = new Stack();

	/** Saves the current clip rectangle onto the stack. */
	public static void pushClip(final Graphics g)
	{
		// The clip is saved as x, y, width, height, the order popClip reads back.
		clipStack.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	public static void fillBackground(final Graphics g, final int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	/** Restores the clip rectangle saved by a matching {@link #pushClip}. */
	public static void popClip(final Graphics g)
	{
		final int[] c = (int[]) clipStack.pop();
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	/** Resets the graphics clip to the full screen. */
	public static void resetClip(final Graphics g)
	{
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}
}
