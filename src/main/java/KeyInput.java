/*
 * Key events reach handleKey, which ignores them in some controller states or while input is
 * locked, applies the optional remap table, and turns the key into a flag through mapKeyToFlag.
 * Soft keys run the command on their side through handleCommand; other keys are OR'd into
 * pendingKeys, which holds them until any release, and into frameKeys for the current frame.
 * endFrame copies frameKeys into lastFrameKeys, so wasKeyDown sees a press only after the next
 * endFrame. updateLabels picks labels and tile slots from a mask, and paintSoftKeys draws them
 * from softKeyBar, which exists only after initSoftKeys has run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Handles raw key events, mapping them to game actions and guarding input on
 * screens that should not act on keys directly. Also manages on-screen soft
 * key labels and their visual rendering.
 */
public final class KeyInput
{
	/**
	 * Flags gathered during the previous frame, published by endFrame and read by wasKeyDown.
	 */
	public static int lastFrameKeys;

	/**
	 * Flags of keys held since the last release; any release clears all of them.
	 */
	public static int pendingKeys;

	public static int leftSoftKeyCode;

	public static int rightSoftKeyCode;

	public static int backKeyCode;

	public static char[] rightLabelChars;

	private static char[] activeLeftLabel;

	private static char[] activeRightLabel;

	/**
	 * Collects markPressed flags during the current frame until endFrame moves them out.
	 */
	private static int frameKeys;

	/**
	 * Tile index into softKeyBar for the left label; -1 means no tile is drawn.
	 */
	private static int leftLabelSlot;

	private static int rightLabelSlot;

	/**
	 * Command priority that handleCommand uses to recognise the left command; initSoftKeys swaps
	 * it with rightPriority.
	 */
	private static int leftPriority;

	private static int rightPriority;

	public static boolean softKeysSwapped;

	private static Command leftCommand;

	public static char[] leftLabelChars;

	private static Sprite softKeyBar;

	private static Command rightCommand;

	public static char[] leftAltLabelChars;

	public static char[] centerLabelChars;

	public static char[] rightAltLabelChars;

	public static char[] okLabelChars;

	public static boolean inputLocked = false;

	public static int rightMargin = 0;

	public static int leftMargin = 0;

	public static boolean softKeyFallback = false;

	private static boolean keyRemapActive = true;

	/**
	 * Pairs of from and to codes. Every matching pair is applied in order, so {5,7,7,9} turns 5
	 * into 7 and then into 9.
	 */
	public static int[] keyRemapTable = null;

	/**
	 * Compared by reference, not by content, to mean that a side has no command.
	 */
	private static final char[] blankLabel =
	{ ' ' };

	/**
	 * Stays zero until updateLabels runs, and paintSoftKeys draws nothing while it is zero.
	 */
	public static int activeBarHeight = 0;

	/** @return the total vertical space the active soft-key bar occupies */
	public static int getBarHeight()
	{
		return softKeyBar.getHeight();
	}

	/** @return the key flag for a physical key code */
	private static int mapKeyToFlag(final int keyCode)
	{
		final int key;
		// Number, star and pound keys map straight to a flag; every other code goes through the
		// canvas game action, and unknown actions get the default flag.
		switch (keyCode)
		{
			case Canvas.KEY_POUND:
				key = 1024;
				break;
			case Canvas.KEY_STAR:
				key = 512;
				break;
			case Canvas.KEY_NUM0:
				key = 1048576;
				break;
			case Canvas.KEY_NUM1:
				key = 524288;
				break;
			case Canvas.KEY_NUM2:
				key = 262144;
				break;
			case Canvas.KEY_NUM3:
				key = 131072;
				break;
			case Canvas.KEY_NUM4:
				key = 65536;
				break;
			case Canvas.KEY_NUM5:
				key = 32768;
				break;
			case Canvas.KEY_NUM6:
				key = 16384;
				break;
			case Canvas.KEY_NUM7:
				key = 8192;
				break;
			case Canvas.KEY_NUM8:
				key = 4096;
				break;
			case Canvas.KEY_NUM9:
				key = 2048;
				break;

			default:
				int gameAction = 0;

				// If getGameAction fails, gameAction stays 0, which matches no game action and
				// falls to the default flag.
				try
				{
					gameAction = GameMain.canvas.getGameAction(keyCode);
				}
				catch (final Exception ecc)
				{
				}

				switch (gameAction)
				{
					case Canvas.UP:
						key = 256;
						break;

					case Canvas.LEFT:
						key = 64;
						break;

					case Canvas.RIGHT:
						key = 32;
						break;

					case Canvas.DOWN:
						key = 128;
						break;

					case Canvas.FIRE:
						key = 16777232;
						break;

					case Canvas.GAME_A:
						key = 8;
						break;
					case Canvas.GAME_B:
						key = 4;
						break;
					case Canvas.GAME_C:
						key = 2;
						break;
					case Canvas.GAME_D:
						key = 1;
						break;

					default:
						key = 33554432;
						break;
				}
				break;
		}

		return key;
	}

	/**
	 * When input is locked, everything is also cleared, so wasKeyDown and isKeyPending report
	 * nothing.
	 */
	public static void endFrame()
	{
		lastFrameKeys = frameKeys;
		frameKeys = 0;
		if (inputLocked)
		{
			reset();
		}
	}

	public static void updateLabels(final int mask)
	{
		// A left label is chosen only when exactly one bit of 0x35 is set. No bit, or more than
		// one, leaves it blank with slot -1.
		switch (mask & 0x35)
		{
			case 1:
				activeLeftLabel = okLabelChars;
				leftLabelSlot = 0;
				break;
			case 4:
				activeLeftLabel = leftLabelChars;
				leftLabelSlot = 0;
				break;
			case 16:
				activeLeftLabel = centerLabelChars;
				leftLabelSlot = 4;
				break;
			case 32:
				activeLeftLabel = rightLabelChars;
				leftLabelSlot = 5;
				break;
			default:
				KeyInput.activeLeftLabel = KeyInput.blankLabel;
				leftLabelSlot = -1;
				break;
		}

		// The right label is chosen the same way, from the bits of 0x4a.
		switch (mask & 0x4a)
		{
			case 2:
				activeRightLabel = leftAltLabelChars;
				rightLabelSlot = 1;
				break;
			case 8:
				activeRightLabel = rightAltLabelChars;
				rightLabelSlot = 2;
				break;
			case 64:
				activeRightLabel = null;
				rightLabelSlot = 1;
				break;

			default:
				KeyInput.activeRightLabel = KeyInput.blankLabel;
				rightLabelSlot = -1;
				break;
		}

		activeBarHeight = softKeyBar.getHeight();
	}

	public static void handleKey(final int keyCode, final boolean pressed)
	{
		int key = keyCode;

		// In these states and while locked, a key is dropped before remapping, so it sets no
		// flags.
		if (GameController.state == 2 || GameController.state == 5 || GameController.state == 3
			|| GameController.state == 16 || inputLocked)
		{
			return;
		}

		if (keyRemapActive && keyRemapTable != null)
		{
			for (int i = 0; i < keyRemapTable.length; i += 2)
			{
				if (keyRemapTable[i] == key)
				{
					key = keyRemapTable[i + 1];
				}
			}
		}

		// This state update does not consume the key; it still goes on to normal handling below.
		if (softKeyFallback && key == -22)
		{
			GameController.updateState(48);
		}

		final int flag = mapKeyToFlag(key);

		if (pressed)
		{
			int selectSide = 1;
			int side = -1;

			// Unswapped, the left soft key takes side 1 (the left command) and the right soft key
			// keeps -1 (the right command); swapping reverses both.
			if (softKeysSwapped)
			{
				selectSide = -1;
				side = 1;
			}

			int handled;

			// Negated soft-key codes are accepted as well.
			if (key == leftSoftKeyCode || key == -leftSoftKeyCode || key == rightSoftKeyCode || key == -rightSoftKeyCode)
			{
				if (key == leftSoftKeyCode || key == -leftSoftKeyCode)
				{
					side = selectSide;
				}

				// soft keys run the command on their side instead of setting key flags
				{
					Command command = leftCommand;
					char[] label = activeLeftLabel;
					if (side == -1)
					{
						command = rightCommand;
						label = activeRightLabel;
					}
					// A blank side runs nothing, but the key still counts as handled, so no flag
					// is set.
					if (label != blankLabel)
					{
						handleCommand(command);
					}
					handled = 1;
				}
			}
			else if (key == Integer.MIN_VALUE)
			{
				SoundPlayer.adjustVolume(true);
				handled = 1;
			}
			else if (key == Integer.MIN_VALUE)
			{
				SoundPlayer.adjustVolume(false);
				handled = 1;
			}
			else
			{
				handled = 0;
			}

			if (handled == 0)
			{
				if (key == backKeyCode)
				{
					// The back key raises the same flag that the right command raises in
					// handleCommand.
					markPressed(10485760);
				}
				else
				{
					// These two flags count for the frame but are never held in pendingKeys.
					if (flag != 4194304 && flag != 2097152)
					{
						pendingKeys |= flag;
					}
					markPressed(flag);
				}
			}
		}
		else
		{ /* released */
			// Any release clears every held key, not just the released one.
			pendingKeys = 0;

			if (GameMain.releaseAllKeys)
			{
				pendingKeys = 0;
			}
		}
	}

	public static void handleCommand(final Command command)
	{
		if (command != null)
		{
			final int priority = command.getPriority();
			// Commands are matched by priority rather than by identity; the left one acts only
			// while its label is not blank.
			if (priority == leftPriority)
			{
				if (activeLeftLabel != KeyInput.blankLabel)
				{
					KeyInput.markPressed(20971520);
				}
			}
			else if (priority == rightPriority)
			{
				KeyInput.markPressed(10485760);
			}
		}
	}

	public static void paintSoftKeys(final Graphics g)
	{
		if (activeBarHeight > 0)
		{
			ClipStack.resetClip(g);
			// The source x of a tile is slot times slotWidth; for a bar 120 wide, slotWidth is 40,
			// so slot 2 starts at 80.
			final int slotWidth = softKeyBar.getWidth() / 3;

			// Labels are drawn only in controller states below 104.
			if (GameController.state < 104)
			{
				int leftIndex = -1;
				// When swapped, the left screen position shows the right label's slot, and the
				// right position the left one.
				if (softKeysSwapped)
				{
					leftIndex = rightLabelSlot;
				}
				else
				{
					leftIndex = leftLabelSlot;
				}
				if (leftIndex != -1)
				{
					softKeyBar.drawTile(g, slotWidth * leftIndex, slotWidth, activeBarHeight, leftMargin + 0, GameMain.screenHeight - activeBarHeight);
				}

				int rightIndex = -1;
				if (softKeysSwapped)
				{
					rightIndex = leftLabelSlot;
				}
				else
				{
					rightIndex = rightLabelSlot;
				}

				if (rightIndex != -1)
				{
					// The right tile sits against the right edge, inset by rightMargin.
					softKeyBar.drawTile(g, slotWidth * rightIndex, slotWidth, activeBarHeight, GameMain.screenWidth - slotWidth - rightMargin,
						GameMain.screenHeight - activeBarHeight);
				}
			}
		}
	}

	public static void initSoftKeys(final boolean swapped)
	{
		softKeysSwapped = swapped;
		if (swapped)
		{
			leftPriority = 2;
			rightPriority = 1;
		}
		else
		{
			leftPriority = 1;
			rightPriority = 2;
		}

		// getBarHeight, updateLabels and paintSoftKeys all use this sprite, so this call must come
		// before any of them.
		softKeyBar = new Sprite(ResourceLoader.getBytes(33555040));

		okLabelChars = "OK".toCharArray();
		// These priorities are the values that handleCommand compares against.
		leftCommand = new Command("+", Command.SCREEN, leftPriority);
		rightCommand = new Command("-", Command.SCREEN, rightPriority);
	}

	/**
	 * Tests held keys, unlike wasKeyDown, which tests the flags of the previous frame.
	 */
	public static boolean isKeyPending(final int keyFlag)
	{
		return (pendingKeys & keyFlag) != 0;
	}

	public static void reset()
	{
		pendingKeys = 0;
		lastFrameKeys = 0;
		frameKeys = 0;
	}

	private static void markPressed(final int keyFlag)
	{
		frameKeys |= keyFlag;
	}

	public static boolean wasKeyDown(final int keyFlag)
	{
		return (lastFrameKeys & keyFlag) != 0;
	}

	public static void clearPending()
	{
		pendingKeys = 0;
	}
}
