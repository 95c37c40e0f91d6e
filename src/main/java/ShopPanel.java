/*
 * Runs a shop screen as a small state machine held in `state`: 0 is the entry menu, 1 the
 * scrolling goods list, 2 the quantity dialog, 3 that dialog with a purchase result popup, and 4 a
 * full picture view of one good. update reads the key flags on GameCanvas and moves between
 * states, and paint draws whatever the current state needs. paint also advances the description
 * scroll and popup animations, so their speed follows the paint rate. The goods come from a
 * SkillTable built in the constructor, and its merchantKind picks the items or equipments array. A
 * purchase reads and changes the gold and inventory of the canvas's roleManager, and leaving the
 * shop sets GameCanvas.panelClosed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
	/**
	 * Row of the highlight within the visible page, 0 to 3; cursor + scrollOffset is the index
	 * into the items or equipments array.
	 */
	private int	    cursor;
	/**
	 * Index of the first entry shown on the page; it only grows when the cursor is already on the
	 * last visible row.
	 */
	private int	    scrollOffset;
	/**
	 * Amount chosen in the dialog, kept between 1 and 99 minus the count already owned.
	 */
	private int	    quantity;
	// frame counter for the description scroll, also the width of the purchase result popup
	private int	    tickCounter;
	/**
	 * Vertical pixel offset of the description text; it counts down from 0 and the next line takes
	 * over once it passes -20.
	 */
	private int	    descScrollY;
	/**
	 * Selected entry of menuItems in state 0.
	 */
	private int	    menuIndex;
	/**
	 * Description of the current entry, wrapped at width 100; it is rebuilt each time the cursor
	 * or page moves.
	 */
	private String[]	descLines;
	/**
	 * The panel is 160 by 152 pixels, centred on a 240 by 320 screen.
	 */
	private int	    panelWidth = 160, panelHeight = 152;
	/**
	 * Subtraction binds tighter than the shift, so this is (240 - 160) >> 1 = 40, and y below is
	 * (320 - 152) >> 1 = 84.
	 */
	private int	    x = 240 - panelWidth >> 1;
	private int	    y = 320 - panelHeight >> 1;
	/**
	 * Set in the constructor to x + 10 and y + 20, that is 50 and 104, the top left of the first
	 * list row.
	 */
	private int	    listX, listY;
	private int	    rowHeight = 24;
	/**
	 * Top of the two-line description strip under the list, y + 128 = 212.
	 */
	private int	    descY;
	/**
	 * descLine is the wrapped line at the top of the strip; selectedRow is the row drawRowItem
	 * highlights, kept equal to cursor.
	 */
	private int	    descLine , selectedRow;
	private static final String[]	menuItems = {
											"购买商品", "退出商店"
	};
	private Image[]	sysImages = null;
	private Image	shopIcon	= null;
	private Image goodsImage    = null;
	private SkillTable shopData = null;
	private GameCanvas	mainCanvas	= null;
	/**
	 * 0 menu, 1 list, 2 quantity dialog, 3 dialog with result popup, 4 picture view.
	 */
	private int	    state;
	/**
	 * 0 means the last purchase went through and 1 means gold was short; it picks the popup text
	 * and the exit path from state 3.
	 */
	private int purchaseResult;

	/**
	 * Builds the goods table and wraps the description of entry 0, so the array the merchant kind
	 * picks needs at least one entry.
	 */
	ShopPanel(GameCanvas canvas, Image[] hudImages, Image iconImage, int mapId, int merchantKind)
	{
		cursor = scrollOffset = selectedRow = 0;
		quantity = 1;
		tickCounter = 0;
		menuIndex = 0;
		descLines = null;
		x = 240 - panelWidth >> 1;
		y = 320 - panelHeight >> 1;
		listX = x + 10;
		listY = y + 20;
		rowHeight = 24;
		descY = y + 128;
		state = purchaseResult = 0;
		mainCanvas = canvas;
		sysImages = hudImages;
		shopIcon = iconImage;
		// The merchant kind of the table decides whether the list shows items (kind 0) or
		// equipments (any other kind). Every branch below switches on it the same way.
		shopData = new SkillTable(mapId, merchantKind);
		if (shopData.merchantKind == 0)
		{
			descLines = ResourceLoader.wrapText(shopData.items[0].effectText, 100);
		} else
		{
			descLines = ResourceLoader.wrapText(shopData.equipments[0].description, 100);
		}
		// Resets the description scroll so the first line starts at rest.
		descLine = 0;
		descScrollY = 0;
		tickCounter = 0;
		selectedRow = 0;
	}

	public final void paint(Graphics g)
	{
		// State 0 draws only the small menu and returns before the shop panel. With two menu rows,
		// maxHeight is 25 * 4 + 15 = 115, the frame starts at y 160 - 57 = 103, and the text
		// starts at 113.
		if (state == 0)
		{
			String[] labels = menuItems;
			int selected = menuIndex;
			int rowCount = menuItems.length;
			int maxHeight = 25 * (rowCount + 2) + 15;
			int startY = 160 - maxHeight / 2 + 10;
			ResourceLoader.drawFrame(g, sysImages, 0xecece1, 45, 160 - maxHeight / 2, 150, maxHeight);
			g.setColor(0);
			g.drawString("欢迎光临", 120, startY, 17);
			g.drawLine(55, startY + 27, 185, startY + 27);
			// The selected row gets a filled box and outlined text; the loop below draws only the
			// other rows in plain black.
			ResourceLoader.drawBox(g, 70, startY + 30 + selected * 25, 100, 25, 0x395162, 0x395162, 0xaeb79d, 0x395162);
			ResourceLoader.drawOutlinedString(g, labels[selected], 120, startY + 30 + selected * 25 + 5, 0x732712, 0xffffff, 17);
			for (int row = 0; row < rowCount; row++)
			{
				if (selected != row)
				{
					g.setColor(0);
					g.drawString(labels[row], 120, startY + 30 + row * 25 + 5, 17);
				}
			}

			return;
		}
		// States 1 to 4 all draw the framed shop panel first, with the title bar 25 pixels above
		// the list box.
		ResourceLoader.drawFrame(g, sysImages, 0x8d8689, x - 10, y - 35, panelWidth + 20, panelHeight + 60);
		int barX = x, barY = y - 25, barWidth = panelWidth;
		ResourceLoader.resetClip(g);
		// The bar is tiled with sysImages[4]. Integer division drops any part tile, and
		// sysImages[3] and its transformed copy cap the two ends.
		for (int tileCount = barWidth / sysImages[4].getWidth(), j = 0; j < tileCount; j++)
		{
			g.drawImage(sysImages[4], barX + sysImages[4].getWidth() * j, barY, 0);
		}
		g.drawImage(sysImages[3], barX, barY, 0);
		ResourceLoader.drawTransformedImage(g, sysImages[3], (byte) 2, barX + barWidth - sysImages[3].getWidth(), barY);
		ResourceLoader.resetClip(g);
		ResourceLoader.drawOutlinedString(g, "商店", 120, y - 25 + 2, 0x732712, 0xffffff, 17);
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so these images and the gold figure
		// sit on the bottom edge of the frame.
		g.drawImage(sysImages[6], x - 10 + 5, y - 35 + panelHeight + 60 - 2, 36);
		g.drawImage(sysImages[7], x - 10 + 5 + panelWidth + 15, y - 35 + panelHeight + 60 - 2, 40);
		g.drawImage(sysImages[8], x - 10 + 5 + sysImages[6].getWidth() + 5, y - 35 + panelHeight + 60 - 5, 36);
		g.setColor(0xecece1);
		g.drawString(mainCanvas.roleManager.gold + "", x + 15 + panelWidth - sysImages[7].getWidth() - 15, y - 35 + panelHeight + 60, 40);
		g.setColor(0);
		g.drawLine(x, y - 3, x + panelWidth, y - 3);
		ResourceLoader.drawBox(g, x, y, panelWidth, panelHeight, 0xecece1, 0xecece1, 0, 0);
		// Four empty row slots are always drawn, so a shop with fewer goods shows blank rows below
		// its entries.
		for (int j = 0; j < 4; j++)
		{
			ResourceLoader.drawBox(g, listX, listY + j * rowHeight, 20, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
			ResourceLoader.drawBox(g, listX + 16 + 4 + 2, listY + j * rowHeight, 79, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
			ResourceLoader.drawBox(g, listX + 16 + 4 + 2 + 75 + 4 + 2, listY + j * rowHeight, 38, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
		}
		
		// With more than four entries exactly four rows are drawn from scrollOffset. Otherwise
		// every entry is drawn, which needs scrollOffset to stay 0, and the down-key bound keeps
		// it there only while ids has the same length as the shown array.
		if (shopData.merchantKind == 0)
		{
			if (shopData.items.length > 4)
			{
				for (int w = 0; w < 4; w++)
				{
					// Items all use icon frame 6 of shopIcon, while equipments use iconFrame +
					// iconOffset.
					drawItemRow(g, listX, listY + w * rowHeight, w, shopData.items[scrollOffset + w].displayName, shopIcon, 6, shopData.items[scrollOffset + w].price);
				}

			} else
			{
				for (int row = 0; row < shopData.items.length; row++)
				{
					drawItemRow(g, listX, listY + row * rowHeight, row, shopData.items[scrollOffset + row].displayName, shopIcon, 6, shopData.items[scrollOffset + row].price);
				}

			}
		} else if (shopData.equipments.length > 4)
		{
			for (int row = 0; row < 4; row++)
			{
				drawItemRow(g, listX, listY + row * rowHeight, row, shopData.equipments[scrollOffset + row].name, shopIcon, shopData.equipments[scrollOffset + row].iconFrame + shopData.equipments[scrollOffset + row].iconOffset, shopData.equipments[scrollOffset + row].price);
			}

		} else
		{
			for (int row = 0; row < shopData.equipments.length; row++)
			{
				drawItemRow(g, listX, listY + row * rowHeight, row, shopData.equipments[scrollOffset + row].name, shopIcon, shopData.equipments[scrollOffset + row].iconFrame + shopData.equipments[scrollOffset + row].iconOffset, shopData.equipments[scrollOffset + row].price);
			}

		}
		// The upper half of sysImages[5] is an up marker shown only when scrolled; the lower half
		// is always drawn under the last row.
		if (scrollOffset > 0)
		{
			ResourceLoader.drawRegion(g, sysImages[5], 120, y + 5, 0, 0, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 17);
		}
		ResourceLoader.drawRegion(g, sysImages[5], 120, listY + 4 * rowHeight, 0, sysImages[5].getHeight() >> 1, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 17);
		
		// The strip is clipped to 20 pixels high and shows the current line plus the one below it.
		// After the last line the first follows, so the text loops.
		if (state != 4)
		{
			g.setColor(0xb9b2b5);
			g.fillRect(x + 2, descY - 2, panelWidth - 4, 24);
			g.setClip(x, descY, panelWidth, 20);
			g.setColor(0);
			g.drawString(descLines[descLine], 120, descY + descScrollY, 17);
			if (descLine < descLines.length - 1)
			{
				g.drawString(descLines[descLine + 1], 120, descY + 20 + descScrollY, 17);
			} else if (descLine == descLines.length - 1)
			{
				g.drawString(descLines[0], 120, descY + 20 + descScrollY, 17);
			}
		}
		
		// Only state 1 moves the list's description. It waits 20 paints, then moves up one pixel
		// per paint, and after 21 pixels it shows the next line and starts over. A line change
		// thus takes about 41 paints.
		if (state == 1)
		{
			tickCounter++;
			if (tickCounter > 20)
			{
				descScrollY--;
				if (descScrollY < -20)
				{
					descLine++;
					tickCounter = 0;
					descScrollY = 0;
					if (descLine > descLines.length - 1)
					{
						descLine = 0;
					}
				}
			}
		}
		
		ResourceLoader.resetClip(g);
		// State 4 covers the panel with a gradient and shows a picture picked by list index 0 to
		// 7. It loads only while goodsImage is null, and leaving state 4 clears it, so each visit
		// loads the picture once.
		if (state == 4)
		{
			g.setColor(0);
			g.fillRect(x, y, panelWidth, panelHeight);
			ResourceLoader.drawGradientRect(g, x, y, panelWidth, panelHeight, 0x354dfa, 0x080508, 5);
			int listIndex = cursor + scrollOffset;
			int dx = x + panelWidth / 2;
			int dy = y + 5;

			ResourceLoader.resetClip(g);
			if (goodsImage == null)
				switch (listIndex)
			{
				case 0:
					goodsImage = ResourceLoader.loadImage("/goldpic/zixiayi.png");
					break;
				case 1:
					goodsImage = ResourceLoader.loadImage("/goldpic/xingyunxue.png");
					break;
				case 2:
					goodsImage = ResourceLoader.loadImage("/goldpic/shixuejie.png");
					break;
				case 3:
					goodsImage = ResourceLoader.loadImage("/goldpic/chengying.png");
					break;
				case 4:
					goodsImage = ResourceLoader.loadImage("/goldpic/qixinglongyuan.png");
					break;
				case 5:
					goodsImage = ResourceLoader.loadImage("/goldpic/moxie.png");
					break;
				case 6:
					goodsImage = ResourceLoader.loadImage("/goldpic/qicaifengyubian.png");
					break;
				case 7:
					goodsImage = ResourceLoader.loadImage("/goldpic/taishanbaohuandao.png");
					break;
			}

			g.drawImage(goodsImage, dx, dy, 17);

			// The same looping description runs here in outlined text, with its own copy of the
			// tick and scroll steps.
			g.setClip(x, descY, panelWidth, 20);
			ResourceLoader.drawOutlinedString(g, descLines[descLine], 120, descY + descScrollY, 0x354dfa, 0x080508, 17);
			if (descLine < descLines.length - 1)
			{
				ResourceLoader.drawOutlinedString(g, descLines[descLine + 1], 120, descY + 20 + descScrollY, 0x354dfa, 0x080508, 17);
			} else
				if (descLine == descLines.length - 1)
			{
				ResourceLoader.drawOutlinedString(g, descLines[0], 120, descY + 20 + descScrollY, 0x354dfa, 0x080508, 17);
			}
			
			tickCounter++;
			if (tickCounter > 20)
			{
				descScrollY--;
				if (descScrollY < -20)
				{
					descLine++;
					tickCounter = 0;
					descScrollY = 0;
					if (descLine > descLines.length - 1)
					{
						descLine = 0;
					}
				}
			}

		}
		
		ResourceLoader.resetClip(g);
		// The dialog shows name, quantity/limit, unit price and total. For example, price 30,
		// quantity 3 and 95 owned show 3/4 and a total of 90.
		if (state == 2 || state == 3)
		{
			ResourceLoader.resetClip(g);
			
			ResourceLoader.drawFrame(g, sysImages, 0xecece1, 60, 93, 120, 125);
			if (shopData.merchantKind == 0)
			{
				ResourceLoader.drawBox(g, 70, 110, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, shopData.items[cursor + scrollOffset].displayName, 120, 113, 0x732712, 0xffffff, 17);
				ResourceLoader.drawBox(g, 70, 137, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, quantity + "/" + (99 - getOwnedCount(cursor + scrollOffset)), 117, 140, 0x732712, 0xffffff, 24);
				// The up marker is shown only when quantity can still go down; the down marker is
				// always drawn.
				if (quantity > 1)
				{
					ResourceLoader.drawRegion(g, sysImages[5], 77, 143, 0, 0, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 20);
				}
				ResourceLoader.drawRegion(g, sysImages[5], 120, 143, 0, sysImages[5].getHeight() >> 1, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 20);
				ResourceLoader.drawBox(g, 130, 140, 35, 20, 0xecece1, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, shopData.items[cursor + scrollOffset].price + "", 160, 142, 0x732712, 0xffffff, 24);
				ResourceLoader.drawBox(g, 70, 164, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, "总价：", 77, 167, 0x732712, 0xffffff, 20);
				ResourceLoader.drawOutlinedString(g, shopData.items[cursor + scrollOffset].price * quantity + "", 165, 167, 0x732712, 0xffffff, 24);
				ResourceLoader.drawOutlinedString(g, "确定", 70, 195, 0x732712, 0xffffff, 20);
				ResourceLoader.drawOutlinedString(g, "取消", 170, 195, 0x732712, 0xffffff, 24);
			} else
			{
				ResourceLoader.drawBox(g, 70, 110, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, shopData.equipments[cursor + scrollOffset].name, 120, 113, 0x732712, 0xffffff, 17);
				ResourceLoader.drawBox(g, 70, 137, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, quantity + "/" + (99 - getOwnedEquipCount(cursor + scrollOffset)), 117, 140, 0x732712, 0xffffff, 24);
				if (quantity > 1)
				{
					ResourceLoader.drawRegion(g, sysImages[5], 77, 143, 0, 0, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 20);
				}
				ResourceLoader.drawRegion(g, sysImages[5], 120, 143, 0, sysImages[5].getHeight() >> 1, sysImages[5].getWidth(), sysImages[5].getHeight() >> 1, 20);
				ResourceLoader.drawBox(g, 130, 140, 35, 20, 0xecece1, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, shopData.equipments[cursor + scrollOffset].price + "", 160, 142, 0x732712, 0xffffff, 24);
				ResourceLoader.drawBox(g, 70, 164, 100, 27, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				ResourceLoader.drawOutlinedString(g, "总价：", 77, 167, 0x732712, 0xffffff, 20);
				ResourceLoader.drawOutlinedString(g, shopData.equipments[cursor + scrollOffset].price * quantity + "", 165, 167, 0x732712, 0xffffff, 24);
				ResourceLoader.drawOutlinedString(g, "确定", 70, 195, 0x732712, 0xffffff, 20);
				ResourceLoader.drawOutlinedString(g, "取消", 170, 195, 0x732712, 0xffffff, 24);
			}
		}
		
		// The result popup grows by 10 pixels of width per paint, centred on x 120. tickCounter is
		// not reset on entering state 3, so it grows from whatever the description counter held.
		// One step can pass 136 before the next paint clamps it, so the width ends at 176.
		if (state == 3)
		{
			switch (purchaseResult)
			{
				case 0:
					if (tickCounter >= 136)
					{
						tickCounter = 136;
					} else
					{
						tickCounter += 10;
					}
					ResourceLoader.drawFrame(g, sysImages, 0xecece1, 120 - (tickCounter + 40) / 2, 145, tickCounter + 40, 30);
					g.setColor(0);
					g.drawString("购买成功", 120, 150, 17);
					break;
				case 1:
					if (tickCounter >= 136)
					{
						tickCounter = 136;
					} else
					{
						tickCounter += 10;
					}
					ResourceLoader.drawFrame(g, sysImages, 0xecece1, 120 - (tickCounter + 40) / 2, 145, tickCounter + 40, 30);
					g.setColor(0);
					g.drawString("金钱不足", 120, 150, 17);
			}
		}
	}

	/**
	 * Finds the count held of the equipment with the same baseId and grade. It returns 0 when the
	 * inventory array is null or has no match.
	 */
	private int getOwnedEquipCount(int index)
	{
		// Only a stack with both the same baseId and the same grade counts, and the first such
		// stack's count is returned.
		int target = shopData.equipments[index].baseId;
		int subTarget = shopData.equipments[index].grade;
		if (mainCanvas.roleManager.inventory.equipItems != null)
		{
			for (int i = 0; i < mainCanvas.roleManager.inventory.equipItems.length; i++)
			{
				if (mainCanvas.roleManager.inventory.equipItems[i].baseId == target && mainCanvas.roleManager.inventory.equipItems[i].grade == subTarget)
				{
					return mainCanvas.roleManager.inventory.equipItems[i].count;
				}
			}

		} else
		{
			return 0;
		}
		return 0;
	}

	/**
	 * Returns the count of the first drug stack whose id matches the item at this index, or 0 if
	 * the inventory has no drug array or no match.
	 */
	private int getOwnedCount(int index)
	{
		int itemId = shopData.items[index].id;
		if (mainCanvas.roleManager.inventory.drugItems != null)
		{
			for (int i = 0; i < mainCanvas.roleManager.inventory.drugItems.length; i++)
			{
				if (mainCanvas.roleManager.inventory.drugItems[i].id == itemId)
				{
					return mainCanvas.roleManager.inventory.drugItems[i].count;
				}
			}
		} else
		{
			return 0;
		}
		return 0;
	}

    /**
     * Draws one list row as three boxes: icon, name centred at x + 60, and price centred at x +
     * 121. shopIcon is a strip of 15-pixel frames drawn shifted left by frame * 15 inside a 15 by
     * 16 clip; frame 6 gives an offset of -90. The highlighted row uses warm colours instead of
     * the dark ones.
     */
    private void drawItemRow(Graphics graphics, int x, int y, int index, String name, Image itemImage, int frame, int value)
    {
        if (selectedRow != index)
        {
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x, y, 19, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
            graphics.setClip(x + 2, y + 2, 15, 16);
            graphics.drawImage(itemImage, x + 2 - frame * 15, y + 2, 0);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
            graphics.setColor(0xf6c870);
            graphics.drawString(name, x + 15 + 4 + 2 + 39, y + 2, 17);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
            graphics.setColor(0xffffff);
            graphics.drawString(value + "", x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            // Restores the full-screen clip so later drawing in paint is not cut to the price box.
            graphics.setClip(0, 0, 240, 320);
        } else
        {
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x, y, 19, 20, 0xbe815d, 0xbe815d, 0x395162, 0xaeb79d);
            graphics.setClip(x + 2, y + 2, 15, 16);
            graphics.drawImage(itemImage, x + 2 - frame * 15, y + 2, 0);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 0xbe815d, 0xbe815d, 0x395162, 0xaeb79d);
            graphics.setColor(0xffeca9);
            graphics.drawString(name, x + 15 + 4 + 2 + 39, y + 2, 17);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 0xbe815d, 0xbe815d, 0x395162, 0xaeb79d);
            graphics.setColor(0xffffff);
            graphics.drawString(value + "", x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Acts on key flags for the current state. Most handled keys call clearKeys so one press acts
     * once; up and down in state 2 do not clear.
     */
    public final void update()
    {
        switch (state)
        {
        case 0:
            // upKey moves the selection up (index - 1) and downKey moves it down. Both are clamped
            // to the menu's range.
            if (GameCanvas.upKey)
            {
                GameCanvas.clearKeys();
                menuIndex--;
                if (menuIndex <= 0)
                {
                    menuIndex = 0;
                }
            }
            if (GameCanvas.downKey)
            {
                GameCanvas.clearKeys();
                menuIndex++;
                if (menuIndex >= menuItems.length - 1)
                {
                    menuIndex = menuItems.length - 1;
                }
            }
            // The right soft key leaves the shop from the menu, resets the selection and tells the
            // canvas through panelClosed.
            if (GameCanvas.rightSoftKey)
            {
                GameCanvas.clearKeys();
                cursor = 0;
                scrollOffset = 0;
                quantity = 1;
                GameCanvas.panelClosed = 1;
            }
            if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
            {
                GameCanvas.clearKeys();
                // Entry 0 opens the list with a fresh selection and quantity; entry 1 closes the
                // shop as the soft key does.
                if (menuIndex == 0)
                {
                    state = 1;
                    cursor = 0;
                    scrollOffset = 0;
                    selectedRow = 0;
                    quantity = 1;
                } else
                if (menuIndex == 1)
                {
                    cursor = 0;
                    scrollOffset = 0;
                    quantity = 1;
                    GameCanvas.panelClosed = 1;
                    return;
                }
            }
            break;

        case 1:
            if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
            {
                GameCanvas.clearKeys();
                // Merchant kind 5 shows the picture view before the quantity dialog. Other kinds
                // go straight to the dialog with quantity 1.
                if (shopData.merchantKind != 5)
                {
                    quantity = 1;
                    state = 2;
                } else
                {
                    state = 4;
                }
            }
            if (GameCanvas.upKey)
            {
                GameCanvas.clearKeys();
                // At the top of the page the list scrolls back by one, and at the very first entry
                // nothing moves.
                if (cursor == 0)
                {
                    if (scrollOffset == 0)
                    {
                        cursor = 0;
                    } else
                    {
                        scrollOffset--;
                    }
                } else
                {
                    cursor--;
                }
                // Any move restarts the description scroll and rewraps the text of the newly
                // selected entry.
                descLine = 0;
                descScrollY = 0;
                tickCounter = 0;
                if (shopData.merchantKind == 0)
                {
                    descLines = ResourceLoader.wrapText(shopData.items[cursor + scrollOffset].effectText, 100);
                } else
                {
                    descLines = ResourceLoader.wrapText(shopData.equipments[cursor + scrollOffset].description, 100);
                }
                selectedRow = cursor;
            }
            if (GameCanvas.downKey)
            {
                GameCanvas.clearKeys();
                // The page size is min(4, ids.length). Scrolling is bounded by
                // ids.length, so this length must match the items or equipments array being
                // shown.
                int visibleCount = shopData.ids.length > 4 ? 4 : shopData.ids.length;
                // Example with six entries: cursor 3 and scrollOffset 2 give index 5, which is not
                // below 5, so the page stays put.
                if (cursor >= visibleCount - 1)
                {
                    cursor = visibleCount - 1;
                    if (cursor + scrollOffset < shopData.ids.length - 1)
                    {
                        scrollOffset++;
                    }
                } else
                {
                    cursor++;
                }
                descLine = 0;
                descScrollY = 0;
                tickCounter = 0;
                if (shopData.merchantKind == 0)
                {
                    descLines = ResourceLoader.wrapText(shopData.items[cursor + scrollOffset].effectText, 100);
                } else
                {
                    descLines = ResourceLoader.wrapText(shopData.equipments[cursor + scrollOffset].description, 100);
                }
                selectedRow = cursor;
            }
            // Goes back to the menu from the list with selection and quantity reset.
            if (GameCanvas.rightSoftKey)
            {
                GameCanvas.clearKeys();
                cursor = 0;
                scrollOffset = 0;
                quantity = 1;
                state = 0;
            }
            break;

        // Confirming the popup goes back to the list. After a failed purchase it also hands the
        // canvas count 40, boxState 5 and state 31.
        case 3:
            if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
            {
                GameCanvas.clearKeys();
                if (purchaseResult == 1)
                {
                    mainCanvas.count = 40;
                    GameCanvas.boxState = 5;
                    mainCanvas.setState(31);
                }
                state = 1;
            }
            break;

        case 2:
            if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
            {
                GameCanvas.clearKeys();
                // With 99 already held there is no room even for the first one: the dialog closes
                // and nothing is bought.
                if (quantity > 99 - (shopData.merchantKind == 0 ? getOwnedCount(cursor + scrollOffset) : getOwnedEquipCount(cursor + scrollOffset)))
                {
                    state = 1;
                    break;
                }
                // The full price times quantity must not exceed gold. On success the stack is
                // added to the inventory and gold goes down; otherwise nothing changes. Example:
                // price 50, quantity 3 and gold 120 give 150 > 120, so purchaseResult is 1. Either
                // way the popup state follows.
                if (shopData.merchantKind == 0)
                {
                    if (shopData.items[cursor + scrollOffset].price * quantity <= mainCanvas.roleManager.gold)
                    {
                        mainCanvas.roleManager.inventory.addDrugStack(shopData.items[cursor + scrollOffset].id, quantity);
                        mainCanvas.roleManager.gold -= shopData.items[cursor + scrollOffset].price * quantity;
                        purchaseResult = 0;
                    } else
                    {
                        purchaseResult = 1;
                    }
                } else
                if (shopData.equipments[cursor + scrollOffset].price * quantity <= mainCanvas.roleManager.gold)
                {
                    mainCanvas.roleManager.inventory.addEquipStack(shopData.equipments[cursor + scrollOffset].baseId, shopData.equipments[cursor + scrollOffset].grade, quantity);
                    mainCanvas.roleManager.gold -= shopData.equipments[cursor + scrollOffset].price * quantity;
                    purchaseResult = 0;
                } else
                {
                    purchaseResult = 1;
                }
                state = 3;
            }
            // Up lowers quantity to no less than 1; down raises it to no more than 99 minus the
            // count owned, for items or equipments.
            if (GameCanvas.upKey)
            {
                if (shopData.merchantKind == 0)
                {
                    if (quantity > 1)
                    {
                        quantity--;
                    }
                } else
                if (quantity > 1)
                {
                    quantity--;
                }
            }
            if (GameCanvas.downKey)
            {
                if (shopData.merchantKind == 0)
                {
                    if (quantity < 99 - getOwnedCount(cursor + scrollOffset))
                    {
                        quantity++;
                    }
                } else
                if (quantity < 99 - getOwnedEquipCount(cursor + scrollOffset))
                {
                    quantity++;
                }
            }
            // Cancels the dialog back to the list, keeping the selection.
            if (GameCanvas.rightSoftKey)
            {
                GameCanvas.clearKeys();
                state = 1;
            }
            break;

        // Confirming moves to the quantity dialog with quantity 1. The right direction key, not
        // the soft key, returns to the menu. Both drop goodsImage so the next visit loads afresh.
        case 4:
            if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
            {
                GameCanvas.clearKeys();
                quantity = 1;
                goodsImage = null;
                state = 2;
            }
            if (GameCanvas.rightKey)
            {
                GameCanvas.clearKeys();
                goodsImage = null;
                cursor = 0;
                scrollOffset = 0;
                quantity = 1;
                state = 0;
            }
            break;
        }
    }

    /**
     * Drops the images, wrapped text and goods table, then asks the VM to collect garbage. paint
     * and update read these fields, so they are not called on this panel afterwards.
     */
    public final void release()
    {
        sysImages = null;
        shopIcon = null;
        descLines = null;
        shopData = null;
        System.gc();
    }

}
