import javax.microedition.lcdui.Graphics;

public final class TextViewer {

	public static GameFont textFont;
	public static GameFont listFont;
	public static GameFont selectedFont;

	private static int 	delay;
	private static int 	tickCounter;
	private static int 	areaX, areaY;
	private static int	areaWidth, areaHeight;

	private static int 	layoutFlags;
	private static int 	visibleLines;
	private static int 	totalHeight, scrollOffset, repeatCounter;
	private static Sprite 		pageContent;
	private static char[][] 	lineData;
	private static Object[] 	items;
	public static int[] 		itemIndices;
	public static int 			mode;
	private static char[] 		primaryText;
	public static boolean 		ready;
	private static Sprite 		overlay;
	private static int[] 		values;
	public static int 			progress;
	private static char[] 		secondaryText;
	public static int 			selectedLine;
	public static GameFont titleFont;

	// Result of the last alignment: position and size
	private static int[] 	alignResult = new int[2];
	public static boolean 	skipGroupRows = false;
	public static boolean 	paintEnabled = true;
	private static boolean 	useScreenBounds = true;
	private static int 			lastUnlockedLine = 0;
	private static int 			pointerLine = -1;
	private static int 		pageCount = 0;

	public static int getSelectedLine() { return selectedLine; }
	
	private static String buildNumberedText() {
		int spaceWidth = textFont.getCharWidth(' ');
		StringBuffer buffer = new StringBuffer(200);
		String[] numbers = new String[values.length];
		int numberWidth = 0;
		for (int index = 0; index < values.length; ++index) {
			numbers[index] = String.valueOf(index + 1);
			numberWidth = Math.max(numberWidth, textFont.getStringWidth(numbers[index]));
		}
		int prefixWidth = numberWidth + textFont.getStringWidth(". ");
		for (int index = 0; index < values.length; ++index) {
			String valueText = String.valueOf(values[index]);
			int gap = areaWidth - 4 - 4 - 1 - prefixWidth - textFont.getStringWidth((String) items[index]) - textFont
				.getStringWidth(valueText);
			for (int pad = numberWidth - textFont.getStringWidth(numbers[index]); --pad >= 0;) {
				buffer.append('\u0002');
			}
			buffer.append(numbers[index]).append(". ").append(items[index]);
			int spaces = gap / spaceWidth;
			int remainder = gap - spaces * spaceWidth;
			for (; --spaces >= 0;) {
				buffer.append(' ');
			}
			for (; --remainder >= 0;) {
				buffer.append('\u0002');
			}
			buffer.append(valueText).append('\n');
		}
		return buffer.toString();
	}

	public static void resetPointer() {
		pointerLine = 0;
	}

	public static void startMode(int newMode) {
		TextViewer.ready = false;
		TextViewer.mode = newMode;
		if (useScreenBounds) {
			TextViewer.areaX = 0;
			TextViewer.areaY = 0;
			TextViewer.areaWidth = GameMain.screenWidth;
			TextViewer.areaHeight = GameMain.screenHeight;
			TextViewer.layoutFlags = 0;
		} else {
			useScreenBounds = true;
		}
		TextViewer.pageContent = null;
		TextViewer.items = null;
		TextViewer.lineData = null;
		TextViewer.progress = 0;
		setTexts(null, null);
		TextViewer.pointerLine = -1;
	}

	private static void layoutAreas(int pageWidth, int pageHeight) {
		alignAxis(TextViewer.areaX, TextViewer.areaWidth, pageWidth, ((TextViewer.layoutFlags & 16) != 0), ((TextViewer.layoutFlags & 2) != 0), ((TextViewer.layoutFlags & 64) != 0));
		TextViewer.areaX = alignResult[0];
		TextViewer.areaWidth = alignResult[1];
		alignAxis(TextViewer.areaY, TextViewer.areaHeight, pageHeight, ((TextViewer.layoutFlags & 32) != 0), ((TextViewer.layoutFlags & 8) != 0), ((TextViewer.layoutFlags & 128) != 0));
		TextViewer.areaY = alignResult[0];
		TextViewer.areaHeight = alignResult[1];
		TextViewer.layoutFlags = 0;
	}

	public static void setBounds(int x, int y, int width, int height, int flags) {
		TextViewer.ready = false;
		TextViewer.areaX = x;
		TextViewer.areaY = y;
		TextViewer.areaWidth = width;
		TextViewer.areaHeight = height;
		TextViewer.layoutFlags = flags;
		alignBlock(TextViewer.areaX, TextViewer.areaWidth, GameMain.screenWidth, ((TextViewer.layoutFlags & 16) != 0), ((TextViewer.layoutFlags & 2) != 0), ((TextViewer.layoutFlags & 256) != 0), ((TextViewer.layoutFlags & 64) != 0));
		TextViewer.areaX = alignResult[0];
		TextViewer.areaWidth = alignResult[1];
		alignBlock(TextViewer.areaY, TextViewer.areaHeight, GameMain.screenHeight, ((TextViewer.layoutFlags & 32) != 0), ((TextViewer.layoutFlags & 8) != 0), ((TextViewer.layoutFlags & 512) != 0), ((TextViewer.layoutFlags & 128) != 0));
		TextViewer.areaY = alignResult[0];
		TextViewer.areaHeight = alignResult[1];
		useScreenBounds = false;
	}

	private static void alignAxis(int position, int expected, int actual, boolean centered, boolean fromEnd, boolean shouldAlign) {
		if (shouldAlign) {
			position = centered ? ((expected - actual >> 1) + position) : fromEnd ? expected - actual : position;
		} else {
			actual = expected;
		}
		alignResult[0] = position;
		alignResult[1] = actual;
	}

	private static void alignBlock(int position, int expected, int actual, boolean centered, boolean fromEnd, boolean allowOverflow, boolean shouldAlign) {
		if (allowOverflow || shouldAlign) {
			if (!centered) {
				if (fromEnd) {
					actual = position;
				} else {
					actual -= position;
				}
			}
		} else {
			actual = expected;
		}
		position = centered ? (position - (actual >> 1)) : fromEnd ? (position - actual) : position;
		alignResult[0] = position;
		alignResult[1] = actual;
	}

	public static void showPage(Sprite page) {
		startMode(4);
		pageContent = page;
		pageCount++;
		delay = 3000;
		rebuildContent();
	}

	public static void showMessage(String message) {
		startMode(3);
		delay = 0;
		setTexts(message, null);
		rebuildContent();
	}

	public static void showNotice(String text, String title) {
		startMode(2);
		items = new String[] { text };
		setTexts(title, null);
		rebuildContent();
	}

	public static void paint(Graphics g) {
		if (TextViewer.ready) {
			if (!TextViewer.paintEnabled) {
				Utils.sleep(85L);
			} else {
				int startX = TextViewer.areaX;
				int startY = TextViewer.areaY;
				int width = TextViewer.areaWidth;
				int height = TextViewer.areaHeight;
				if (TextViewer.mode != 3) {
					ClipStack.fillBackground(g, 0x000000);
				}
				if (GameController.soundPromptShown) {
					ClipStack.fillBackground(g, 0x2B8CE4);
				}
				if (TextViewer.overlay != null) {
					ClipStack.fillBackground(g, 0x2B8CE4);
					if (TextViewer.mode == 1 || TextViewer.mode == 5 || TextViewer.mode == 7 && GameController.state == 20) {
						TextViewer.overlay.drawAt(g, GameMain.halfWidth, 0, 17);
						if (GameController.notice != null) {
							GameController.notice.drawAt(g, GameMain.halfWidth, 0, 17);
						}
					}
				}
				if ((TextViewer.mode != 3 || GameScreen.hasSound) && (TextViewer.primaryText != null || TextViewer.secondaryText != null)) {
					int yOffset = TextViewer.listFont.getHeight() + 2;
					int centerX = (width >> 1) + startX;
					int drawY = startY;
					if (TextViewer.secondaryText != null) {
						drawY = startY - yOffset;
						TextViewer.titleFont.drawChars(g, TextViewer.secondaryText, centerX, drawY);
					}
					if (TextViewer.primaryText != null) {
						TextViewer.titleFont.drawChars(g, TextViewer.primaryText, centerX, drawY - yOffset);
					}
				}
				if (TextViewer.mode != 4 && TextViewer.mode != 3) {
					g.setColor(0xF2B700);
					g.setColor(0xFFFFFF);
					startY += 2;
					height -= 4;
					startX += 2;
					width -= 4;
				}
				switch (TextViewer.mode) {
					case 7:
					case 1: {
						g.setColor(0xF2B700);
						if (GameController.titleImage.getWidth() < GameMain.screenWidth / 2) {
							GameController.titleImage.drawFrame(g, GameMain.screenWidth / 2, selectedLine * TextViewer.listFont.getHeight() + startY - TextViewer.scrollOffset + TextViewer.listFont.getHeight() - 5, 10, 0);
							GameController.titleImage.drawFrame(g, GameMain.screenWidth / 2, selectedLine * TextViewer.listFont.getHeight() + startY - TextViewer.scrollOffset + TextViewer.listFont.getHeight() - 5, 6, 2);
						} else {
							g.setClip(0, 0, GameMain.screenWidth / 2, GameMain.screenHeight);
							g.clipRect(0, startY - 5, GameMain.screenWidth / 2, height + 15);
							GameController.titleImage.drawFrame(g, 2, selectedLine * TextViewer.listFont.getHeight() + startY - TextViewer.scrollOffset + TextViewer.listFont.getHeight() - 5, 6, 0);
							g.setClip(GameMain.screenWidth / 2, 0, GameMain.screenWidth / 2, GameMain.screenHeight);
							g.clipRect(GameMain.screenWidth / 2, startY - 5, GameMain.screenWidth / 2, height + 15);
							GameController.titleImage.drawFrame(g, GameMain.screenWidth - 2, selectedLine * TextViewer.listFont.getHeight() + startY - TextViewer.scrollOffset + TextViewer.listFont.getHeight() - 5, 10, 2);

							g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
						}
					}
					// the list modes also draw their text below
					case 5:
					case 2: {
						g.setClip(startX, startY, width, height);
						if (TextViewer.lineData != null) {
							if (TextViewer.totalHeight > height) {
								int thumb = ((height << 10) / TextViewer.totalHeight * height >> 10);
								thumb = Math.max(10, thumb);
								g.fillRect(startX + width - 4 + 1, startY + ((TextViewer.scrollOffset << 10) / (TextViewer.totalHeight - height) * (height - thumb) >> 10), 3, thumb);
							} else {
								startX += 2;
							}
							int rowHeight = TextViewer.listFont.getHeight();
							int yShift = TextViewer.scrollOffset % rowHeight;
							int rowY = startY - yShift;
							int lineIndex = TextViewer.scrollOffset / rowHeight;
							int endIndex = TextViewer.visibleLines + lineIndex;
							if (yShift > 0) {
								++endIndex;
							}
							if (TextViewer.lineData[1].length > TextViewer.visibleLines && (rowHeight - yShift) % rowHeight < height % rowHeight) {
								++endIndex;
							}
							while (lineIndex < endIndex) {
								boolean draw = true;
								char[] charArray = TextViewer.lineData[0];
								char[] lineStarts = TextViewer.lineData[1];
								char[] lineLengths = TextViewer.lineData[2];
								int segIndex = 0;
								int anchor = 20;
								int drawX = startX;
								// leading control characters set alignment and blinking
								while (true) {
									boolean stop = false;
									switch (charArray[lineStarts[lineIndex] + segIndex]) {
										case 0x0c: {
											drawX += areaWidth - 4 - 4;
											anchor = 24;
											break;
										}
										case 0x0b: {
											drawX = (width >> 1) + startX - ((width % 2) << 1);
											anchor = 17;
											break;
										}
										case 0x03: {
											draw = (TextViewer.tickCounter % 500) < 250;
											break;
										}
										default: {
											stop = true;
										}
									}
									if (stop) {
										break;
									} else {
										++segIndex;
									}
								}
								if (draw) {
									if (GameController.state == 18
								|| GameController.state == 19
								|| GameController.state == 23
								|| GameController.state == 33
								|| GameController.state == 34
								|| GameController.state == 39
								|| GameController.state == 40
								|| GameController.state == 30
								|| GameController.state == 7
								|| GameController.state == 8
								|| GameController.state == 4
								|| GameController.state == 5
								|| GameController.state == 20
								|| GameController.state == 24) {
										int inset = 0;
										if (GameController.state == 4 || GameController.state == 5) {
											inset = 15;
										}
										if (lineIndex == TextViewer.selectedLine) {
											TextViewer.selectedFont.drawCharsClipped(g, charArray, lineStarts[lineIndex] + segIndex, lineLengths[lineIndex] - segIndex, drawX, rowY, startX - inset, startY, width + (inset << 1), height, anchor);
										} else {
											TextViewer.listFont.drawCharsClipped(g, charArray, lineStarts[lineIndex] + segIndex, lineLengths[lineIndex] - segIndex, drawX, rowY, startX - inset, startY, width + (inset << 1), height, anchor);
										}
										if (GameMain.featureFlags[2] && GameController.state == 19 && lineIndex > pointerLine) {
											TextViewer.textFont.drawString(g, "~", startX, rowY);
										}
									} else {
										TextViewer.textFont.drawCharsClipped(g, charArray, lineStarts[lineIndex] + segIndex, lineLengths[lineIndex] - segIndex, drawX, rowY, startX, startY, width, height + 3, anchor);
									}
									if (TextViewer.mode == 7) {
										if (lineIndex > TextViewer.lastUnlockedLine) {
											if (!GameScreen.cheatsEnabled || !GameController.demoStarted || GameScreen.difficulty != 0) {
												TextViewer.textFont.drawString(g, "~", startX, rowY);
											}
										} else if (GameController.state == 24 && lineIndex > 0 && (lineIndex == 1 || lineIndex % 6 != 0)) {
											if (GameScreen.levelCleared[lineIndex - lineIndex / 6 - 1]) {
												TextViewer.textFont.drawString(g, "*", startX, rowY);
											}
										}
									}
								}
								++lineIndex;
								rowY += rowHeight;
							}
						}
					} break;
					case 3: {
						g.setClip(startX, startY, width, height);
						g.setColor(0);
						g.fillRect(startX, startY, width - 1, height - 1);
						g.setColor(0xF2B700);
						g.drawRect(startX, startY, width - 1, height - 1);
						g.fillRect(startX + 2, startY + 2, (width - 4) * TextViewer.progress / 100, height - 4);
						TextViewer.paintEnabled = true;
					} break;
					case 4: {
						g.setClip(startX, startY, width, height);
						if (TextViewer.pageCount == 1) {
							ClipStack.fillBackground(g, 0);
						} else {
							ClipStack.fillBackground(g, 0x2B8CE4);
						}
						TextViewer.pageContent.drawAt(g, startX + width / 2, startY + height / 2, 3);
					} break;
				}
			}
		}
	}

	public static void showOptions(String[] names, int flags, String header, String note) {
		startMode(1);
		Object[] buffer = MaskFilter.splitByMask(names, flags);
		items = (Object[]) buffer[0];
		TextViewer.itemIndices = (int[]) buffer[1];
		selectedLine = 0;
		setTexts(header, note);
		rebuildContent();
	}

	public static void showListAt(String[] entries, int flags, String header, int startLine) {
		startMode(7);
		Object[] buffer = MaskFilter.splitByMask(entries, flags);
		items = entries;
		TextViewer.itemIndices = (int[]) buffer[1];
		setTexts(header, null);
		TextViewer.lastUnlockedLine = startLine;
		rebuildContent();
		TextViewer.totalHeight = entries.length * TextViewer.listFont.getHeight();
		selectedLine = TextViewer.lastUnlockedLine;
		selectLine(selectedLine);
	}

	public static void showNumbered(String[] labels, int[] values, String header) {
		startMode(5);
		TextViewer.items = labels;
		TextViewer.values = values;
		setTexts(header, null);
		rebuildContent();
	}

	private static void rebuildContent() {
		String buffer = null;
		switch (TextViewer.mode) {
			case 7:
			case 1: {
				StringBuffer parts = new StringBuffer(200);
				for (int index = 0; index < items.length; ++index) {
					parts.append('\u000b').append(items[index]).append('\n');
				}
				buffer = parts.toString();
			} break;
			case 2: {
				buffer = (String) items[0];
			} break;
			case 5: {
				buffer = buildNumberedText();
			} break;
			case 3: {
				layoutAreas(TextViewer.areaWidth, TextViewer.areaHeight);
			} break;
			case 4: {
				layoutAreas(TextViewer.pageContent.getWidth(), TextViewer.pageContent.getHeight());
			} break;
		}
		if (buffer != null) {
			wrapText(buffer);
		}
		TextViewer.ready = true;
	}

	public static void selectLine(int index) {
		GameFont font = TextViewer.listFont;
		if (TextViewer.mode == 7) {
			font = TextViewer.listFont;
		}
		if (TextViewer.mode == 1 || TextViewer.mode == 7) {
			selectedLine = (TextViewer.items.length + index) % TextViewer.items.length;
			if (totalHeight > areaHeight - 4) {
				int rowHeight = font.getHeight();
				int yShift = scrollOffset % rowHeight;
				int firstVisible = scrollOffset / rowHeight + (yShift > 0 ? 1 : 0);
				int lastVisible = visibleLines - (((rowHeight - yShift) % rowHeight > (areaHeight - 4) % rowHeight) ? 2 : 1) + firstVisible;
				if (selectedLine < firstVisible) {
					scrollOffset = (selectedLine * rowHeight);
				} else if (selectedLine > lastVisible) {
					scrollOffset = (((selectedLine + 1) * rowHeight) - (areaHeight - 4));
				}
			}
		}
	}

	public static void setOverlay(Sprite newOverlay) {
		TextViewer.overlay = newOverlay;
	}

	private static void wrapText(String text) {
		if (text != null) {
			TextViewer.lineData = TextViewer.textFont.wrapText(text, TextViewer.areaWidth - 4 - 4);
			int count = TextViewer.lineData[1].length;
			TextViewer.visibleLines = Math.min(count, (TextViewer.areaHeight - 4) / TextViewer.listFont.getHeight());
			TextViewer.totalHeight = (count * TextViewer.listFont.getHeight());
			scrollOffset = 0;
			int contentWidth;
			if ((TextViewer.layoutFlags & 64) != 0) {
				contentWidth = 0;
				for (int index = 0; index < TextViewer.lineData[3].length; ++index) {
					contentWidth = Math.max(TextViewer.lineData[3][index], contentWidth);
				}
			} else {
				contentWidth = TextViewer.areaWidth;
			}
			int contentHeight = TextViewer.visibleLines * TextViewer.listFont.getHeight();
			contentWidth += 4;
			layoutAreas(contentWidth + 4, contentHeight + 4);
		}
	}

	private static void setTexts(String titleText, String secondaryTitle) {
		primaryText = null;
		secondaryText = null;
		if (titleText != null) {
			primaryText = titleText.toCharArray();
		}
		if (secondaryTitle != null) {
			TextViewer.secondaryText = secondaryTitle.toCharArray();
		}
	}

	public static void update(int delta) {
		if (TextViewer.ready) {
			TextViewer.tickCounter += delta;
			boolean upPressed = KeyInput.wasKeyDown(262400);
			boolean downPressed = KeyInput.wasKeyDown(4224);
			boolean skipPressed = KeyInput.wasKeyDown(16809984);
			boolean upHeld = KeyInput.isKeyPending(262400);
			boolean downHeld = KeyInput.isKeyPending(4224);
			if (GameController.state == 36 && GameScreen.cheatsEnabled && KeyInput.isKeyPending(512)) {
				TextViewer.showNotice(ResourceLoader.getString(570360387) + "$Name: DOGDASH_20090712-2331_J $\n\n", null);
			}
			// key repeat while up or down is held
			if (upHeld || downHeld) {
				if (upPressed || downPressed) {
					TextViewer.repeatCounter = 500;
				} else {
					TextViewer.repeatCounter -= delta;
					if (TextViewer.repeatCounter <= 0) {
						if (upHeld) {
							upPressed = true;
						} else if (downHeld) {
							downPressed = true;
						}
						TextViewer.repeatCounter = 150;
					}
				}
			}
			int viewHeight = TextViewer.areaHeight;
			switch (TextViewer.mode) {
				case 7:
				case 1: {
					if (upPressed) {
						TextViewer.selectLine(TextViewer.selectedLine - 1);
						if (TextViewer.mode == 7 && TextViewer.skipGroupRows && TextViewer.selectedLine % 6 == 0) {
							TextViewer.selectLine(TextViewer.selectedLine - 1);
						}
					} else if (downPressed) {
						TextViewer.selectLine(TextViewer.selectedLine + 1);
						if (TextViewer.mode == 7 && TextViewer.skipGroupRows && TextViewer.selectedLine % 6 == 0) {
							TextViewer.selectLine(TextViewer.selectedLine + 1);
						}
					}
				} break;
				case 5:
				case 2: {
					if (TextViewer.totalHeight > viewHeight) {
						int step = TextViewer.listFont.getHeight();
						if (upPressed) {
							TextViewer.scrollOffset = Math.max(0, TextViewer.scrollOffset - step);
						} else if (downPressed) {
							TextViewer.scrollOffset = Math.min(TextViewer.totalHeight - (TextViewer.areaHeight - 4), TextViewer.scrollOffset + step);
						}
					}
				} break;
				case 4: {
					if (!CooldownTimers.isFirstActive()) {
						CooldownTimers.start(0, delay);
					} else if (CooldownTimers.tick(0, delta) || skipPressed) {
						TextViewer.mode = 6;
					}
				}
			}
		}
	}
}
