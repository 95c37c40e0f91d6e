import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The team screen opened from the map with the right soft key (sub-state 12). The top shows the
 * chosen member's level, HP, MP, rage and stats; LEFT/RIGHT change the member. The list below has
 * the four equipment slots and a drug row. A slot opens the items that fit it, with the stats
 * before and after wearing the selected one; a drug is used on the member. The right soft key
 * steps back, and from the slot list returns to the map.
 */
public final class EquipmentScreen
{
	/**
	 * The number of visible list rows, drawn 22 pixels apart from y 166.
	 */
	private static final int	ROWS	= 5;
	private GameCanvas	host;
	private Image[]	frames;
	private Image[]	overlays;
	private Image	icons;
	// 0 slot list (rows 0..3 the slots, row 4 the drugs), 1 items for the chosen slot, 2 drugs
	private int	    mode;
	private int	    member;
	private int	    slot;
	private int	    cursor;
	private int	    top;
	// a one-line popup over the screen; the next confirm or back key closes it
	private String	message;
	private String	descText;
	private String[]	descLines;
	private int	    descLine, descScrollY, tickCounter;

	EquipmentScreen(GameCanvas canvas, Image[] frameTiles, Image[] overlayImages, Image iconStrip)
	{
		host = canvas;
		frames = frameTiles;
		overlays = overlayImages;
		icons = iconStrip;
	}

	public final void update()
	{
		RoleManager rm = host.roleManager;
		if (message != null)
		{
			// While the popup shows, no other key acts.
			if (GameCanvas.fireKey || GameCanvas.leftSoftKey || GameCanvas.rightSoftKey)
			{
				GameCanvas.clearKeys();
				message = null;
			}
			return;
		}
		if (GameCanvas.rightSoftKey)
		{
			GameCanvas.clearKeys();
			if (mode == 0)
			{
				// From the slot list, back leaves this screen. From a sub-list, it returns to the
				// slots.
				host.setState(11);
			} else
			{
				backToSlots();
			}
			return;
		}
		// Up and down are separate checks, so both pressed in one tick cancel out.
		if (GameCanvas.upKey)
		{
			GameCanvas.clearKeys();
			moveCursor(-1);
		}
		if (GameCanvas.downKey)
		{
			GameCanvas.clearKeys();
			moveCursor(1);
		}
		if (mode == 0 && (GameCanvas.leftKey || GameCanvas.rightKey))
		{
			// LEFT and RIGHT walk round the team.
			member += GameCanvas.leftKey ? rm.teamMembers.length - 1 : 1;
			// Adding length - 1 steps back without a negative modulo: with 3 members, 0 goes to 2.
			member %= rm.teamMembers.length;
			GameCanvas.clearKeys();
		}
		if (GameCanvas.fireKey || GameCanvas.leftSoftKey)
		{
			GameCanvas.clearKeys();
			int role = rm.teamMembers[member];
			if (mode == 0)
			{
				if (cursor < 4)
				{
					rm.collectEquipChoices(cursor, role);
					// equipChoices is null when nothing fits the slot.
					if (rm.equipChoices == null)
					{
						message = "没有可换的装备";
					} else
					{
						// slot is kept so that backToSlots can put the cursor back on it.
						slot = cursor;
						mode = 1;
						cursor = top = 0;
					}
				} else if (rm.inventory.drugItems == null)
				{
					message = "没有药品";
				} else
				{
					mode = 2;
					cursor = top = 0;
				}
			} else if (mode == 1)
			{
				// The item is picked by baseId and grade. backToSlots then returns the cursor to
				// this slot.
				EquipStats e = rm.equipChoices[cursor];
				rm.equipItem(role, slot, e.baseId, e.grade);
				backToSlots();
			} else
			{
				useDrug(rm, role);
			}
		}
	}

	/**
	 * Uses the drug under the cursor as the battle does: an all-target drug works on every member
	 * and is always used up; a single-target one is used up only when the member is standing
	 * afterwards. Status cures and escape have nothing to act on outside battle.
	 */
	private void useDrug(RoleManager rm, int role)
	{
		Drug d = rm.inventory.drugItems[cursor];
		// effectType 2 and above are refused before anything is applied.
		if (d.effectType >= 2)
		{
			message = "不能使用";
			return;
		}
		if (d.target != 0)
		{
			for (int i = 0; i < rm.teamMembers.length; i++)
			{
				// applyDrug takes the team position, while getHp below takes the role id.
				rm.applyDrug(i, 0, cursor);
			}
		} else
		{
			rm.applyDrug(member, 0, cursor);
			// The drug has already acted. When the member stays down, nothing is used up.
			if (rm.getHp(role) <= 0)
			{
				message = "不能使用";
				return;
			}
		}
		rm.inventory.removeDrugStack(cursor, 1);
		// drugItems becomes null when the last stack goes, so drug mode could no longer read its
		// length.
		if (rm.inventory.drugItems == null)
		{
			backToSlots();
		} else
		{
			// A step of 0 clamps the cursor into a list that may have shrunk.
			moveCursor(0);
		}
	}

	private void backToSlots()
	{
		// mode is read before it is reset. From the items list the cursor returns to the slot,
		// otherwise to the drug row.
		cursor = mode == 1 ? slot : 4;
		mode = 0;
		top = 0;
		moveCursor(0);
	}

	/** Moves the cursor by step inside the current list and keeps it in the visible window. */
	private void moveCursor(int step)
	{
		int n = listLength();
		cursor += step;
		if (cursor > n - 1)
		{
			cursor = n - 1;
		}
		if (cursor < 0)
		{
			cursor = 0;
		}
		if (cursor < top)
		{
			top = cursor;
		}
		// This keeps the cursor in the last visible row: cursor 7 gives top 3.
		if (cursor > top + ROWS - 1)
		{
			top = cursor - ROWS + 1;
		}
	}

	private int listLength()
	{
		if (mode == 0)
		{
			return 5;
		}
		if (mode == 1)
		{
			return host.roleManager.equipChoices.length;
		}
		return host.roleManager.inventory.drugItems.length;
	}

	public final void render(Graphics g)
	{
		RoleManager rm = host.roleManager;
		int role = rm.teamMembers[member];
		ResourceLoader.resetClip(g);
		tile(g, overlays[0], 0, 0, 240, 320);
		tile(g, overlays[2], 7, 7, 226, 306);
		ResourceLoader.drawFrame(g, frames, 5, 5, 230, 310);
		// The title bar: frames[4] tiled between the two end caps of frames[3].
		for (int i = 0; i < 160 / frames[4].getWidth(); i++)
		{
			// Only whole tiles are drawn, because 160 / width is an integer division. Width 32
			// gives 5 tiles.
			g.drawImage(frames[4], 40 + frames[4].getWidth() * i, 12, 0);
		}
		g.drawImage(frames[3], 40, 12, 0);
		ResourceLoader.drawTransformedImage(g, frames[3], (byte) 2, 200 - frames[3].getWidth(), 12);
		g.drawImage(overlays[3], 120, 14, 17);

		// member tabs
		g.drawImage(overlays[10], 14, 40, 20);
		for (int i = 0; i < rm.teamMembers.length; i++)
		{
			if (i == member)
			{
				// Tabs are 38 pixels apart, and the name is centred 18 pixels in.
				ResourceLoader.drawBox(g, 36 + i * 38, 38, 36, 20, 0xbe815d, 0xbe815d, 0x395162, 0xaeb79d);
				ResourceLoader.drawOutlinedString(g, rm.roleNames[rm.teamMembers[i]], 54 + i * 38, 41, 0xffeca9, 0x732712, 17);
			} else
			{
				ResourceLoader.drawBox(g, 36 + i * 38, 38, 36, 20, 0x395162, 0x395162, 0xaeb79d, 0x395162);
				g.setColor(0xf6c870);
				g.drawString(rm.roleNames[rm.teamMembers[i]], 54 + i * 38, 41, 17);
			}
		}

		ResourceLoader.drawBox(g, 15, 62, 210, 92, 0x395162, 0x395162, 0xaeb79d, 0x395162);
		if (mode == 1)
		{
			drawPreview(g, rm, role);
		} else
		{
			drawStatus(g, rm, role);
		}
		g.drawImage(overlays[4], 120, 156, 17);

		for (int row = 0; row < ROWS && top + row < listLength(); row++)
		{
			drawRow(g, rm, role, top + row, 166 + row * 22);
		}
		// The upper half of frames[5] shows when rows are hidden above, the lower half when rows
		// are hidden below.
		if (top > 0)
		{
			ResourceLoader.drawRegion(g, frames[5], 120, 166, 0, 0, frames[5].getWidth(), frames[5].getHeight() >> 1, 33);
		}
		if (top + ROWS < listLength())
		{
			ResourceLoader.drawRegion(g, frames[5], 120, 276, 0, frames[5].getHeight() >> 1, frames[5].getWidth(), frames[5].getHeight() >> 1, 33);
		}
		drawDescription(g, mode == 0 ? RoleManager.roleDescriptions[role] : mode == 1 ? rm.equipChoices[cursor].description : rm.inventory.drugItems[cursor].effectText);
		ResourceLoader.drawOutlinedString(g, "确定", 12, 302, 0xffffff, 0, 20);
		ResourceLoader.drawOutlinedString(g, "返回", 228, 302, 0xffffff, 0, 24);
		// The popup is drawn last so it covers the screen.
		if (message != null)
		{
			ResourceLoader.drawFrame(g, frames, 0xecece1, 50, 145, 140, 30);
			g.setColor(0);
			g.drawString(message, 120, 150, 17);
		}
	}

	/** Name, level, the HP/MP/rage bars with their numbers, and the attack range and defence. */
	private void drawStatus(Graphics g, RoleManager rm, int role)
	{
		g.drawImage(overlays[5], 20, 66, 20);
		ResourceLoader.drawOutlinedString(g, rm.roleNames[role], 24 + overlays[5].getWidth(), 66, 0xffeca9, 0x732712, 20);
		g.drawImage(overlays[6], 150, 66, 20);
		ResourceLoader.drawNumber(g, rm.getLevel(role) + "", overlays[9], 154 + overlays[6].getWidth(), 68);
		// zi_hmn and shu_hmn hold three rows each: HP, MP and rage.
		int[] now = {rm.getHp(role), rm.getMp(role), rm.getRage(role)};
		// Rage always counts against 100.
		int[] max = {rm.getMaxHp(role), rm.getMaxMp(role), 100};
		int labelHeight = overlays[7].getHeight() / 3, barHeight = overlays[8].getHeight() / 3;
		for (int i = 0; i < 3; i++)
		{
			int y = 86 + i * 16;
			ResourceLoader.drawRegion(g, overlays[7], 20, y, 0, i * labelHeight, overlays[7].getWidth(), labelHeight, 20);
			// The bar is cut to now/max of its width: width 60 at 30/120 HP gives 15.
			ResourceLoader.drawRegion(g, overlays[8], 24 + overlays[7].getWidth(), y, 0, i * barHeight, overlays[8].getWidth() * now[i] / max[i], barHeight, 20);
			ResourceLoader.drawNumber(g, now[i] + "/" + max[i], overlays[9], 220, y, 24);
		}
		g.setColor(0xf6c870);
		g.drawString("攻击 " + rm.getMinDamage(role) + "-" + rm.getMaxDamage(role) + "  防御 " + rm.getArmor(role), 20, 134, 20);
	}

	/**
	 * The stats without the selected item in the slot, and with it. Both columns come from the
	 * preview sums, which leave out the team-wide bonuses, so they differ only by the item.
	 */
	private void drawPreview(Graphics g, RoleManager rm, int role)
	{
		EquipStats e = rm.equipChoices[cursor];
		String[] label = {"生命", "真气", "攻击", "防御"};
		String[] before = {rm.previewMaxHp(role, -1, -1, 0) + "", rm.previewMaxMp(role, -1, -1, 0) + "",
				rm.previewMinDamage(role, -1, -1, 0) + "-" + rm.previewMaxDamage(role, -1, -1, 0), rm.previewArmor(role, -1, -1, 0) + ""};
		String[] after = {rm.previewMaxHp(role, slot, e.baseId, e.grade) + "", rm.previewMaxMp(role, slot, e.baseId, e.grade) + "",
				rm.previewMinDamage(role, slot, e.baseId, e.grade) + "-" + rm.previewMaxDamage(role, slot, e.baseId, e.grade), rm.previewArmor(role, slot, e.baseId, e.grade) + ""};
		for (int i = 0; i < 4; i++)
		{
			int y = 68 + i * 21;
			g.setColor(0xf6c870);
			g.drawString(label[i], 20, y, 20);
			g.setColor(0xffffff);
			g.drawString(before[i], 125, y, 24);
			g.drawString("→", 150, y, 17);
			// Changed values are told apart by comparing their text.
			g.setColor(after[i].equals(before[i]) ? 0xffffff : 0xffeca9);
			g.drawString(after[i], 215, y, 24);
		}
	}

	/** One list row: an icon cell from the 15x16 icon strip, a name cell and a count cell. */
	private void drawRow(Graphics g, RoleManager rm, int role, int index, int y)
	{
		// 6 is the icon for the drug row and the drug entries. -1 draws no icon.
		int icon = 6;
		String name;
		String number = "";
		if (mode == 0)
		{
			if (index < 4)
			{
				EquipStats worn = wornItem(rm, role, index);
				if (worn.baseId < 0)
				{
					icon = -1;
					name = "无";
				} else
				{
					icon = worn.iconFrame + worn.iconOffset;
					name = worn.name + "+" + worn.grade;
				}
			} else
			{
				name = "药品";
			}
		} else if (mode == 1)
		{
			EquipStats e = rm.equipChoices[index];
			icon = e.iconFrame + e.iconOffset;
			name = e.name + "+" + e.grade;
			// The count is that of the inventory entry with the same id and grade.
			number = rm.inventory.equipItems[rm.inventory.findEquipIndex(e.baseId, e.grade)].count + "";
		} else
		{
			name = rm.inventory.drugItems[index].displayName;
			number = rm.inventory.drugItems[index].count + "";
		}
		boolean on = index == cursor;
		int fill = on ? 0xbe815d : 0x395162;
		int light = on ? 0x395162 : 0xaeb79d;
		int dark = on ? 0xaeb79d : 0x395162;
		ResourceLoader.drawBox(g, 15, y, 20, 20, fill, fill, light, dark);
		ResourceLoader.drawBox(g, 37, y, 150, 20, fill, fill, light, dark);
		ResourceLoader.drawBox(g, 189, y, 36, 20, fill, fill, light, dark);
		if (on)
		{
			tile(g, overlays[1], 37, y, 150, 20);
		}
		if (icon >= 0)
		{
			g.setClip(17, y + 2, 15, 16);
			// The clip shows one 15x16 cell. Icon 3 draws the strip from x 17 - 45 = -28.
			g.drawImage(icons, 17 - icon * 15, y + 2, 0);
			ResourceLoader.resetClip(g);
		}
		if (on)
		{
			ResourceLoader.drawOutlinedString(g, name, 112, y + 2, 0xffeca9, 0x732712, 17);
		} else
		{
			g.setColor(0xf6c870);
			g.drawString(name, 112, y + 2, 17);
		}
		g.setColor(0xffffff);
		g.drawString(number, 207, y + 2, 17);
	}

	/** The item the member wears in the slot; roleInfo and equipSlots share their row order. */
	private static EquipStats wornItem(RoleManager rm, int role, int slot)
	{
		int row = 0;
		// The role must be in roleInfo, because the loop has no bound.
		while (rm.roleInfo[row][0] != role)
		{
			row++;
		}
		return rm.equipSlots[row][slot];
	}

	/**
	 * The text of the current selection in a one-line strip. As in the shop, each line waits 20
	 * frames and then slides up into the next, and the last line is followed by the first.
	 */
	private void drawDescription(Graphics g, String text)
	{
		// This resets only when the text changes, so the scroll carries on across the frames of
		// one selection.
		if (!text.equals(descText))
		{
			descText = text;
			descLines = ResourceLoader.wrapText(text, 200);
			descLine = descScrollY = tickCounter = 0;
		}
		g.setColor(0xb9b2b5);
		g.fillRect(15, 280, 210, 20);
		if (descLines.length == 0)
		{
			return;
		}
		g.setClip(15, 280, 210, 20);
		g.setColor(0);
		g.drawString(descLines[descLine], 120, 282 + descScrollY, 17);
		// The next line is drawn 20 pixels lower so it slides in. A single line follows itself.
		g.drawString(descLines[(descLine + 1) % descLines.length], 120, 302 + descScrollY, 17);
		ResourceLoader.resetClip(g);
		tickCounter++;
		// After 20 frames the text rises one pixel per frame, and the line changes once it has
		// moved 21.
		if (tickCounter > 20)
		{
			descScrollY--;
			if (descScrollY < -20)
			{
				descLine = (descLine + 1) % descLines.length;
				descScrollY = tickCounter = 0;
			}
		}
	}

	/** Covers the rectangle with copies of img, cut at its edges. */
	private static void tile(Graphics g, Image img, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		// Copies start at the top-left corner, and the clip cuts the last row and column.
		for (int ty = y; ty < y + h; ty += img.getHeight())
		{
			for (int tx = x; tx < x + w; tx += img.getWidth())
			{
				g.drawImage(img, tx, ty, 0);
			}
		}
		ResourceLoader.resetClip(g);
	}
}
