import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single full-screen canvas that draws every game state on a fixed 240x320 layout. paint switches
 * on the static state, then on subState inside each state, so one frame can stack several layers.
 */
public final class GameCanvas extends Canvas
implements Runnable
{

	private int boxWidth = 160;
	private int boxHeight = 128;
	private String[] helpLines = null;
	private String[] aboutLines = null;
	private int scrollOffset = 0;
	private boolean musicOn = false;
	private int optionIndex = 0;
	private int mapId = 0;
	private int menuIndex = 0;
	private int titleScroll;
	private int dropY;
	private int bounceStep;
	/**
	 * state and subState are static, so every instance and every caller shares one screen state.
	 */
	static int state = -1;
	static int subState = -1;
	private int frameCount;
	private static int tick = 0;
	private int itemCount;
	static boolean exitRequested = false;
	static boolean pauseRequested = false;
	static boolean resumeRequested = false;
	static boolean keyLocked = false;
	static boolean screenDirty = false;
	public static Font font;
	private int bgColor;
	private static Image[] frameTiles = null;
	private Image bg;
	private static Image[] titleImages = null;
	private Image leftSoftKey;
	private Image rightSoftKey;
	private Image chapterImage;
	private Image loadStrip;
	private Image loadTitle;
	private Image loadLabel;
	private Image fullScreenImage;
	private static int bannerAlpha = 0;
	private int itemsPerPage;
	private boolean helpMore;
	private boolean aboutMore;
	private int aboutPage;
	private int helpPage;
	private int volume;
	private BattleScene battle;
	private ShopPanel mainMenu;
	public static int enter;
	private EnhanceMenu aboutPanel;
	private EquipmentScreen helpPanel;
	private Image[] boxImages;
	private RewardBox rewardBox;
	private int selectedItem;
	private boolean dialogDone;
	private boolean animRunning;
	private int chapter;
	private boolean battleOver;
	private boolean fadeActive;
	private int fadeTimer2;
	private int[] cutsceneParams;
	private int introCounter;
	private static final String[] bannerTexts;

    protected final void paint(Graphics g)
    {
        g.setFont(font);
        switch(state)
        {
        case 0:
            g.setColor(bgColor);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(bg, 120, 160, 3);
            break;

        case 1:
            String prompt[] = {
                "\u5F00\u542F\u97F3\u4E50\u5417\uFF1F", "\uFF08\u5173\u95ED\u97F3\u4E50\u6E38\u620F\u66F4\u52A0\u6D41\u7545\uFF09"
            };
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString(prompt[0], 120, 149, 17);
            g.drawString(prompt[1], 120, 171, 17);
            g.setColor(0xffffff);
            g.drawString("\u662F", 0, 320, 36);
            g.drawString("\u5426", 240, 320, 40);
            break;

        case 2:
        case 7:
        case 41:
        case 43:
        case 45:
        case 48:
            renderLoading(g);
            break;

        case 8:
            renderScene(g);
            break;

        case 5:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(loadStrip == null)
                loadStrip = ResourceLoader.loadImage("/other/load0.png");
            if(loadTitle == null)
                loadTitle = ResourceLoader.loadImage("/menu/m2.png");
            if(loadLabel == null)
                loadLabel = ResourceLoader.loadImage("/other/load1.png");
            // Two copies of the strip, one shifted left by its own width, tile seamlessly while
            // the offset wraps modulo the width. In this state nothing advances itemCount, so the
            // strip stays still unless itemCount is changed somewhere else.
            g.drawImage(loadStrip, itemCount % loadStrip.getWidth(), 160, 6);
            g.drawImage(loadStrip, -loadStrip.getWidth() + itemCount % loadStrip.getWidth(), 160, 6);
            ResourceLoader.resetClip(g);
            break;

        case 49:
            try
            {
                ResourceLoader.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(chapter != 14)
                {
                    drawMap(g);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(chapterImage, 120, 160, 3);
                }
                g.setClip(0, 0, 240, 320);
                if(subState == 10)
                {
                    g.setClip(0, 0, 240, 320);
                    drawDialog(g, 0, 256);
                }
                if(subState == 17)
                {
                    g.setClip(0, 0, 240, 320);
                    drawOptionBar(g, 0, 256);
                }
                if(subState == 27)
                {
                    ResourceLoader.resetClip(g);
                    drawMessageLines(g, 126, 230, 54);
                }
                if(subState == 29)
                {
                    // Entering the credits clears dialogDone so the black cover below does not
                    // hide them.
                    dialogDone = false;
                    drawCredits(g);
                }
                if(subState == 30)
                    drawChoices(g);
                if(subState == 31)
                    drawMessageBox(g);
                if(animRunning)
                    drawStage(g, cutsceneParams[0]);
                // Once a fade-out has finished, this blanks everything drawn above it.
                // paintFadeEffect still runs afterwards.
                if(dialogDone)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                paintFadeEffect(g);
                if(subState != 29 && battleOver)
                {
                    ResourceLoader.resetClip(g);
                    int ai[] = {
                        5, 0, 0, 240, 320, 0, 3, 10
                    };
                    // WipeEffect.render returns false when the wipe is finished, and that is the
                    // only place battleOver is cleared.
                    if(!WipeEffect.draw(g, true, true, ai[0], ai[1], ai[2], ai[3], ai[4], ai[5], ai[6], ai[7]))
                        battleOver = false;
                }
                if(subState != 29 && fadeActive)
                {
                    ResourceLoader.resetClip(g);
                    fadeTimer2 = 10;
                    int ai1[] = {
                        5, 0, 0, 240, 320, 0, 3, 10
                    };
                    // When the closing wipe finishes, dialogDone is set, so the following frames
                    // stay black.
                    if(!WipeEffect.draw(g, true, false, ai1[0], ai1[1], ai1[2], ai1[3], ai1[4], ai1[5], ai1[6], ai1[7]))
                    {
                        fadeActive = false;
                        dialogDone = true;
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case 42:
            if(fullScreenImage != null)
                g.drawImage(fullScreenImage, 0, 0, 0);
            break;

        case 44:
            drawHelpScreen(g);
            break;

        case 46:
            battle.paint(g);
            if(subState == 31)
                drawMessageBox(g);
            break;

        case 3:
            ResourceLoader.resetClip(g);
            // i is how far the title backdrop is wider than the screen. titleScroll pans from 0 to
            // i and then stops.
            int i = titleImages[0].getWidth() - 240;
            if(subState == 0)
            {
                g.drawImage(titleImages[0], -titleScroll, 0, 20);
                // The foreground layer moves at twice the backdrop's speed and reaches x = 0
                // exactly when titleScroll == i. For example, with i = 60 it starts at -120.
                g.drawImage(titleImages[1], (titleScroll << 1) - (i << 1), 320, 36);
                if(titleScroll < i)
                    titleScroll++;
                if(titleScroll == i)
                    if(dropY < titleImages[2].getHeight() + 10)
                    {
                        dropY += 10;
                        g.drawImage(titleImages[2], 120, dropY, 33);
                    } else
                    if(bounceStep < 5)
                    {
                        // bounceStep runs 0 through 4. Steps 0, 1 and 4 offset the logo downward
                        // and steps 2 and 3 offset it upward, which gives a short wobble.
                        if(bounceStep % 4 < 2)
                            g.drawImage(titleImages[2], 120, 20 + bounceStep, 17);
                        else
                            g.drawImage(titleImages[2], 120, 20 - bounceStep, 17);
                        bounceStep++;
                    } else
                    {
                        g.drawImage(titleImages[2], 120, 15, 17);
                        g.drawImage(titleImages[4], 120, 287, 17);
                    }
            }
            if(subState == 4)
            {
                g.drawImage(titleImages[0], -i, 0, 0);
                g.drawImage(titleImages[1], 0, 320, 36);
                g.drawImage(titleImages[2], 120, 15, 17);
                g.drawImage(titleImages[5], 120, 315, 33);
                // The last menu entry uses image 17 rather than 9 + menuIndex, so images 9 onward
                // must cover every other entry.
                if(menuIndex == MenuText.menuItems.length - 1)
                    g.drawImage(titleImages[17], 120, 305, 33);
                else
                    g.drawImage(titleImages[9 + menuIndex], 120, 305, 33);
                // The side arrows pulse 0, 4 and 8 px inward as tick cycles modulo 3.
                g.drawImage(titleImages[15], 52 + 4 * (tick % 3), 305, 36);
                g.drawImage(titleImages[16], 180 - 4 * (tick % 3), 305, 36);
            }
            if(subState == 1)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                g.drawString("\u5E2E\u52A9", 120, 10, 17);
                if(helpLines != null)
                {
                    // Pages before length / itemsPerPage are drawn full, and the final page shows
                    // the remainder. For example, 23 lines at 10 per page gives pages 0 and 1 full
                    // and page 2 with 3 lines. When the length is an exact multiple, the page at
                    // length / itemsPerPage draws nothing. itemsPerPage must be nonzero here.
                    if(helpPage < helpLines.length / itemsPerPage)
                    {
                        for(int line = helpPage * itemsPerPage; line < helpPage * itemsPerPage + itemsPerPage; line++)
                            g.drawString(helpLines[line], 120, 32 + (line - helpPage * itemsPerPage) * 22, 17);

                    } else
                    {
                        for(int line = helpPage * itemsPerPage; line < helpPage * itemsPerPage + helpLines.length % itemsPerPage; line++)
                            g.drawString(helpLines[line], 120, 32 + (line - helpPage * itemsPerPage) * 22, 17);

                    }
                }
                if(helpMore)
                {
                    g.setColor(0xffffff);
                    g.drawString("\u7FFB\u9875", 0, 298, 0);
                }
            }
            if(subState == 2)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                g.drawString("\u5173\u4E8E", 120, 10, 17);
                if(aboutLines != null)
                {
                    // Same paging rule as the help text, but left-aligned and starting lower on
                    // the screen.
                    if(aboutPage < aboutLines.length / itemsPerPage)
                    {
                        for(int line = aboutPage * itemsPerPage; line < aboutPage * itemsPerPage + itemsPerPage; line++)
                            g.drawString(aboutLines[line], 10, 62 + (line - aboutPage * itemsPerPage) * 22, 0);

                    } else
                    {
                        for(int line = aboutPage * itemsPerPage; line < aboutPage * itemsPerPage + aboutLines.length % itemsPerPage; line++)
                            g.drawString(aboutLines[line], 10, 62 + (line - aboutPage * itemsPerPage) * 22, 0);

                    }
                }
                if(aboutMore)
                {
                    g.setColor(0xffffff);
                    g.drawString("\u7FFB\u9875", 10, 298, 0);
                }
            }
            if(subState == 3)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                if(musicOn)
                    g.drawString(new StringBuffer(String.valueOf(MenuText.settings[0])).append("\u5F00").toString(), 120, 60, 17);
                else
                    g.drawString(new StringBuffer(String.valueOf(MenuText.settings[0])).append("\u5173").toString(), 120, 60, 17);
                g.setColor(0xffffff);
                g.drawString("\u97F3\u91CF", 120, 138, 17);
                g.drawRect(80, 160, 80, 20);
                g.setColor(0xff0000);
                // The clip width scales the red fill to the volume percentage. For example, volume
                // 50 gives 39 of the 78 px. volume is expected to be in 0..100.
                g.setClip(81, 161, (78 * volume) / 100, 18);
                g.fillRect(81, 161, 78, 18);
            }
            break;
        }
        // Soft-key images are drawn after every state, so they always appear on top.
        ResourceLoader.resetClip(g);
        if(leftSoftKey != null)
            g.drawImage(leftSoftKey, 0, 320 - leftSoftKey.getHeight(), 0);
        if(rightSoftKey != null)
            g.drawImage(rightSoftKey, 240 - rightSoftKey.getWidth(), 320 - rightSoftKey.getHeight(), 0);
    }

	private void renderLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (loadStrip == null)
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
		if (loadTitle == null)
			loadTitle = ResourceLoader.loadImage("/menu/m2.png");
		if (loadLabel == null)
			loadLabel = ResourceLoader.loadImage("/other/load1.png");
		graphics.drawImage(loadStrip, itemCount % loadStrip.getWidth(), 283, 36);
		graphics.drawImage(loadStrip, -loadStrip.getWidth() + itemCount % loadStrip.getWidth(),
				283, 36);
		// Moves the loading strip 10 px every frame it is painted. Because the drawing uses
		// itemCount modulo the strip width, growth only matters near int overflow.
		itemCount += 10;
		graphics.drawImage(loadTitle, 120, 20, 17);
		graphics.drawImage(loadLabel, 240, 292, 40);
		ResourceLoader.resetClip(graphics);
	}

	private void renderScene(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			drawMap(graphics);
			graphics.setClip(0, 0, 240, 320);
			if (subState == 10) {
				graphics.setClip(0, 0, 240, 320);
				drawDialog(graphics, 0, 256);
			}
			if (subState == 17) {
				graphics.setClip(0, 0, 240, 320);
				drawOptionBar(graphics, 0, 256);
			}
			if (subState == 27) {
				ResourceLoader.resetClip(graphics);
				drawMessageLines(graphics, 126, 230, 54);
			}
			if (subState == 15) {
				// Centres the box. For the default 160x128 size, left is 40 and top is 96.
				int left = (240 - boxWidth) / 2;
				int top = (320 - boxHeight) / 2;
				// frame size clamped to the screen; the fill keeps the raw size
				int width = boxWidth;
				int height = boxHeight;
				if (boxWidth < 32)
					width = 32;
				else if (boxWidth > 240)
					width = 240;
				// The frame uses the clamped size, at least 32 and at most the screen, but the
				// fill below uses the raw boxWidth and boxHeight. So a box smaller than 32 px gets
				// a frame larger than its fill.
				if (boxHeight <= 32)
					height = 32;
				else if (boxHeight > 320)
					height = 320;
				graphics.setColor(10450988);
				graphics.fillRect(left + 2, top + 2, boxWidth - 4, boxHeight - 4);
				// Edge tiles fill the columns between the two 16-px corners. For example, a width
				// of 160 gives columns 1 through 8.
				for (int col = 1; col < width / 16 - 1; col++) {
					graphics.drawImage(frameTiles[1], left + col * 16, top, 0);
					// A height of exactly 16 is handled by placing the bottom edge 8 px down,
					// overlapping the top. The clamping above never produces 16, though.
					if (height == 16)
						ResourceLoader.drawTransformedImage(graphics, frameTiles[1], (byte) 1, left + col * 16, top + 8);
					else
						ResourceLoader.drawTransformedImage(graphics, frameTiles[1], (byte) 1, left + col * 16, (top
								+ height - 16));
				}

				for (int row = 1; row < height / 16 - 1; row++) {
					graphics.drawImage(frameTiles[2], left, top + (row << 4), 20);
					ResourceLoader.drawTransformedImage(graphics, frameTiles[2], (byte) 2, left + width - 16, top
							+ (row << 4));
				}

				// Corners are drawn after the edges so they sit on top. The transform argument
				// mirrors the same corner tile for each side.
				graphics.drawImage(frameTiles[0], left, top, 20);
				ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 2, left + width - 16, top);
				if (height == 16) {
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 1, left, top + 8);
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 3, left + width - 16, top + 8);
				} else {
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 1, left, (top + height - 16));
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 3, left + width - 16, (top + height - 16));
				}
				// The text clip is inset 10 px at the top and bottom so scrolled lines do not
				// overdraw the frame.
				graphics.setClip((240 - boxWidth) / 2, (320 - boxHeight) / 2 + 10, boxWidth, boxHeight - 20);
				for (int line = 0; line < ((Object[]) null).length; line++) {
					// A black copy offset by 1 px sits under the yellow text as a shadow.
					graphics.setColor(0);
					graphics.drawString(null, 121, (320 - boxHeight) / 2 + 10
							+ line * 22 + scrollOffset + 1, 17);
					graphics.setColor(0xffe400);
					graphics.drawString(null, 120, (320 - boxHeight) / 2 + 10 + line
							* 22 + scrollOffset, 17);
				}

				ResourceLoader.resetClip(graphics);
				// A negative scrollOffset means the text has been scrolled, so an indicator is
				// drawn near the bottom of the box. The second indicator is shown while more lines
				// remain beyond the box height.
				if (scrollOffset < 0)
					graphics.drawImage(null, 120, 320 - (320 - boxHeight) / 2 - 8, 17);
				if ((((Object[]) null).length - 1) * 22 > boxHeight - 20
						&& scrollOffset > -((((Object[]) null).length - 2) * 22))
					graphics.drawImage(null, 120, (320 - boxHeight) / 2 + 5, 17);
			}
			if (subState == 13) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 22, 240, 276);
				for (int line = 0; line < ((Object[]) null).length; line++) {
					graphics.setColor(0xffffff);
					graphics.drawString(null, 0, (320 - boxHeight) / 2 + 10 + line * 22 + scrollOffset, 0);
				}

				ResourceLoader.resetClip(graphics);
			}
			if (subState == 12)
				helpPanel.render(graphics);
			if (subState == 40)
				if (enter == 0)
					mainMenu.paint(graphics);
			if (subState == 42)
				if (enter == 0)
					aboutPanel.render(graphics);
			if (subState == 28) {
				String s = rewardBox.descriptions[selectedItem];
				ResourceLoader.resetClip(graphics);
				ResourceLoader.drawFrame(graphics, boxImages, 0x30768a, 5, 145, 230, 35);
				graphics.setColor(0xffffff);
				graphics.drawString(s, 120, 150, 17);
			}
			if (subState == 14) {
				int count = MenuText.options.length;
				// The options box grows by 30 px per entry and is centred vertically. For example,
				// 4 options give a height of 140 and a top of 90.
				int height = 20 + count * 30;
				ResourceLoader.drawFrame(graphics, boxImages, 0xeee3b0, 20, ((320 - height) >> 1), 200, height);
				for (int option = 0; option < count; option++)
					ResourceLoader.drawOutlinedString(graphics, MenuText.options[option], 120, ((320 - height) >> 1)
							+ 10 + option * 30, 0xff6600, 0x592211, 17);

				// The selected entry is redrawn over the normal list in highlight colours.
				ResourceLoader.drawOutlinedString(graphics, MenuText.options[optionIndex],
						120,
						((320 - height) >> 1) + 10 + 30 * optionIndex, 0xff0000, 0xffff00,
						17);
				ResourceLoader.resetClip(graphics);
				// frameCount chooses which confirmation popup covers the options menu: 1 for
				// music, 2 for the archive prompt, 3 for the load question.
				if (frameCount == 1) {
					ResourceLoader.drawFrame(graphics, boxImages, 0x8ca1b4, 20, 133, 200, 54);
					graphics.setColor(0);
					if (musicOn)
						graphics.drawString("\u97F3\u4E50\u5F00\u542F", 120,
								144, 17);
					else
						graphics.drawString("\u97F3\u4E50\u5173\u95ED", 120,
								144, 17);
				} else if (frameCount == 2)
					drawArchivePrompt(graphics);
				else if (frameCount == 3) {
					ResourceLoader.drawFrame(graphics, boxImages, 0x8ca1b4, 20, 133, 200, 54);
					graphics.setColor(0);
					graphics.drawString("\u662F\u5426\u8BFB\u6863\uff1F", 120,
							144, 17);
					graphics.drawString("\u662F", 25, 182, 36);
					graphics.drawString("\u5426", 215,
							182, 40);
				}
			}
			if (subState == 32)
				drawArchivePrompt(graphics);
			if (subState == 29)
				drawCredits(graphics);
			if (subState == 30)
				drawChoices(graphics);
			if (subState == 31)
				drawMessageBox(graphics);
			if (mapId != 50) {
				// The name banner shows only for the first 50 frames after introCounter is reset.
				// mapId 50 never gets a banner, and any other mapId must be a valid index into
				// bannerTexts.
				if (introCounter < 50) {
					// translucent strip behind the area name
					bannerAlpha = 92;
					int row[] = new int[240 << 2];
					for (int k = 0; k < 240; k++)
						row[k] = 10450988 | 128 - (-127 + bannerAlpha) << 24;

					// Paints the same 240-pixel row once per line for the top 40 lines. rest is at
					// least 1 while k < 40, so each call draws exactly one row.
					for (int k = 0; k < 40; k++) {
						int rest = 40 - k;
						graphics.drawRGB(row, 0, 240, 0, k, 240, rest > 1 ? 1 : rest, true);
					}

					ResourceLoader.resetClip(graphics);
					graphics.setColor(0);
					graphics.drawString(bannerTexts[mapId], 120, 10, 17);
				}
				if (introCounter < 50)
					introCounter++;
			}
			if (battleOver) {
				ResourceLoader.resetClip(graphics);
				int ai[] = {
						5, 0, 0, 240, 320, 0, 3, 10
				};
				if (!WipeEffect.draw(graphics, true, true, ai[0], ai[1], ai[2], ai[3], ai[4], ai[5], ai[6], ai[7]))
					battleOver = false;
			}
			if (fadeActive) {
				ResourceLoader.resetClip(graphics);
				fadeTimer2 = 10;
				int ai1[] = {
						5, 0, 0, 240, 320, 0, 3, 10
				};
				if (!WipeEffect.draw(graphics, true, false, ai1[0], ai1[1], ai1[2], ai1[3], ai1[4], ai1[5], ai1[6], ai1[7])) {
					dialogDone = true;
					fadeActive = false;
				}
			}
			if (dialogDone) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			paintFadeEffect(graphics);
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
	}
}
