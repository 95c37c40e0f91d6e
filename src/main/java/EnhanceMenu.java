/*
 * Runs a shop screen where the player raises the level of a weapon or a piece of equipment, paying
 * gold and one crystal per try. update handles one tick of key input and render draws one frame.
 * Both branch first on state (0 main menu, 1 weapon list, 2 equipment list) and then on mode (0
 * list, 1 detail view where extra success chance is bought, 2 result popup). The two methods share
 * cursor, pageStart, extraRate and the ticker fields, so render also advances the scrolling
 * description and the popup animation. Gold, crystals and the item data come from
 * host.roleManager, and a successful roll is applied through its inventory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnhanceMenu
{
    /**
     * Canvas whose roleManager supplies gold, crystals and the inventory. On the equipment page it
     * also receives count and setState when the not-enough-gold popup closes.
     */
    private GameCanvas host;
    /**
     * Row of the selection within the visible page, 0 to 3. The selected item's index in the list
     * is cursor + pageStart.
     */
    private int cursor;
    /**
     * Index of the first item shown. Scrolling moves it one item at a time, and update keeps it at
     * or below length - 4, so pageStart + 3 stays inside the array.
     */
    private int pageStart;
    /**
     * Frame counter shared by two animations: the description ticker's pause-then-slide and the
     * result popup's widening. When the popup opens, scrollTick is not reset, so the popup starts
     * from whatever value the ticker left.
     */
    private int scrollTick;
    /**
     * Index into descLines of the line currently at the top of the ticker window.
     */
    private int scrollLine;
    /**
     * Vertical shift of the ticker text in pixels, running from 0 down to -21 before the next line
     * takes over.
     */
    private int scrollOffset;
    /**
     * Frame and decoration images passed to ResourceLoader.drawFrame. Indices 3 to 8 are also
     * drawn directly; index 5 is drawn as two separate halves, upper and lower.
     */
    private Image[] images;
    /**
     * Horizontal strip of 15-pixel-wide icon cells. A cell is shown by clipping to 15x16 and
     * drawing the whole strip shifted left by cell * 15.
     */
    private Image itemIcon;
    /**
     * Screen row, 0 to 3, that drawItemRow paints in highlight colours. update copies cursor into
     * it after each move.
     */
    private int highlightRow;
    private int state;
    private int menuIndex;
    private int mode;
    /**
     * Index into the drawResult message table. 0 means a successful roll, 1 a failed roll, 2 not
     * enough gold, 3 no crystals, and 4 grade already at the cap.
     */
    private int resultCode;
    /**
     * Success percent from calcRate, taken when the detail view opens.
     */
    private int baseRate;
    /**
     * Extra percent points bought on top of baseRate. update keeps it between 0 and 100 -
     * baseRate.
     */
    private int extraRate;
    /**
     * Selected item's description wrapped to width 100 by ResourceLoader.wrapText. It is rebuilt
     * on every list move and every reload.
     */
    private String[] descLines;
    /**
     * Rows built by loadWeapons. The field is null when the inventory reports no matching records;
     * this and equipments are replaced on every reload.
     */
    private EquipStats[] weapons;
    private EquipStats[] equipments;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int listX;
    private int listY;
    private int rowHeight;
    private int textY;
    /**
     * Entries of the main menu, in the same order as the menuIndex cases in update: weapon page,
     * equipment page, close.
     */
    private static final String[] menuLabels = {"武器强化", "装备强化", "退出商店"};

    /**
     * Stores the canvas and images and fixes the panel layout for a 240x320 screen. No list is
     * loaded until the player picks one from the main menu.
     */
    public EnhanceMenu(GameCanvas canvas, Image[] frameImages, Image icon)
    {
        this.cursor = 0;
        this.pageStart = 0;
        this.scrollLine = 0;
        this.images = null;
        this.itemIcon = null;
        this.highlightRow = 0;
        this.state = 0;
        this.menuIndex = 0;
        this.mode = 0;
        this.resultCode = 0;
        this.baseRate = 0;
        this.extraRate = 0;
        this.descLines = null;
        this.weapons = null;
        this.equipments = null;
        this.panelWidth = 160;
        this.panelHeight = 152;
        // The shift binds more loosely than subtraction, so this is (240 - 160) >> 1 = 40, which
        // centres the panel horizontally.
        this.panelX = 240 - this.panelWidth >> 1;
        // (320 - 152) >> 1 = 84. This puts listY at 104 and listX at 50.
        this.panelY = 320 - this.panelHeight >> 1;
        this.listX = this.panelX + 10;
        this.listY = this.panelY + 20;
        this.rowHeight = 24;
        // 84 + 128 = 212, just below the four 24-pixel rows, which end at 104 + 96 = 200. The
        // ticker band sits here.
        this.textY = this.panelY + 128;
        this.host = canvas;
        this.images = frameImages;
        this.itemIcon = icon;
        this.scrollLine = 0;
        this.scrollOffset = 0;
        this.scrollTick = 0;
        this.highlightRow = 0;
    }

    /**
     * Draws the current page. The mode 0 list views and the mode 1 detail view also step the
     * ticker, and the mode 2 popup grows scrollTick in drawResult. Calling render more than once
     * per frame therefore speeds up those animations.
     */
    public final void render(Graphics graphics)
    {
        switch (this.state)
        {
            case 0:
            {
                int labelCount = menuLabels.length;
                int sel = this.menuIndex;
                // With three labels, menuHeight = 25 * 5 + 15 = 140 and menuTop = 160 - 70 + 10 =
                // 100. The frame starts 10 pixels above menuTop, at y 90.
                int menuHeight = 25 * (labelCount + 2) + 15;
                int menuTop = 160 - menuHeight / 2 + 10;
                // Anchor values in this file are standard MIDP Graphics flags: 17 is TOP|HCENTER,
                // 20 TOP|LEFT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
                ResourceLoader.drawFrame(graphics, this.images, 15527137, 45, 160 - menuHeight / 2, 150, menuHeight);
                graphics.setColor(0);
                graphics.drawString("欢迎光临", 120, menuTop, 17);
                graphics.drawLine(55, menuTop + 27, 185, menuTop + 27);
                // Rows are 25 pixels apart starting 30 below menuTop. For example, menuIndex 1
                // puts the highlight box at y 155 and its text at y 160.
                ResourceLoader.drawBox(graphics, 70, menuTop + 30 + sel * 25, 100, 25, 3756386, 3756386, 11450269, 3756386);
                ResourceLoader.drawOutlinedString(graphics, menuLabels[sel], 120, menuTop + 30 + sel * 25 + 5, 7546642, 16777215, 17);
                // The selected label was already drawn in outlined text over the highlight box, so
                // only the other rows get plain black text.
                for(int row = 0; row < labelCount; row++)
                {
                    if(sel != row)
                    {
                        graphics.setColor(0);
                        graphics.drawString(menuLabels[row], 120, menuTop + 30 + row * 25 + 5, 17);
                    }
                }
                break;
            }
            case 1:
            {
                int i;
                if(this.mode == 0)
                {
                    // The outer frame reaches 10 pixels past the panel on each side, 35 above it
                    // and 25 below it, which leaves room for the title bar and the gold line.
                    ResourceLoader.drawFrame(graphics, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
                    this.drawBar(graphics, this.panelX, this.panelY - 25, this.panelWidth);
                    ResourceLoader.drawOutlinedString(graphics, "强化武器", 120, this.panelY - 25 + 2, 7546642, 16777215, 17);
                    // Images 6 and 7 sit on the frame's bottom edge at its left and right ends,
                    // and image 8 sits just right of image 6. The player's gold is drawn
                    // right-aligned, ending left of image 7.
                    graphics.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
                    graphics.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
                    graphics.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
                    graphics.setColor(15527137);
                    graphics.drawString(new StringBuffer().append(this.host.roleManager.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
                    graphics.setColor(0);
                    graphics.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
                    ResourceLoader.drawBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
                    // All four row slots are drawn empty first, so the grid keeps its size when
                    // fewer than four items exist.
                    for(i = 0; i < 4; i++)
                    {
                        ResourceLoader.drawBox(graphics, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
                        ResourceLoader.drawBox(graphics, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
                        ResourceLoader.drawBox(graphics, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
                    }
                    // Returning here also skips the ticker, so descLines is never read while the
                    // list is null.
                    if(this.weapons == null)
                    {
                        return;
                    }
                    // With more than four items, the visible four are pageStart to pageStart + 3.
                    // update's paging keeps that window inside the array.
                    if(this.weapons.length > 4)
                    {
                        for(i = 0; i < 4; i++)
                        {
                            this.drawItemRow(graphics, this.listX, this.listY + i * this.rowHeight, i, new StringBuffer(String.valueOf(this.weapons[this.pageStart + i].name)).append("+").append(this.weapons[this.pageStart + i].grade).toString(), this.itemIcon, this.weapons[this.pageStart + i].iconFrame + this.weapons[this.pageStart + i].iconOffset, this.weapons[this.pageStart + i].price);
                        }
                    } else
                    {
                        // With four or fewer items, pageStart stays 0, because the down key never
                        // raises it when cursor + pageStart already equals length - 1.
                        for(i = 0; i < this.weapons.length; i++)
                        {
                            this.drawItemRow(graphics, this.listX, this.listY + i * this.rowHeight, i, new StringBuffer(String.valueOf(this.weapons[this.pageStart + i].name)).append("+").append(this.weapons[this.pageStart + i].grade).toString(), this.itemIcon, this.weapons[this.pageStart + i].iconFrame + this.weapons[this.pageStart + i].iconOffset, this.weapons[this.pageStart + i].price);
                        }
                    }
                    // The upper half of images[5] appears only when items are hidden above. The
                    // lower half below the last row is drawn unconditionally.
                    if(this.pageStart > 0)
                    {
                        ResourceLoader.drawRegion(graphics, this.images[5], 120, this.panelY + 5, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
                    }
                    ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 4 * this.rowHeight, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
                    graphics.setColor(12169909);
                    // The band is cleared 24 pixels high and then clipped to a 20-pixel window.
                    // Only one line is fully visible, with the next one sliding in from below.
                    graphics.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
                    graphics.setClip(this.panelX, this.textY, this.panelWidth, 20);
                    graphics.setColor(0);
                    // Two lines are drawn 20 pixels apart and both follow scrollOffset. As the
                    // offset falls to -21, the second line moves up into the window.
                    graphics.drawString(this.descLines[this.scrollLine], 120, this.textY + this.scrollOffset, 17);
                    if(this.scrollLine < this.descLines.length - 1)
                    {
                        graphics.drawString(this.descLines[this.scrollLine + 1], 120, this.textY + 20 + this.scrollOffset, 17);
                    } else
                    if(this.scrollLine == this.descLines.length - 1)
                    {
                        graphics.drawString(this.descLines[0], 120, this.textY + 20 + this.scrollOffset, 17);
                    }
                    // The text holds still while scrollTick counts 1 to 20. From the 21st frame it
                    // rises one pixel per frame. When the offset reaches -21 the next line becomes
                    // the top and the counters reset, so each line takes 20 still frames and 21
                    // moving frames.
                    this.scrollTick++;
                    if(this.scrollTick > 20)
                    {
                        this.scrollOffset--;
                        if(this.scrollOffset < -20)
                        {
                            this.scrollLine++;
                            this.scrollTick = 0;
                            this.scrollOffset = 0;
                            if(this.scrollLine > this.descLines.length - 1)
                            {
                                this.scrollLine = 0;
                            }
                        }
                    }
                }
                // Modes 1 and 2 both show the detail view; mode 2 lays the result popup over it.
                if(this.mode == 1)
                {
                    this.renderDetail(graphics);
                }
                if(this.mode == 2)
                {
                    this.renderDetail(graphics);
                    this.drawResult(graphics, this.resultCode);
                    return;
                }
                break;
            }
            case 2:
                renderEquipment(graphics);
                break;
        }
    }

    /**
     * Equipment-page copy of the weapon drawing in render, reading equipments instead of weapons.
     * The list layout, paging markers and ticker timing are the same.
     */
    private void renderEquipment(Graphics graphics)
    {
        if(this.mode == 0)
        {
            ResourceLoader.drawFrame(graphics, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
            drawBar(graphics, this.panelX, this.panelY - 25, this.panelWidth);
            ResourceLoader.drawOutlinedString(graphics, "强化装备", 120, this.panelY - 25 + 2, 7546642, 16777215, 17);
            graphics.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
            graphics.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
            graphics.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
            graphics.setColor(15527137);
            graphics.drawString(new StringBuffer().append(this.host.roleManager.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
            graphics.setColor(0);
            graphics.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
            ResourceLoader.drawBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
            for(int i = 0; i < 4; i++)
            {
                ResourceLoader.drawBox(graphics, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
                ResourceLoader.drawBox(graphics, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
                ResourceLoader.drawBox(graphics, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
            }
            // A null equipment list stops drawing before the ticker, so descLines is not read.
            if(this.equipments == null)
            {
                return;
            }
            // The visible window is pageStart to pageStart + 3, kept in range by update's paging.
            if(this.equipments.length > 4)
            {
                for(int i = 0; i < 4; i++)
                {
                    drawItemRow(graphics, this.listX, this.listY + i * this.rowHeight, i, new StringBuffer(String.valueOf(this.equipments[this.pageStart + i].name)).append("+").append(this.equipments[this.pageStart + i].grade).toString(), this.itemIcon, this.equipments[this.pageStart + i].iconFrame + this.equipments[this.pageStart + i].iconOffset, this.equipments[this.pageStart + i].price);
                }
            } else
            {
                for(int i = 0; i < this.equipments.length; i++)
                {
                    drawItemRow(graphics, this.listX, this.listY + i * this.rowHeight, i, new StringBuffer(String.valueOf(this.equipments[this.pageStart + i].name)).append("+").append(this.equipments[this.pageStart + i].grade).toString(), this.itemIcon, this.equipments[this.pageStart + i].iconFrame + this.equipments[this.pageStart + i].iconOffset, this.equipments[this.pageStart + i].price);
                }
            }
            if(this.pageStart > 0)
            {
                ResourceLoader.drawRegion(graphics, this.images[5], 120, this.panelY + 5, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
            }
            // The lower marker is always drawn, and the upper one only when pageStart is above 0.
            ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 4 * this.rowHeight, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 17);
            graphics.setColor(12169909);
            graphics.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            // The ticker band is clipped to 20 pixels here, and that clip is still set when this
            // method returns.
            graphics.setClip(this.panelX, this.textY, this.panelWidth, 20);
            graphics.setColor(0);
            graphics.drawString(this.descLines[this.scrollLine], 120, this.textY + this.scrollOffset, 17);
            if(this.scrollLine < this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[this.scrollLine + 1], 120, this.textY + 20 + this.scrollOffset, 17);
            } else
            if(this.scrollLine == this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[0], 120, this.textY + 20 + this.scrollOffset, 17);
            }
            this.scrollTick++;
            if(this.scrollTick > 20)
            {
                this.scrollOffset--;
                if(this.scrollOffset < -20)
                {
                    this.scrollLine++;
                    this.scrollTick = 0;
                    this.scrollOffset = 0;
                    if(this.scrollLine > this.descLines.length - 1)
                    {
                        this.scrollLine = 0;
                    }
                }
            }
        }
        if(this.mode == 1)
        {
            renderDetail(graphics);
        }
        // The mode checks are separate ifs, so mode 2 draws the detail view and then the popup on
        // top of it.
        if(this.mode == 2)
        {
            renderDetail(graphics);
            drawResult(graphics, this.resultCode);
        }
    }

    /**
     * Draws the confirmation view for the item at cursor + pageStart on the list selected by
     * state. It shows the cost and total rate, the item row, the crystal count and the ticker. The
     * ticker only advances in mode 1, so while the popup is shown in mode 2, scrollTick is driven
     * only by drawResult.
     */
    private void renderDetail(Graphics graphics)
    {
        ResourceLoader.drawFrame(graphics, this.images, 9275017, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
        drawBar(graphics, this.panelX, this.panelY - 25, this.panelWidth);
        ResourceLoader.drawOutlinedString(graphics, "强化", 120, this.panelY - 25 + 2, 7546642, 16777215, 17);
        graphics.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
        graphics.drawImage(this.images[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
        graphics.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, 36);
        graphics.setColor(15527137);
        graphics.drawString(new StringBuffer().append(this.host.roleManager.gold).toString(), this.panelX + 15 + this.panelWidth - this.images[7].getWidth() - 15, this.panelY - 35 + this.panelHeight + 60, 40);
        graphics.setColor(0);
        graphics.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
        ResourceLoader.drawBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 15527137, 15527137, 0, 0);
        // The header boxes are raised 10 pixels and the item and crystal rows lowered 10 pixels,
        // which opens a gap around the value row drawn in highlight colours.
        ResourceLoader.drawBox(graphics, this.listX, this.listY + 0 * this.rowHeight - 10, 85, 20, 3756386, 3756386, 11450269, 3756386);
        ResourceLoader.drawBox(graphics, this.listX + 85 + 2, this.listY + 0 * this.rowHeight - 10, 56, 20, 3756386, 3756386, 11450269, 3756386);
        ResourceLoader.drawBox(graphics, this.listX, this.listY + 1 * this.rowHeight, 85, 20, 12484957, 12484957, 3756386, 11450269);
        ResourceLoader.drawBox(graphics, this.listX + 85 + 2, this.listY + 1 * this.rowHeight, 56, 20, 12484957, 12484957, 3756386, 11450269);
        ResourceLoader.drawBox(graphics, this.listX, this.listY + 2 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
        ResourceLoader.drawBox(graphics, this.listX + 20 + 2, this.listY + 2 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);
        ResourceLoader.drawBox(graphics, this.listX, this.listY + 3 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
        ResourceLoader.drawBox(graphics, this.listX + 20 + 2, this.listY + 3 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);
        graphics.setColor(16173168);
        // Any state other than 1 or 2 leaves only the empty boxes drawn.
        if(this.state == 1)
        {
            graphics.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            graphics.drawString("强化几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            // The cost shown is the amount update checks and charges: the level's fee plus 100
            // for each bought percent point.
            graphics.drawString(new StringBuffer().append(calcCost(this.weapons[this.cursor + this.pageStart].baseCost, this.weapons[this.cursor + this.pageStart].grade) + this.extraRate * 100).toString(), this.listX + 42, this.listY + 1 * this.rowHeight + 2, 17);
            // Total chance shown to the player. For example, baseRate 80 with extraRate 5 reads
            // 85%.
            graphics.drawString(new StringBuffer(String.valueOf(this.baseRate + this.extraRate)).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, 17);
            if(this.extraRate > 0)
            {
                // The arrow markers show which way extraRate can still move: up when it is
                // above 0, and down while the rate is below 100%.
                ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 0 * this.rowHeight + 12, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            }
            // The lower marker disappears once the total reaches 100%, matching update's clamp on
            // extraRate.
            if(this.baseRate + this.extraRate < 100)
            {
                ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 1 * this.rowHeight + 22, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            }
            // Clip to one 15x16 icon cell. The strip is shifted left by the item's frame index
            // times 15, so that cell lands in the box.
            graphics.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
            graphics.drawImage(this.itemIcon, this.listX + 2 - (this.weapons[this.cursor + this.pageStart].iconFrame + this.weapons[this.cursor + this.pageStart].iconOffset) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
            ResourceLoader.resetClip(graphics);
            graphics.drawString(new StringBuffer(String.valueOf(this.weapons[this.cursor + this.pageStart].name)).append("+").append(this.weapons[this.cursor + this.pageStart].grade).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, 17);
            graphics.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
            // A fixed shift of 180 pixels is 12 cells of 15, which selects a fixed cell of the
            // strip for the crystal row.
            graphics.drawImage(this.itemIcon, this.listX + 2 - 180, this.listY + 3 * this.rowHeight + 10 + 2, 0);
            ResourceLoader.resetClip(graphics);
            // The crystal count comes straight from roleManager, so a crystal spent in update
            // shows here on the next frame.
            graphics.drawString(new StringBuffer("强化晶石X").append(this.host.roleManager.crystals).toString(), this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, 17);
            graphics.setColor(12169909);
            graphics.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            graphics.setClip(this.panelX, this.textY, this.panelWidth, 20);
            graphics.setColor(0);
            graphics.drawString(this.descLines[this.scrollLine], 120, this.textY + this.scrollOffset, 17);
            if(this.scrollLine < this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[this.scrollLine + 1], 120, this.textY + 20 + this.scrollOffset, 17);
            } else
            if(this.scrollLine == this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[0], 120, this.textY + 20 + this.scrollOffset, 17);
            }
            // The ticker only moves in mode 1, so in mode 2 the description holds still while
            // drawResult uses scrollTick for the popup.
            if(this.mode == 1)
            {
                this.scrollTick++;
                if(this.scrollTick > 20)
                {
                    this.scrollOffset--;
                    if(this.scrollOffset < -20)
                    {
                        this.scrollLine++;
                        this.scrollTick = 0;
                        this.scrollOffset = 0;
                        if(this.scrollLine > this.descLines.length - 1)
                        {
                            this.scrollLine = 0;
                            return;
                        }
                    }
                }
            }
        } else
        if(this.state == 2)
        {
            graphics.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            graphics.drawString("强化几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, 17);
            // Same cost formula as the weapon branch and as the gold check in update: the level
            // fee plus 100 per bought point.
            graphics.drawString(new StringBuffer().append(calcCost(this.equipments[this.cursor + this.pageStart].baseCost, this.equipments[this.cursor + this.pageStart].grade) + this.extraRate * 100).toString(), this.listX + 42, this.listY + 1 * this.rowHeight + 2, 17);
            graphics.drawString(new StringBuffer(String.valueOf(this.baseRate + this.extraRate)).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, 17);
            if(this.extraRate > 0)
            {
                ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 0 * this.rowHeight + 12, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            }
            if(this.baseRate + this.extraRate < 100)
            {
                ResourceLoader.drawRegion(graphics, this.images[5], 120, this.listY + 1 * this.rowHeight + 22, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, 20);
            }
            graphics.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
            // Shows the selected equipment's icon cell through the 15x16 clip, shifted by its
            // frame index times 15.
            graphics.drawImage(this.itemIcon, this.listX + 2 - (this.equipments[this.cursor + this.pageStart].iconFrame + this.equipments[this.cursor + this.pageStart].iconOffset) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
            ResourceLoader.resetClip(graphics);
            graphics.drawString(new StringBuffer(String.valueOf(this.equipments[this.cursor + this.pageStart].name)).append("+").append(this.equipments[this.cursor + this.pageStart].grade).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, 17);
            graphics.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
            graphics.drawImage(this.itemIcon, this.listX + 2 - 180, this.listY + 3 * this.rowHeight + 10 + 2, 0);
            ResourceLoader.resetClip(graphics);
            graphics.drawString(new StringBuffer("强化晶石X").append(this.host.roleManager.crystals).toString(), this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, 17);
            graphics.setColor(12169909);
            graphics.fillRect(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 24);
            graphics.setClip(this.panelX, this.textY, this.panelWidth, 20);
            graphics.setColor(0);
            graphics.drawString(this.descLines[this.scrollLine], 120, this.textY + this.scrollOffset, 17);
            if(this.scrollLine < this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[this.scrollLine + 1], 120, this.textY + 20 + this.scrollOffset, 17);
            } else
            if(this.scrollLine == this.descLines.length - 1)
            {
                graphics.drawString(this.descLines[0], 120, this.textY + 20 + this.scrollOffset, 17);
            }
            // As in the weapon branch, only mode 1 advances the ticker.
            if(this.mode == 1)
            {
                this.scrollTick++;
                if(this.scrollTick > 20)
                {
                    this.scrollOffset--;
                    if(this.scrollOffset < -20)
                    {
                        this.scrollLine++;
                        this.scrollTick = 0;
                        this.scrollOffset = 0;
                        if(this.scrollLine > this.descLines.length - 1)
                        {
                            this.scrollLine = 0;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the popup for code over the detail view. code must be 0 to 4 to index the message
     * table.
     */
    private void drawResult(Graphics graphics, int code)
    {
        // The detail view leaves the clip on the ticker band, so it is reset before the popup is
        // drawn.
        ResourceLoader.resetClip(graphics);
        String[] messages = {
            "强化成功", "强化失败", "金钱不足", "强化晶石不够", "达到最大等级"
        };
        // The popup widens each frame until it reaches its full size
        if(this.scrollTick >= 136)
        {
            this.scrollTick = 136;
        } else
        {
            // Starting from 0, the tick goes 10, 20 and so on up to 140, giving one frame at width
            // 180. It is then clamped to 136, so the popup settles at width 176 and x 32.
            this.scrollTick += 10;
        }
        int width = this.scrollTick + 40;
        // The popup is centred on x 120 at y 145 and is 30 pixels tall. The message sits 5 pixels
        // below its top.
        ResourceLoader.drawFrame(graphics, this.images, 15527137, 120 - width / 2, 145, width, 30);
        graphics.setColor(0);
        graphics.drawString(messages[code], 120, 150, 17);
    }

    /**
     * Draws a horizontal title bar of the given width: a row of tiles with a cap image at each
     * end.
     */
    private void drawBar(Graphics graphics, int x, int y, int width)
    {
        ResourceLoader.resetClip(graphics);
        // Integer division floors the tile count. A width that is not a multiple of the tile width
        // leaves a gap shorter than one tile at the right, where the right cap is drawn.
        int count = width / this.images[4].getWidth();
        for(int index = 0; index < count; index++)
        {
            graphics.drawImage(this.images[4], x + this.images[4].getWidth() * index, y, 0);
        }

        // The caps are drawn after the tiles so they sit over the tile ends.
        graphics.drawImage(this.images[3], x, y, 0);
        // The right cap is the same image mirrored through drawTransformedImage, placed flush with
        // the bar's right edge.
        ResourceLoader.drawTransformedImage(graphics, this.images[3], (byte)2, x + width - this.images[3].getWidth(), y);
        ResourceLoader.resetClip(graphics);
    }

    // Enhancement fee grows with the item's current level
    private static int calcCost(int base, int level)
    {
        // Negative levels take the first branch; levels above 6 return this initial 0.
        int cost = 0;
        // Example: base 500 at level 2 costs 500 * 3 * 20 / 100 = 300, and at level 5 it costs 500
        // * 6 * 40 / 100 = 1200. Levels above 6 fall through to 0.
        if(level <= 3)
        {
            // Multiplication runs before division, so truncation only happens once. For example,
            // base 333 at level 0 gives 333 * 1 * 20 / 100 = 66.
            cost = base * (level + 1) * 20 / 100;
        } else
        if(level == 4 || level == 5)
        {
            cost = base * (level + 1) * 40 / 100;
        } else
        if(level == 6)
        {
            // Example: base 500 at level 6 costs 500 * 7 * 60 / 100 = 2100.
            cost = base * (level + 1) * 60 / 100;
        }
        return cost;
    }

    /**
     * Handles one tick of input for the current page and mode. Each key branch calls
     * GameCanvas.clearKeys before acting. On the list pages, the confirm, up and down checks come
     * one after another in the same tick.
     */
    public final void update()
    {
        switch(this.state)
        {
            case 0:
            {
                // In this input setup, upKey moves the highlight up and downKey moves it down.
                // Both clamp at the ends and do not wrap around.
                if(GameCanvas.upKey)
                {
                    GameCanvas.clearKeys();
                    this.menuIndex--;
                    if(this.menuIndex < 0)
                    {
                        this.menuIndex = 0;
                    }
                }
                if(GameCanvas.downKey)
                {
                    GameCanvas.clearKeys();
                    this.menuIndex++;
                    if(this.menuIndex > menuLabels.length - 1)
                    {
                        this.menuIndex = menuLabels.length - 1;
                    }
                }
                // Selection sets state and loads the list. The following resets of cursor and
                // pageStart run after loadWeapons or loadEquipments has already used their old
                // values to pick the first description.
                if(GameCanvas.fireKey || GameCanvas.leftSoftKey)
                {
                    GameCanvas.clearKeys();
                    switch(this.menuIndex)
                    {
                        default:
                            break;
                        case 0:
                            this.state = 1;
                            this.loadWeapons();
                            this.cursor = 0;
                            this.pageStart = 0;
                            // menuIndex goes back to 0, so returning to the main menu later
                            // highlights the first entry.
                            this.menuIndex = 0;
                            this.highlightRow = 0;
                            break;
                        case 1:
                            this.state = 2;
                            this.loadEquipments();
                            this.cursor = 0;
                            this.pageStart = 0;
                            this.menuIndex = 0;
                            this.highlightRow = 0;
                            break;
                        case 2:
                            // Setting panelClosed to 1 is how this menu hands control back to
                            // GameCanvas to close the shop.
                            GameCanvas.panelClosed = 1;
                            break;
                    }
                }
                // The right soft key closes the shop from the main menu whatever entry is
                // highlighted.
                if(GameCanvas.rightSoftKey)
                {
                    GameCanvas.clearKeys();
                    GameCanvas.panelClosed = 1;
                    return;
                }
                break;
            }
            case 1:
            {
                if(this.mode == 0)
                {
                    // With a null list, only the right soft key below is handled.
                    if(this.weapons != null)
                    {
                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey)
                        {
                            GameCanvas.clearKeys();
                            // extraRate is already 0 here, because every path back to the weapon
                            // list clears it.
                            this.mode = 1;
                            // The base rate is fixed when the detail view opens, which caps how
                            // far extraRate can rise.
                            this.baseRate = calcRate(this.weapons[this.cursor + this.pageStart].grade);
                        }
                        if(GameCanvas.upKey)
                        {
                            GameCanvas.clearKeys();
                            // On the top visible row, up scrolls the page instead of moving the
                            // cursor. At the very first item nothing changes.
                            if(this.cursor == 0)
                            {
                                if(this.pageStart == 0)
                                {
                                    this.cursor = 0;
                                } else
                                {
                                    this.pageStart--;
                                }
                            } else
                            {
                                this.cursor--;
                            }
                            // Every up press restarts the ticker and rewraps the description of
                            // the now-selected item, even when the selection did not move.
                            this.scrollLine = 0;
                            this.scrollOffset = 0;
                            this.scrollTick = 0;
                            this.descLines = ResourceLoader.wrapText(this.weapons[this.cursor + this.pageStart].description, 100);
                            this.highlightRow = this.cursor;
                        }
                        if(GameCanvas.downKey)
                        {
                            GameCanvas.clearKeys();
                            // Example with 6 items: the cursor stops at row 3, then pageStart
                            // rises to 1 and 2, showing items 2 to 5. Further presses change
                            // nothing.
                            int visibleCount = this.weapons.length > 4 ? 4 : this.weapons.length;
                            if(this.cursor >= visibleCount - 1)
                            {
                                this.cursor = visibleCount - 1;
                                if(this.cursor + this.pageStart < this.weapons.length - 1)
                                {
                                    this.pageStart++;
                                }
                            } else
                            {
                                this.cursor++;
                            }
                            this.scrollLine = 0;
                            this.scrollOffset = 0;
                            this.scrollTick = 0;
                            this.descLines = ResourceLoader.wrapText(this.weapons[this.cursor + this.pageStart].description, 100);
                            this.highlightRow = this.cursor;
                        }
                    }
                    // Back to the main menu. mode is 0 here, so the list page reopens in list view
                    // next time.
                    if(GameCanvas.rightSoftKey)
                    {
                        GameCanvas.clearKeys();
                        this.cursor = 0;
                        this.pageStart = 0;
                        this.state = 0;
                        return;
                    }
                } else
                if(this.mode == 1)
                {
                    // Detail view. Right soft cancels, up and down adjust extraRate, and confirm
                    // attempts the enhancement.
                    if(GameCanvas.rightSoftKey)
                    {
                        GameCanvas.clearKeys();
                        this.mode = 0;
                        this.extraRate = 0;
                    }
                    if(GameCanvas.upKey)
                    {
                        GameCanvas.clearKeys();
                        this.extraRate--;
                        // extraRate is the number of extra percent points bought at 100 each.
                        // It ranges from 0 to 100 - baseRate.
                        if(this.extraRate <= 0)
                        {
                            this.extraRate = 0;
                        }
                    }
                    if(GameCanvas.downKey)
                    {
                        GameCanvas.clearKeys();
                        this.extraRate++;
                        // Clamps the total to 100. For example, baseRate 70 allows at most 30
                        // extra points, at 100 gold each.
                        if(this.baseRate + this.extraRate >= 100)
                        {
                            this.extraRate = 100 - this.baseRate;
                        }
                    }
                    if(GameCanvas.fireKey || GameCanvas.leftSoftKey)
                    {
                        GameCanvas.clearKeys();
                        // The cap is maxLevel / 10 in integer division. For example, maxLevel 65
                        // allows grades up to 5, and a grade of 6 gives code 4.
                        if(this.weapons[this.cursor + this.pageStart].grade < this.weapons[this.cursor + this.pageStart].maxLevel / 10)
                        {
                            // The required amount is the same one renderDetail shows. For example,
                            // base 500 at grade 5 with 10 bought points needs 1200 + 1000 = 2200
                            // gold.
                            if(this.host.roleManager.gold >= calcCost(this.weapons[this.cursor + this.pageStart].baseCost, this.weapons[this.cursor + this.pageStart].grade) + 100 * this.extraRate)
                            {
                                if(this.host.roleManager.crystals > 0)
                                {
                                    // Gold and a crystal are taken before the roll, so a failed
                                    // roll still spends both.
                                    this.host.roleManager.gold -= calcCost(this.weapons[this.cursor + this.pageStart].baseCost, this.weapons[this.cursor + this.pageStart].grade) + 100 * this.extraRate;
                                    this.host.roleManager.crystals--;
                                    // rollChance receives the total percent and 100, and its
                                    // result picks between result codes 0 and 1.
                                    if(ResourceLoader.rollChance(this.baseRate + this.extraRate, 100))
                                    {
                                        // Only a success calls enhanceItem with the item's id and
                                        // current level. A failure leaves the item as it was.
                                        this.host.roleManager.inventory.enhanceItem(this.weapons[this.cursor + this.pageStart].baseId, this.weapons[this.cursor + this.pageStart].grade);
                                        this.mode = 2;
                                        this.resultCode = 0;
                                        return;
                                    } else
                                    {
                                        this.resultCode = 1;
                                        this.mode = 2;
                                        return;
                                    }
                                } else
                                {
                                    // The weapon page clears extraRate on these rejections. The
                                    // equipment page keeps it until the popup closes.
                                    this.resultCode = 3;
                                    this.extraRate = 0;
                                    this.mode = 2;
                                    return;
                                }
                            } else
                            {
                                this.resultCode = 2;
                                this.extraRate = 0;
                                this.mode = 2;
                                return;
                            }
                        } else
                        {
                            this.resultCode = 4;
                            this.extraRate = 0;
                            this.mode = 2;
                            return;
                        }
                    }
                } else
                if(this.mode == 2 && (GameCanvas.fireKey || GameCanvas.leftSoftKey))
                {
                    GameCanvas.clearKeys();
                    this.mode = 0;
                    this.resultCode = 0;
                    this.loadWeapons();
                    this.extraRate = 0;
                    this.cursor = 0;
                    this.pageStart = 0;
                    this.menuIndex = 0;
                    this.highlightRow = 0;
                    return;
                }
                break;
            }
            case 2:
            {
                // Equipment page: same list and detail handling as the weapon page, reading
                // equipments.
                if(this.mode == 0)
                {
                    if(this.equipments != null)
                    {
                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey)
                        {
                            GameCanvas.clearKeys();
                            this.mode = 1;
                            // The base rate comes from the selected equipment's current grade and
                            // is fixed for this visit to the detail view.
                            this.baseRate = calcRate(this.equipments[this.cursor + this.pageStart].grade);
                        }
                        if(GameCanvas.upKey)
                        {
                            GameCanvas.clearKeys();
                            if(this.cursor == 0)
                            {
                                if(this.pageStart == 0)
                                {
                                    this.cursor = 0;
                                } else
                                {
                                    this.pageStart--;
                                }
                            } else
                            {
                                this.cursor--;
                            }
                            this.scrollLine = 0;
                            this.scrollOffset = 0;
                            this.scrollTick = 0;
                            this.descLines = ResourceLoader.wrapText(this.equipments[this.cursor + this.pageStart].description, 100);
                            this.highlightRow = this.cursor;
                        }
                        if(GameCanvas.downKey)
                        {
                            GameCanvas.clearKeys();
                            // Paging limit as on the weapon page: the cursor stops at the last
                            // visible row, and pageStart rises until the last item is on screen.
                            int visibleCount = this.equipments.length > 4 ? 4 : this.equipments.length;
                            if(this.cursor >= visibleCount - 1)
                            {
                                this.cursor = visibleCount - 1;
                                if(this.cursor + this.pageStart < this.equipments.length - 1)
                                {
                                    this.pageStart++;
                                }
                            } else
                            {
                                this.cursor++;
                            }
                            this.scrollLine = 0;
                            this.scrollOffset = 0;
                            this.scrollTick = 0;
                            // Each move restarts the ticker on the newly selected equipment's
                            // description.
                            this.descLines = ResourceLoader.wrapText(this.equipments[this.cursor + this.pageStart].description, 100);
                            this.highlightRow = this.cursor;
                        }
                    }
                    if(GameCanvas.rightSoftKey)
                    {
                        GameCanvas.clearKeys();
                        this.cursor = 0;
                        this.pageStart = 0;
                        this.state = 0;
                        return;
                    }
                } else
                if(this.mode == 1)
                {
                    if(GameCanvas.rightSoftKey)
                    {
                        GameCanvas.clearKeys();
                        this.mode = 0;
                        this.extraRate = 0;
                    }
                    if(GameCanvas.upKey)
                    {
                        GameCanvas.clearKeys();
                        this.extraRate--;
                        if(this.extraRate <= 0)
                        {
                            this.extraRate = 0;
                        }
                    }
                    if(GameCanvas.downKey)
                    {
                        GameCanvas.clearKeys();
                        this.extraRate++;
                        // The total of baseRate and extraRate is kept at or below 100.
                        if(this.baseRate + this.extraRate >= 100)
                        {
                            this.extraRate = 100 - this.baseRate;
                        }
                    }
                    if(GameCanvas.fireKey || GameCanvas.leftSoftKey)
                    {
                        GameCanvas.clearKeys();
                        // The grade must be below maxLevel / 10 in integer division, otherwise the
                        // popup shows code 4.
                        if(this.equipments[this.cursor + this.pageStart].grade < this.equipments[this.cursor + this.pageStart].maxLevel / 10)
                        {
                            if(this.host.roleManager.gold >= calcCost(this.equipments[this.cursor + this.pageStart].baseCost, this.equipments[this.cursor + this.pageStart].grade) + 100 * this.extraRate)
                            {
                                if(this.host.roleManager.crystals > 0)
                                {
                                    // The cost is charged and a crystal spent before the roll, so
                                    // both are lost on a failed roll.
                                    this.host.roleManager.gold -= calcCost(this.equipments[this.cursor + this.pageStart].baseCost, this.equipments[this.cursor + this.pageStart].grade) + 100 * this.extraRate;
                                    this.host.roleManager.crystals--;
                                    if(ResourceLoader.rollChance(this.baseRate + this.extraRate, 100))
                                    {
                                        this.host.roleManager.inventory.enhanceItem(this.equipments[this.cursor + this.pageStart].baseId, this.equipments[this.cursor + this.pageStart].grade);
                                        this.resultCode = 0;
                                        this.mode = 2;
                                        return;
                                    } else
                                    {
                                        this.resultCode = 1;
                                        this.mode = 2;
                                        return;
                                    }
                                } else
                                {
                                    // Unlike the weapon page, these rejection paths leave
                                    // extraRate as set until the popup closes.
                                    this.resultCode = 3;
                                    this.mode = 2;
                                    return;
                                }
                            } else
                            {
                                this.resultCode = 2;
                                this.mode = 2;
                                return;
                            }
                        } else
                        {
                            this.resultCode = 4;
                            this.mode = 2;
                            return;
                        }
                    }
                } else
                if(this.mode == 2 && (GameCanvas.fireKey || GameCanvas.leftSoftKey))
                {
                    GameCanvas.clearKeys();
                    // Only on the equipment page, closing the not-enough-gold popup also sets
                    // host.count to 42 and boxState to 5 and calls host.setState(31). The local
                    // resets below still run afterwards.
                    if(this.resultCode == 2)
                    {
                        this.host.count = 42;
                        GameCanvas.boxState = 5;
                        this.host.setState(31);
                    }
                    this.mode = 0;
                    this.resultCode = 0;
                    this.extraRate = 0;
                    // Rebuilds the equipment list so a changed grade shows, then returns the
                    // selection to the top of the list.
                    this.loadEquipments();
                    this.cursor = 0;
                    this.pageStart = 0;
                    this.menuIndex = 0;
                    this.highlightRow = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Gets the weapons from collectEquipsByType(0). Each row is built from the first three entries
     * of a matchingEquips record. If there are none, weapons stays null and descLines keeps its old
     * value.
     */
    private void loadWeapons()
    {
        try
        {
            // collectEquipsByType(0) fills inventory.matchingEquips as a side effect, and that
            // array is read right after.
            this.host.roleManager.inventory.collectEquipsByType(0);
            // Cleared first, so a null matchingEquips leaves weapons null instead of holding the
            // previous list.
            this.weapons = null;
            if(this.host.roleManager.inventory.matchingEquips != null)
            {
                this.weapons = new EquipStats[this.host.roleManager.inventory.matchingEquips.length];
                for(int i = 0; i < this.host.roleManager.inventory.matchingEquips.length; i++)
                {
                    // Each row is built from entries 0, 1 and 2 of one matchingEquips record.
                    this.weapons[i] = new EquipStats(this.host.roleManager.inventory.matchingEquips[i][0], this.host.roleManager.inventory.matchingEquips[i][1], this.host.roleManager.inventory.matchingEquips[i][2]);
                }

                this.descLines = null;
                // Ticker state is reset so the new description starts from its first line, held
                // still.
                this.scrollLine = 0;
                this.scrollOffset = 0;
                this.scrollTick = 0;
                // This reads cursor + pageStart before the caller resets them. An empty
                // matchingEquips array would throw here, and the catch below would log it.
                this.descLines = ResourceLoader.wrapText(this.weapons[this.cursor + this.pageStart].description, 100);
                return;
            }
        }
        catch(Exception e)
        {
            // A failure is only logged. weapons may be left as the new array with some rows
            // unfilled, or null.
            ResourceLoader.log(new StringBuffer("创建所有武器出错").append(e).toString());
        }
    }

    /**
     * Rebuilds equipments from the inventory records of type 4 and loads the description of the
     * item at cursor + pageStart. A null matchingEquips leaves equipments null and descLines as it
     * was.
     */
    private void loadEquipments()
    {
        try
        {
            this.host.roleManager.inventory.collectEquipsByType(4);
            // Cleared first, so a null result leaves no stale list behind.
            this.equipments = null;
            if(this.host.roleManager.inventory.matchingEquips != null)
            {
                this.equipments = new EquipStats[this.host.roleManager.inventory.matchingEquips.length];
                for(int i = 0; i < this.host.roleManager.inventory.matchingEquips.length; i++)
                {
                    this.equipments[i] = new EquipStats(this.host.roleManager.inventory.matchingEquips[i][0], this.host.roleManager.inventory.matchingEquips[i][1], this.host.roleManager.inventory.matchingEquips[i][2]);
                }

                this.descLines = null;
                this.scrollLine = 0;
                this.scrollOffset = 0;
                this.scrollTick = 0;
                // Uses cursor + pageStart as they stand before the caller resets them. An empty
                // array throws here and the catch below logs it.
                this.descLines = ResourceLoader.wrapText(this.equipments[this.cursor + this.pageStart].description, 100);
                return;
            }
        }
        catch(Exception e)
        {
            ResourceLoader.log(new StringBuffer("创建所有装备出错").append(e).toString());
        }
    }

    // Base success chance in percent for the item's current level
    private static int calcRate(int level)
    {
        int rate = 0;
        // Grades 0 to 4, and negative ones, get 100, so no extra points can be bought for them.
        if(level <= 4)
        {
            rate = 100;
        } else
        if(level == 5)
        {
            rate = 80;
        } else
        if(level == 6)
        {
            rate = 70;
        } else
        if(level == 7)
        {
            // Grades above 7 keep the initial 0, which lets extraRate rise to the full 100.
            rate = 60;
        }
        return rate;
    }

    /**
     * Draws one list row: icon cell, label cell and value cell. The row whose index equals
     * highlightRow, a position on screen rather than in the list, gets the highlight colours.
     */
    private void drawItemRow(Graphics graphics, int x, int y, int index, String label, Image icon, int iconIndex, int value)
    {
        // Both branches draw the same three boxes, icon, label and value; only the box and label
        // colours differ for the highlighted row.
        if(this.highlightRow != index)
        {
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x, y, 19, 20, 3756386, 3756386, 11450269, 3756386);
            graphics.setClip(x + 2, y + 2, 15, 16);
            // The clip on the 15x16 cell shows one icon of the strip; iconIndex * 15 shifts the
            // right cell into it.
            graphics.drawImage(icon, x + 2 - iconIndex * 15, y + 2, 0);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 3756386, 3756386, 11450269, 3756386);
            graphics.setColor(16173168);
            // The label is centred at x + 60 over the 79-wide box that starts at x + 21.
            graphics.drawString(label, x + 15 + 4 + 2 + 39, y + 2, 17);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 3756386, 3756386, 11450269, 3756386);
            graphics.setColor(16777215);
            // The value, the item's price field, is centred at x + 121 over the 38-wide box that
            // starts at x + 102.
            graphics.drawString(new StringBuffer().append(value).toString(), x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            // The clip is restored to the whole 240x320 screen so later drawing is not confined to
            // this row.
            graphics.setClip(0, 0, 240, 320);
        } else
        {
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x, y, 19, 20, 12484957, 12484957, 3756386, 11450269);
            graphics.setClip(x + 2, y + 2, 15, 16);
            graphics.drawImage(icon, x + 2 - iconIndex * 15, y + 2, 0);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 12484957, 12484957, 3756386, 11450269);
            graphics.setColor(16772265);
            graphics.drawString(label, x + 15 + 4 + 2 + 39, y + 2, 17);
            ResourceLoader.resetClip(graphics);
            ResourceLoader.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 12484957, 12484957, 3756386, 11450269);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append(value).toString(), x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Drops the lists, images and description, then asks for garbage collection. After this,
     * render would reach images[6] on the list pages as a null array, so render should not run
     * again on this instance.
     */
    public final void release()
    {
        this.weapons = null;
        this.equipments = null;
        this.images = null;
        this.itemIcon = null;
        this.descLines = null;
        System.gc();
    }
}
