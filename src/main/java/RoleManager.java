/*
 * Keeps the party's role state: per-role base stats loaded from a resource, a roleInfo table with
 * one row per joined role, the equipment worn in each row, skill levels with the lists of learned
 * skills, the team list, three battle slots and the inventory. Arrays indexed by role id
 * (baseStats, roleNames, skillLevels, learnedSkills) live beside arrays indexed by the row that
 * indexOfRole finds for that id (roleInfo, equipSlots). Each stat getter adds a base column, the
 * level times a growth column, and the contributions of the items whose type and tier are written
 * in the role's roleInfo row and found in equipSlots. The preview getters give the same totals
 * with one slot swapped for another item. A role's baseStats row must be filled by loadRoleData
 * before its stats are read, and its id must be in roleInfo column 0 before any lookup by id.
 */
import java.io.DataInputStream;

public final class RoleManager {
    /**
     * Five rows, one per role id, of 25 columns filled by loadRoleData; the getters read pairs
     * such as column 4 with growth column 15, as base plus level times growth.
     */
    private int[][] baseStats;
    /**
     * Row index is the role id, used directly by upgradeSkills and refreshSkillList; the ids run
     * from 0 to 27 across rows of 6, 5, 6, 6 and 5 entries.
     */
    public static final byte[][] skillIds = {
            {0, 1, 2, 3, 4, 5},
            {6, 7, 8, 9, 10},
            {11, 12, 13, 14, 15, 16},
            {17, 18, 19, 20, 21, 22},
            {23, 24, 25, 26, 27},
    };

    /**
     * Same shape as skillIds; -1 marks a skill not yet learned, any value of 0 or more is its
     * current skill level.
     */
    public int[][] skillLevels;
    /**
     * Indexed by role id; loadRoleData fills the entry for the role it loads.
     */
    String[] roleNames;
    // 每个角色一行：编号、等级、生命、真气、怒气、经验，之后为四件装备的类型与等级
    int[][] roleInfo;
    /**
     * Row i holds the EquipStats for the role in roleInfo row i, four slots each, so both arrays
     * must grow and be rebuilt together.
     */
    public EquipStats[][] equipSlots;
    /**
     * Output of collectEquipChoices, built from equipChoiceIds; null when the last call found no
     * candidates.
     */
    public EquipStats[] equipChoices;
    /**
     * Distinct {baseId, grade} pairs gathered by addEquipChoice during collectEquipChoices; reset
     * to null at the start of each call.
     */
    public int[][] equipChoiceIds;
    public static final String[] roleDescriptions;

    static {
        roleDescriptions = new String[]{
                "华山剑宗弟子，剑宗掌门段子羽的爱徒。善于用剑，最终凭独孤九剑独步江湖。为人侠义。",
                "华山剑宗大弟子，剑法精深，外表英俊潇洒，风度翩翩。",
                "华山气宗弟子，掌门陈司南的独生女，虽为女子却在气宗中剑法超群，一般男儿都难以近身。",
                "铁剑帮帮主韩岳峰之女，善于用鞭，身法敏捷，武功自有独到之处。",
                "残剑养女，深得残剑武功精髓，武艺高强，剑法犀利。",
        };
    }

    public Inventory inventory = null;
    int gold = 0;
    int crystals = 0;
    /**
     * These bonus fields belong to the manager, not to a role, so the same amount is added for
     * every role: bonusMaxHp to getMaxHp, bonusMaxMp to getMaxMp, bonusArmor to getArmor and
     * bonusCritical to getMaxDamage.
     */
    int bonusMaxHp = 0;
    int bonusMaxMp = 0;
    int bonusArmor = 0;
    int bonusCritical = 0;
    /**
     * Three battle slots holding role ids, -1 for an empty slot; addTeamMember fills the first
     * empty one and removeTeamMember clears it.
     */
    int[] slotRoles;
    /**
     * Role ids of the team in joining order; applyDrug takes a position in this array, not a role
     * id.
     */
    int[] teamMembers;
    /**
     * One row per role id, rebuilt by refreshSkillList.
     */
    public SkillInfo[][] learnedSkills;
    public static final int[][] rewardCodes;

    static {
        rewardCodes = new int[][]{{0, 0}, {1, 0}, {1, 1}, {1, 2}, {1, 5}, {1, 6}, {1, 7}, {1, 10}, {1, 13}, {1, 14}, {1, 19}, {1, 17}, {1, 18}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 10}, {2, 11}, {2, 12}, {2, 13}, {2, 14}, {2, 15}, {2, 18}, {2, 19}, {2, 20}, {2, 21}, {2, 22}, {2, 23}, {2, 27}, {2, 28}, {2, 29}, {2, 30}, {2, 31}, {2, 32}, {2, 38}, {2, 39}, {2, 40}, {2, 41}, {2, 42}, {2, 47}, {2, 48}, {2, 49}, {3, 0}};
        // Assigned before its declaration line runs; that is legal for an assignment, and because
        // the declaration below has no initializer, this value stays.
        startPosition = new int[]{0, 0, 1};
    }

    public static int[] startPosition;

    RoleManager() {
        // Has to exist before initData runs, because initData writes slotRoles[0].
        slotRoles = new int[]{0, -1, -1};
        teamMembers = null;
        learnedSkills = null;
        // 初始属性
        initData();
    }

    /**
     * 初始化角色数据
     **/
    private void initData() {
        // All five baseStats rows are allocated here, but only row 0 is loaded now; addRole loads
        // the others when a role joins.
        baseStats = new int[5][25];
        roleNames = new String[5];
        roleInfo = new int[1][14];
        // Must exist before the refreshSkillList calls below, which replace learnedSkills[i] for
        // every role.
        learnedSkills = new SkillInfo[5][1];
        int i;
        // Loads row 0 of baseStats, which getMaxHp and getMaxMp read further down.
        loadRoleData("/role_data", 0);

        // 技能等级
        skillLevels = new int[skillIds.length][];
        for (i = 0; i < skillIds.length; i++) {
            skillLevels[i] = new int[skillIds[i].length];
        }

        // Each role starts with its first skill learned at level 0 and all the others unlearned.
        for (i = 0; i < skillIds.length; i++) {
            for (int j = 0; j < skillIds[i].length; j++) {
                if (j == 0) {
                    skillLevels[i][j] = 0;
                } else {
                    skillLevels[i][j] = -1;
                }
            }
        }

        // Builds learnedSkills for all five roles, so every role, even one not yet on the team,
        // has a one-entry list.
        for (i = 0; i < skillIds.length; i++) {
            refreshSkillList(i);
        }

        slotRoles[0] = 0;
        equipSlots = new EquipStats[1][4];
        for (i = 0; i < equipSlots[0].length; i++) {
            equipSlots[0][i] = new EquipStats(-1, -1, 0);
        }

        // Column 0 already holds 0 from the array default, so indexOfRole(0) finds row 0 in
        // getMaxHp. Columns 6 to 13 are still 0 when getMaxHp and getMaxMp run; they are set to -1
        // afterwards.
        roleInfo[0][0] = 0;
        roleInfo[0][1] = 0;
        roleInfo[0][2] = getMaxHp(0);
        roleInfo[0][3] = getMaxMp(0);
        roleInfo[0][4] = 0;
        roleInfo[0][5] = 0;
        // Columns 6 to 13 hold type and tier for slots 0 to 3; -1 means the slot is empty.
        roleInfo[0][6] = -1;
        roleInfo[0][6 + 1] = -1;
        roleInfo[0][6 + 2] = -1;
        roleInfo[0][6 + 3] = -1;
        roleInfo[0][6 + 4] = -1;
        roleInfo[0][6 + 5] = -1;
        roleInfo[0][6 + 6] = -1;
        roleInfo[0][6 + 7] = -1;
        teamMembers = new int[1];
        teamMembers[0] = 0;
        // inventory is created last; the stat calls above only read equipSlots and roleInfo, not
        // the inventory.
        inventory = new Inventory();
    }

    /**
     * Appends one row to roleInfo and to equipSlots for the role, loads its base stats, and puts
     * it on the team. It does not check for an existing row with this id; a second call appends
     * another row, but lookups through indexOfRole keep returning the first one.
     */
    public final void addRole(int roleId) {
        int i;
        // Both tables are grown by copying into a temporary array and then into a new array one
        // row longer; the old rows keep their positions, so row indexes already known stay valid.
        int[][] oldInfo = new int[roleInfo.length][roleInfo[0].length];
        for (i = 0; i < oldInfo.length; i++) {
            for (int j = 0; j < oldInfo[0].length; j++) {
                oldInfo[i][j] = roleInfo[i][j];
            }
        }
        roleInfo = null;
        roleInfo = new int[oldInfo.length + 1][oldInfo[0].length];
        for (i = 0; i < oldInfo.length; i++) {
            for (int j = 0; j < oldInfo[0].length; j++) {
                roleInfo[i][j] = oldInfo[i][j];
            }
        }
        EquipStats[][] oldSlots = new EquipStats[equipSlots.length][equipSlots[0].length];
        for (i = 0; i < oldSlots.length; i++) {
            for (int j = 0; j < oldSlots[0].length; j++) {
                oldSlots[i][j] = equipSlots[i][j];
            }
        }
        equipSlots = null;
        equipSlots = new EquipStats[oldSlots.length + 1][oldSlots[0].length];
        for (i = 0; i < oldSlots.length; i++) {
            for (int j = 0; j < oldSlots[0].length; j++) {
                equipSlots[i][j] = oldSlots[i][j];
            }
        }
        // The new row is at index oldSlots.length and starts with four empty slots, matching the
        // -1 type and tier columns written below.
        for (i = 0; i < equipSlots[0].length; i++) {
            equipSlots[oldSlots.length][i] = new EquipStats(-1, -1, 0);
        }
        // Fills baseStats[roleId], which getMaxHp and getMaxMp need a few lines further down.
        loadRoleData("/role_data", roleId);
        // The id column has to be written before getMaxHp runs, because that method locates
        // the row through indexOfRole.
        roleInfo[oldInfo.length][0] = roleId;
        roleInfo[oldInfo.length][1] = 0;
        roleInfo[oldInfo.length][2] = getMaxHp(roleId);
        roleInfo[oldInfo.length][3] = getMaxMp(roleId);
        roleInfo[oldInfo.length][4] = 0;
        roleInfo[oldInfo.length][5] = 0;
        roleInfo[oldInfo.length][6] = -1;
        roleInfo[oldInfo.length][6 + 1] = -1;
        roleInfo[oldInfo.length][6 + 2] = -1;
        roleInfo[oldInfo.length][6 + 3] = -1;
        roleInfo[oldInfo.length][6 + 4] = -1;
        roleInfo[oldInfo.length][6 + 5] = -1;
        roleInfo[oldInfo.length][6 + 6] = -1;
        roleInfo[oldInfo.length][6 + 7] = -1;
        // Also places the role in the first free battle slot, if one is free.
        addTeamMember(roleId);
    }

    /**
     * Puts the item of itemType and tier into the role's slot; a negative itemType or tier empties
     * the slot. Slot s uses columns 6 + 2s and 7 + 2s, so slot 2 writes columns 10 and 11. One
     * unit of the new item is taken from the inventory, and the old item, if the slot held one, is
     * given back.
     */
    public final void equipItem(int roleId, int slot, int itemType, int tier) {
        int idx;
        try {
            idx = indexOfRole(roleId);
            if (itemType >= 0 && tier >= 0) {
                inventory.removeEquipStack(inventory.findEquipIndex(itemType, tier), 1);
            }
            // The old item is returned only when both its type and its tier are 0 or more, so an
            // empty slot gives nothing back.
            if (roleInfo[idx][6 + slot * 2] >= 0) {
                if (roleInfo[idx][6 + 1 + slot * 2] >= 0) {
                    inventory.addEquipStack(roleInfo[idx][6 + slot * 2], roleInfo[idx][6 + 1 + slot * 2], 1);
                }
            }
            roleInfo[idx][6 + slot * 2] = itemType;
            roleInfo[idx][6 + 1 + slot * 2] = tier;
            // equipSlots is rebuilt from the columns just written, so the stat getters see the new
            // item at once.
            equipSlots[idx][slot] = null;
            equipSlots[idx][slot] = new EquipStats(roleInfo[idx][6 + slot * 2], roleInfo[idx][6 + 1 + slot * 2], 0);
            return;
        } catch (Exception ex) {
            // A role id with no row gives idx -1, and the array access that follows throws; like
            // any other error here, it ends up only in this log line.
            ResourceLoader.log(new StringBuffer("主角类换装备函数出错").append(ex).toString());
        }
    }

    /**
     * Rebuilds every equipSlots row from the type and tier columns of the matching roleInfo row,
     * one row per roleInfo row, for use when roleInfo has been changed without equipItem.
     */
    public final void resetEquips() {
        equipSlots = null;
        equipSlots = new EquipStats[roleInfo.length][4];
        for (int i = 0; i < equipSlots.length; i++) {
            for (int j = 0; j < 4; j++) {
                equipSlots[i][j] = new EquipStats(roleInfo[i][6 + j * 2], roleInfo[i][6 + 1 + j * 2], 0);
            }
        }
    }

    /**
     * 按角色等级计算技能等级
     *
     * @return result[0] 为 0 表示新习得技能，为 1 表示技能升级，-1 表示无变化；result[1] 为对应技能的位置
     **/
    public final int[] upgradeSkills(int roleId) {
        int upgradeResult = -1;
        int upgradeSkill = -1;
        // Level comes from roleInfo through indexOfRole, while skillLevels and skillIds are
        // indexed by roleId directly.
        int level = getLevel(roleId);
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            SkillInfo si = new SkillInfo(skillIds[roleId][i], skillLevels[roleId][i]);
            // Skill id 5 is left unlearned until GameCanvas.cutsceneDone is set, whatever the
            // level.
            if (skillIds[roleId][i] == 5 && !GameCanvas.cutsceneDone) {
                continue;
            } else {
                // Here learnLevel is the level at which the skill is learned. Reaching exactly that
                // level teaches it at skill level 0.
                if (level == si.learnLevel) {
                    if (skillLevels[roleId][i] == -1) {
                        upgradeResult = 0;
                        upgradeSkill = i;
                        skillLevels[roleId][i] = 0;
                    }
                } else if (level > si.learnLevel) {
                    if (skillLevels[roleId][i] == -1) {
                        upgradeResult = 0;
                        upgradeSkill = i;
                        skillLevels[roleId][i] = 0;
                    }

                    // Role 0 and the sixth skill of any role never go past skill level 0. For the
                    // others, skill level is (level - learnLevel) / levelStep, capped at maxLevel. For
                    // example, learnLevel 5 and levelStep 3 at role level 11 give skill level 2.
                    if (roleId != 0 && i != 5) {
                        // Tested before the new level is stored. For example, a skill at level 1
                        // with learnLevel 5 and levelStep 3 is reported as upgraded when the role
                        // level is exactly 5 + 2 * 3 = 11. When several skills change in one call,
                        // the result names only the last one.
                        if (level == si.learnLevel + (skillLevels[roleId][i] + 1) * si.levelStep) {
                            upgradeResult = 1;
                            upgradeSkill = i;
                        }

                        skillLevels[roleId][i] = (level - si.learnLevel) / si.levelStep;
                        if (skillLevels[roleId][i] > si.maxLevel) {
                            skillLevels[roleId][i] = si.maxLevel;
                        }
                    }
                }
            }
            // Runs on every pass through the loop, so learnedSkills always matches skillLevels,
            // even for skipped skills.
            refreshSkillList(roleId);
        }

        return new int[]{upgradeResult, upgradeSkill};
    }

    /**
     * 重建已习得技能列表
     **/
    public final void refreshSkillList(int roleId) {
        // Holds only the learned skills, meaning those with level >= 0, in skillIds order.
        // Positions in learnedSkills therefore differ from positions in skillLevels.
        int count;
        // The first pass counts learned skills so the new array is allocated at exactly that size;
        // with none learned it has length 0.
        count = 0;
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            if (skillLevels[roleId][i] >= 0) {
                count++;
            }
        }
        int pos = 0;
        // The row is replaced by a new array, so a reference taken from learnedSkills earlier does
        // not see the change.
        learnedSkills[roleId] = null;
        learnedSkills[roleId] = new SkillInfo[count];
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            if (skillLevels[roleId][i] >= 0) {
                learnedSkills[roleId][pos++] = new SkillInfo(skillIds[roleId][i], skillLevels[roleId][i]);
            }
        }
    }

    /**
     * Lists the distinct inventory items the role could put into the given slot, leaving out the
     * item already worn there. Slot 0 also requires the item's classType to equal the role's
     * baseStats column 8. equipChoices is null when there are no candidates.
     */
    public final void collectEquipChoices(int slot, int roleId) {
        equipChoiceIds = null;
        // An unknown role gives -1 here, and the roleInfo access below then throws, since nothing
        // in this method catches it.
        int roleIndex = indexOfRole(roleId);
        if (inventory.equipItems != null) {
            for (int i = 0; i < inventory.equipItems.length; i++) {
                if (slot == 0) {
                    // Besides slot and weapon class, items that need a higher level than the
                    // role's current level (column 1) are skipped.
                    if (inventory.equipItems[i].slotType != slot || inventory.equipItems[i].classType != getWeaponClass(roleId)
                            || inventory.equipItems[i].requiredLevel > roleInfo[roleIndex][1]) {
                        continue;
                    }
                    if (inventory.equipItems[i].baseId != roleInfo[roleIndex][6 + slot * 2]
                            || inventory.equipItems[i].grade != roleInfo[roleIndex][6 + 1 + slot * 2]) {
                        // Several inventory entries with the same baseId and grade yield one
                        // choice, because addEquipChoice ignores pairs it already holds.
                        addEquipChoice(inventory.equipItems[i].baseId, inventory.equipItems[i].grade);
                    }
                } else {
                    if (inventory.equipItems[i].slotType != slot || inventory.equipItems[i].requiredLevel > roleInfo[roleIndex][1]) {
                        continue;
                    }
                    if (inventory.equipItems[i].baseId != roleInfo[roleIndex][6 + slot * 2]
                            || inventory.equipItems[i].grade != roleInfo[roleIndex][6 + 1 + slot * 2]) {
                        addEquipChoice(inventory.equipItems[i].baseId, inventory.equipItems[i].grade);
                    }
                }
            }
        }

        // equipChoices is rebuilt only from the pairs gathered in this call; with none it is set
        // to null rather than left from the previous call.
        if (equipChoiceIds != null) {
            equipChoices = null;
            equipChoices = new EquipStats[equipChoiceIds.length];
            for (int i = 0; i < equipChoiceIds.length; i++) {
                equipChoices[i] = new EquipStats(equipChoiceIds[i][0], equipChoiceIds[i][1], 0);
            }
        } else {
            equipChoices = null;
        }

    }

    /**
     * Removes the first entry equal to roleId from teamMembers and clears the first battle slot
     * holding it. For example, team {0, 3, 4} without 3 becomes {0, 4}. Removing the last member
     * leaves an empty array, not null; the role's roleInfo row stays in place.
     */
    public final void removeTeamMember(int roleId) {
        int index;
        boolean found;
        int[] remaining;
        if (teamMembers != null) {
            index = 0;
            found = false;
            for (int i = 0; i < teamMembers.length; i++) {
                if (teamMembers[i] == roleId) {
                    index = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                // Entries before index are copied in place, and those after it move down by one.
                remaining = new int[teamMembers.length - 1];
                for (int i = 0; i < remaining.length; i++) {
                    if (i < index) {
                        remaining[i] = teamMembers[i];
                    } else {
                        remaining[i] = teamMembers[i + 1];
                    }
                }
                teamMembers = null;
                teamMembers = new int[remaining.length];
                for (int i = 0; i < remaining.length; i++) {
                    teamMembers[i] = remaining[i];
                }
            }
            // This slot search runs even when the role was not on the team.
            for (int i = 0; i < slotRoles.length; i++) {
                if (slotRoles[i] == roleId) {
                    slotRoles[i] = -1;
                    return;
                }
            }
        }
    }

    /**
     * Appends roleId to teamMembers and puts it into the first battle slot holding -1. A role
     * already on the team returns at once and gets no slot. When all three slots are taken, the
     * role joins the team without a slot.
     */
    public final void addTeamMember(int roleId) {
        int i;
        if (teamMembers != null) {
            for (i = 0; i < teamMembers.length; i++) {
                if (teamMembers[i] == roleId) {
                    return;
                }
            }
            int[] copy = new int[teamMembers.length];
            for (i = 0; i < teamMembers.length; i++) {
                copy[i] = teamMembers[i];
            }
            teamMembers = null;
            teamMembers = new int[copy.length + 1];
            for (i = 0; i < copy.length; i++) {
                teamMembers[i] = copy[i];
            }
            teamMembers[copy.length] = roleId;
        } else {
            teamMembers = new int[1];
            teamMembers[0] = roleId;
        }
        for (i = 0; i < slotRoles.length; i++) {
            if (slotRoles[i] == -1) {
                slotRoles[i] = roleId;
                return;
            }
        }
    }


    /**
     * Returns the battle slot position of the role, or -1 when it is not in any slot.
     */
    public final int findSlot(int roleId) {
        for (int i = 0; i < slotRoles.length; i++) {
            if (slotRoles[i] == roleId) {
                return i;
            }
        }
        return -1;
    }

    public final int getWeaponClass(int roleId) {
        // baseStats rows are indexed by role id, as loadRoleData fills them.
        return baseStats[roleId][8];
    }

    /**
     * Uses drug item baseIndex + offset on the team member at position member. With effectType 0
     * and both percents at 100, life and 真气 return to full and rage to 100. Otherwise
     * each stat rises by total * percent / 100 + bonus, capped at the total. For example, a total
     * of 200, 25 percent and a bonus of 10 add 60.
     */
    public final void applyDrug(int member, int baseIndex, int offset) {
        // The drug record is found at baseIndex + offset in inventory.drugItems; member indexes
        // teamMembers and gives the role id passed to each getter and setter.
        if (inventory.drugItems[baseIndex + offset].effectType == 0) {
            // The branch for two-stat drugs does not check that life is above 0, so it also acts
            // on a member whose life is 0. A drug whose two percents are both 0 changes nothing.
            if (inventory.drugItems[baseIndex + offset].hpPercent > 0 && inventory.drugItems[baseIndex + offset].mentalPercent > 0) {
                if (inventory.drugItems[baseIndex + offset].hpPercent == 100 && inventory.drugItems[baseIndex + offset].mentalPercent == 100) {
                    setHp(teamMembers[member], getMaxHp(teamMembers[member]));
                    setMp(teamMembers[member], getMaxMp(teamMembers[member]));
                    setRage(teamMembers[member], 100);
                } else {
                    setHp(teamMembers[member],
                            addCapped(getHp(teamMembers[member]),
                                    (getMaxHp(teamMembers[member]) * inventory.drugItems[baseIndex + offset].hpPercent) / 100
                                            + inventory.drugItems[baseIndex + offset].hpFlat,
                                    getMaxHp(teamMembers[member])));
                    setMp(teamMembers[member],
                            addCapped(getMp(teamMembers[member]),
                                    (getMaxMp(teamMembers[member]) * inventory.drugItems[baseIndex + offset].mentalPercent) / 100
                                            + inventory.drugItems[baseIndex + offset].mentalFlat,
                                    getMaxMp(teamMembers[member])));
                }
            } else if (getHp(teamMembers[member]) > 0) {
                // Reached only when the member's life is above 0: a drug with one percent above 0
                // restores only that stat.
                if (inventory.drugItems[baseIndex + offset].hpPercent > 0 && inventory.drugItems[baseIndex + offset].mentalPercent == 0) {
                    setHp(teamMembers[member],
                            addCapped(getHp(teamMembers[member]),
                                    (getMaxHp(teamMembers[member]) * inventory.drugItems[baseIndex + offset].hpPercent) / 100
                                            + inventory.drugItems[baseIndex + offset].hpFlat,
                                    getMaxHp(teamMembers[member])));
                } else if (inventory.drugItems[baseIndex + offset].hpPercent == 0
                        && inventory.drugItems[baseIndex + offset].mentalPercent > 0) {
                    setMp(teamMembers[member],
                            addCapped(getMp(teamMembers[member]),
                                    (getMaxMp(teamMembers[member]) * inventory.drugItems[baseIndex + offset].mentalPercent)
                                            / 100 + inventory.drugItems[baseIndex + offset].mentalFlat,
                                    getMaxMp(teamMembers[member])));
                }
            }
        } else if (inventory.drugItems[baseIndex + offset].effectType == 1) {
            // Rage drugs store their amount in hpPercent, and the result is capped at 100.
            setRage(teamMembers[member], addCapped(getRage(teamMembers[member]),
                    inventory.drugItems[baseIndex + offset].hpPercent, 100));
        }
    }

    /**
     * Adds amount and clamps the sum to max. For example, 180 + 60 with max 200 gives 200. A
     * current value already above max is lowered to max.
     */
    private static int addCapped(int current, int amount, int max) {
        int result;
        if (current + amount >= max) {
            result = max;
        } else {
            result = current + amount;
        }
        return result;
    }

    /**
     * Appends {baseId, grade} to equipChoiceIds unless that pair is already there, growing the
     * array by one row each time through two copies.
     */
    private void addEquipChoice(int baseId, int grade) {
        int i;
        boolean found = false;
        int[][] copy;
        if (equipChoiceIds == null) {
            equipChoiceIds = new int[1][2];
            equipChoiceIds[0][0] = baseId;
            equipChoiceIds[0][1] = grade;
        } else {
            for (i = 0; i < equipChoiceIds.length; i++) {
                if (equipChoiceIds[i][0] == baseId && equipChoiceIds[i][1] == grade) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                copy = new int[equipChoiceIds.length][equipChoiceIds[0].length];
                for (i = 0; i < copy.length; i++) {
                    for (int j = 0; j < copy[0].length; j++) {
                        copy[i][j] = equipChoiceIds[i][j];
                    }
                }
                equipChoiceIds = null;
                equipChoiceIds = new int[copy.length + 1][copy[0].length];
                for (i = 0; i < copy.length; i++) {
                    for (int j = 0; j < copy[0].length; j++) {
                        equipChoiceIds[i][j] = copy[i][j];
                    }
                }
                equipChoiceIds[copy.length][0] = baseId;
                equipChoiceIds[copy.length][1] = grade;
            }
        }
    }

    /**
     * Returns the first slot of the role's equipSlots row that holds the given type and tier, or
     * -1 when equipSlots is null or the type or tier is negative, so an empty slot (-1, -1) never
     * matches.
     */
    private int findEquipSlot(int roleIndex, int itemType, int tier) {
        int slot = -1;
        if (equipSlots != null && itemType >= 0 && tier >= 0) {
            for (int i = 0; i < equipSlots[roleIndex].length; i++) {
                if (equipSlots[roleIndex][i].baseId == itemType && equipSlots[roleIndex][i].grade == tier) {
                    slot = i;
                    break;
                }
            }
        } else {
            slot = -1;
        }
        return slot;
    }


    /**
     * Linear search of column 0 that returns -1 for an id with no row; the getters and setters
     * below use the result as an index without checking it, so an unknown id throws
     * ArrayIndexOutOfBoundsException.
     */
    private int indexOfRole(int roleId) {
        for (int i = 0; i < roleInfo.length; i++) {
            if (roleInfo[i][0] == roleId) {
                return i;
            }
        }
        return -1;
    }

    public final int getLevel(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][1];
    }

    /**
     * Life and 真气 are reset to their full totals, and skills are recalculated for the new
     * level. setLevel changes the level alone.
     */
    public final void changeLevel(int roleId, int level) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][1] = level;
        setHp(roleId, getMaxHp(roleId));
        setMp(roleId, getMaxMp(roleId));
        upgradeSkills(roleInfo[roleIndex][0]);
    }

    public final void setLevel(int roleId, int level) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][1] = level;
    }

    public final int getHp(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][2];
    }

    public final void setHp(int roleId, int hp) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][2] = hp;
    }

    public final int getMp(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][3];
    }

    public final void setMp(int roleId, int mp) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][3] = mp;
    }

    public final int getRage(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][4];
    }

    public final void setRage(int roleId, int rage) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][4] = rage;
    }

    public final int getExp(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][5];
    }

    public final void setExp(int roleId, int exp) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][5] = exp;
    }

    /**
     * The exp a level-up needs; the exp gathered towards it is kept through getExp/setExp.
     */
    public final int getExpToLevel(int roleId) {
        int roleIndex = indexOfRole(roleId);
        // Level 2 needs (2 + 1) * (2 + 1) * 4 = 36; level 0 needs 4.
        return  ((1 + roleInfo[roleIndex][1]) * (1 + roleInfo[roleIndex][1])) << 2;
    }

    /**
     * Chance in percent that an attack on the role misses: column 0 of its data row plus the level
     * times column 19, the two columns no other stat reads.
     */
    public final int getDodgeChance(int roleId) {
        int roleIndex = indexOfRole(roleId);
        // For example, column 0 of 5, level 10 and column 19 of 1 give 15.
        return baseStats[roleId][0] + roleInfo[roleIndex][1] * baseStats[roleId][19];
    }

    /**
     * 全部攻击力
     **/
    public final int getMaxHp(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // The base plus the level times the growth; for example, 100 + 3 * 20 = 160 at level 3.
        // Then each worn item adds its own amount, and finally the shared bonusMaxHp.
        total += baseStats[roleId][4] + roleInfo[roleIndex][1] * baseStats[roleId][15];
        for (int i = 0; i < 4; i++) {
            // Each slot's type and tier from roleInfo are matched against equipSlots, so an item
            // recorded in roleInfo but missing from equipSlots adds nothing.
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                total += equipSlots[roleIndex][slotIndex].getMaxHp();
            }
        }

        return total + bonusMaxHp;
    }

    public final int getMaxMp(int roleId) {
        int slotIndex;
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // Uses column 5 as the base and column 16 as the growth, with bonusMaxMp added at the end.
        total += baseStats[roleId][5] + roleInfo[roleIndex][1] * baseStats[roleId][16];
        for (int i = 0; i < 4; i++) {
            if ((slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0) {
                total += equipSlots[roleIndex][slotIndex].getMaxMp();
            }
        }

        return total + bonusMaxMp;
    }


    public final int getTotalHp(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // Uses column 1 as the base and column 13 as the growth plus equipment, with no shared
        // bonus.
        total += baseStats[roleId][1] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                total += equipSlots[roleIndex][slotIndex].getHp();
            }
        }
        return total;
    }


    public final int getTotalMp(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // Uses column 2 as the base with growth from column 13, then adds equipment, with no
        // shared bonus.
        total += baseStats[roleId][2] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                total += equipSlots[roleIndex][slotIndex].getMp();
            }
        }

        return total;
    }


    public final int getArmor(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // Uses column 3 as the base and column 14 as the growth; equipment and the shared
        // bonusArmor are added after.
        total += baseStats[roleId][3] + roleInfo[roleIndex][1] * baseStats[roleId][14];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                total += equipSlots[roleIndex][slotIndex].getArmor();
            }
        }

        return total + bonusArmor;
    }


    public final int getMaxDamage(int roleId) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][6] + roleInfo[roleIndex][1] * baseStats[roleId][17];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                e = equipSlots[roleIndex][slotIndex];
                // Each item adds its base plus grade times its per-tier step; for example, a base
                // of 30, grade 2 and a step of 5 add 40.
                total += e.baseMaxDamage + e.grade * e.maxDamagePerTier;
            }
        }
        // bonusCritical is added to the maximum only; getMinDamage adds no bonus.
        return total + bonusCritical;
    }


    public final int getMinDamage(int roleId) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        // Uses column 7 as the base and column 18 as the growth, and each item adds baseMinDamage
        // plus grade times minDamagePerTier.
        total += baseStats[roleId][7] + roleInfo[roleIndex][1] * baseStats[roleId][18];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0) {
                e = equipSlots[roleIndex][slotIndex];
                total += e.baseMinDamage + e.grade * e.minDamagePerTier;
            }
        }

        return total;
    }


    /**
     * Gives the max life the role would have if skipSlot held the given item instead. A negative
     * itemType previews an empty slot. The shared bonusMaxHp is not included, so the result can
     * differ from getMaxHp.
     */
    public final int previewMaxHp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][4] + roleInfo[roleIndex][1] * baseStats[roleId][15];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            // The slot being previewed is left out, even when it holds the same item as the
            // preview.
            if (slotIndex >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][slotIndex].getMaxHp();
            }
        }
        if (itemType >= 0) {
            // The preview item is built with a third argument of 1, while worn items in equipSlots
            // are built with 0.
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getMaxHp();
        }

        return total;
    }


    /**
     * Preview of getMaxMp with skipSlot replaced by the given item, or emptied when itemType is
     * negative; bonusMaxMp is not added.
     */
    public final int previewMaxMp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int slotIndex;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][5] + roleInfo[roleIndex][1] * baseStats[roleId][16];
        for (int i = 0; i < 4; i++) {
            slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][slotIndex].getMaxMp();
            }
        }

        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.getMaxMp();
        }
        return total;
    }

    /**
     * Preview of getTotalHp with skipSlot replaced by the given item, or emptied when itemType is
     * negative.
     */
    public final int previewHp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int slotIndex;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][1] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][slotIndex].getHp();
            }
        }
        if (itemType >= 0) {
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getHp();
        }
        return total;
    }

    /**
     * Preview of getTotalMp with skipSlot replaced by the given item, or emptied when itemType is
     * negative.
     */
    public final int previewMp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][2] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (slotIndex >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][slotIndex].getMp();
            }
        }

        if (itemType >= 0) {
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getMp();
        }

        return total;
    }

    /**
     * Preview of getArmor with skipSlot replaced; unlike getArmor, it leaves out bonusArmor.
     */
    public final int previewArmor(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][3] + roleInfo[roleIndex][1] * baseStats[roleId][14];
        for (int i = 0; i < 4; i++) {
            int slotIndex;
            if ((slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][slotIndex].getArmor();
            }
        }
        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.getArmor();
        }

        return total;
    }

    /**
     * Preview of getMaxDamage with skipSlot replaced; unlike getMaxDamage, it leaves out
     * bonusCritical.
     */
    public final int previewMaxDamage(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int slotIndex;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][6] + roleInfo[roleIndex][1] * baseStats[roleId][17];
        for (int i = 0; i < 4; i++) {
            if ((slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                equip = equipSlots[roleIndex][slotIndex];
                total += equip.baseMaxDamage + equip.grade * equip.maxDamagePerTier;
            }
        }
        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.baseMaxDamage + equip.grade * equip.maxDamagePerTier;
        }

        return total;
    }


    /**
     * Preview of getMinDamage with skipSlot replaced by the given item, or emptied when itemType
     * is negative.
     */
    public final int previewMinDamage(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats equip;
        int slotIndex;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][7] + roleInfo[roleIndex][1] * baseStats[roleId][18];
        for (int i = 0; i < 4; i++) {
            if ((slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                equip = equipSlots[roleIndex][slotIndex];
                total += equip.baseMinDamage + equip.grade * equip.minDamagePerTier;
            }
        }

        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.baseMinDamage + equip.grade * equip.minDamagePerTier;
        }
        return total;
    }


    public final int getResistance(int roleId, int kind) {
        int total = 0;
        EquipStats e;
        int slotIndex;
        int roleIndex = indexOfRole(roleId);
        // Base stats for resistance kind are in column 9 + kind, and its growth per level
        // is in column 20 + kind. With 25 columns, kind 0 to 4 stays in range.
        total += baseStats[roleId][kind + 9] + roleInfo[roleIndex][1] * baseStats[roleId][kind + 20];
        for (int i = 0; i < 4; i++) {
            if ((slotIndex = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0) {
                e = equipSlots[roleIndex][slotIndex];
                // Each item adds its base resistance of this kind plus grade times its per-tier
                // step for that kind; no shared bonus applies.
                total += e.baseResistances[kind] + e.grade * e.resistancesPerTier[kind];
            }
        }
        return total;
    }

    /**
     * 加载角色数据
     **/
    public final void loadRoleData(String path, int roleId) {
        byte[][] rawData;
        DataInputStream is = null;
        int[] values;
        int arrayIdx;
        try {
            arrayIdx = 0;
            byte[] header = new byte[2];
            is = new DataInputStream(this.getClass().getResourceAsStream(path));
            roleNames[roleId] = ResourceLoader.loadText("role_name", roleId);
            is.readFully(header);
            // header[0] gives the row count and header[1] the values per row, each stored in two
            // bytes; for example, a header of {5, 25} reads 5 rows of 50 bytes. More than 25
            // values per row overflows baseStats and throws, and so does a roleId at or past the
            // row count; both are caught below.
            rawData = new byte[header[0]][header[1] << 1];
            for (int i = 0; i < rawData.length; i++) {
                is.readFully(rawData[i]);
            }

            values = new int[rawData[roleId].length];
            for (int i = 0; i < values.length; i++) {
                // Java bytes are signed, so a stored byte above 127 becomes negative here and
                // lowers the combined value.
                values[i] = rawData[roleId][i];
            }
            // 每两个字节组成一个数值：前一字节左移 7 位再加后一字节
            for (int i = 0; i < values.length; i++) {
                if (i % 2 == 0) {
                    // For example, the bytes 2 and 10 give 2 * 128 + 10 = 266 in the next column.
                    baseStats[roleId][arrayIdx] = values[i] << 7;
                }

                if (i % 2 == 1) {
                    baseStats[roleId][arrayIdx] += values[i];
                    arrayIdx++;
                }

            }
        } catch (Exception ex) {
            // After a failure, columns not yet written keep their earlier values, which are 0 for
            // a freshly allocated row.
            ex.printStackTrace();
        } finally {
            // Errors from close are ignored, so a failed read is reported only once, by the stack
            // trace above.
            try { is.close(); } catch (Exception ex) { }
        }
    }
}
