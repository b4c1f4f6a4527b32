/*
 * Full-screen canvas that passes key, command, visibility and paint events on to the game, gated
 * on the screen width. A width of exactly 240 is the normal layout. Any other width sets the
 * static smallScreen flag. While that flag is set, commands are dropped and keys reach KeyInput
 * only while GameController.state is below 6. From state 5 upward, paint shows a two-line message
 * instead of the game. sizeChanged keeps the flag current and pauses or resumes the game when the
 * layout switches at state 5 or above.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Set in the constructor and again on each size change; true for every width except 240.
	 */
	public static boolean smallScreen;
	
    public GameCanvas()
    {
        // Full-screen mode is switched on before the width is read, so the test below sees the
        // width of the full-screen canvas.
        setFullScreenMode(true);
        
        if (getWidth() == 240)
        {
            smallScreen = false;
        }
        else
        {
			smallScreen = true;
        }
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        if (!smallScreen)
            KeyInput.handleCommand(cmd);
    }

    public final void hideNotify()
    {
        // While GameMain.ignoreNotify is set, the canvas becoming hidden does not pause the game,
        // and showNotify likewise does not resume it.
        if (!GameMain.ignoreNotify)
            GameMain.pauseApp();
    }

    public final void keyPressed(int key)
    {
        // On a small screen, input still goes through at state 5 even though paint already shows
        // the message there; it stops only from state 6.
        if (!smallScreen || GameController.state < 6)
            KeyInput.handleKey(key, true);
    }

    public final void keyReleased(int key)
    {
        if (!smallScreen || GameController.state < 6)
            KeyInput.handleKey(key, false);
    }

    public final void paint(Graphics g)
    {
        if (smallScreen && GameController.state >= 5)
        {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            // The message is split at its first newline. The first part is drawn one font height
            // above the vertical centre and the rest one font height below, both at half the
            // width.
            int lineBreak = ResourceLoader.getString(570360483).indexOf("\n");
            TextViewer.textFont.drawStringAligned(g, ResourceLoader.getString(570360483).substring(0, lineBreak), getWidth() >> 1, (getHeight() >> 1) - TextViewer.textFont.getHeight(), 65);
            TextViewer.textFont.drawStringAligned(g, ResourceLoader.getString(570360483).substring(lineBreak + 1, ResourceLoader.getString(570360483).length()), getWidth() >> 1, (getHeight() >> 1) + TextViewer.textFont.getHeight(), 65);
        }
        else
        {
            GameMain.paint(g);
        }
    }

    public final void pointerDragged(int x, int y) { }

    public final void pointerPressed(int x, int y) { }

    public final void pointerReleased(int x, int y) { }

    public final void run()
    {
        GameMain.run();
    }

    public final void showNotify()
    {
        if (!GameMain.ignoreNotify)
            GameMain.resumeApp();
    }

    public final void sizeChanged(int w, int h)
    {
        // Only a change of layout triggers pause or resume. Moving to width 240 from the small
        // layout resumes the game, and moving away pauses it, in both cases only when state is 5
        // or more. GameMain.resize runs on every call, whether or not the flag changed.
        if (w == 240)
        {
            if (smallScreen)
            {
            	smallScreen = false;
                if (GameController.state >= 5)
                    showNotify();
            }
        }
        else if (!smallScreen)
        {
            smallScreen = true;
            if (GameController.state >= 5)
                hideNotify();
        }
        GameMain.resize(w, h);
    }
}
