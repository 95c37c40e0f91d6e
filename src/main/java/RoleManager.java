import java.io.DataInputStream;

public final class RoleManager {
    private int[][] baseStats;
    public static final byte[][] skillIds = {
            {0, 1, 2, 3, 4, 5},
            {6, 7, 8, 9, 10},
            {11, 12, 13, 14, 15, 16},
            {17, 18, 19, 20, 21, 22},
            {23, 24, 25, 26, 27},
    };

    public int[][] skillLevels;
    String[] roleNames;
    // 每个角色一行：编号、等级、攻击、防御、暴击、速度，之后为四件装备的类型与等级
    int[][] roleInfo;
    public EquipStats[][] equipSlots;
    public EquipStats[] activeEffects;
    public int[][] pendingEffects;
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

    public Inventory battle = null;
    int reserveBonus = 0;
    int spareCounter = 0;
    int bonusAttack = 0;
    int bonusDefense = 0;
    int bonusSpeed = 0;
    int bonusCritical = 0;
    int[] slotRoles;
    int[] teamMembers;
    public SkillInfo[][] skillEffects;
    public static final int[][] skillCodes;

    static {
        skillCodes = new int[][]{{0, 0}, {1, 0}, {1, 1}, {1, 2}, {1, 5}, {1, 6}, {1, 7}, {1, 10}, {1, 13}, {1, 14}, {1, 19}, {1, 17}, {1, 18}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 10}, {2, 11}, {2, 12}, {2, 13}, {2, 14}, {2, 15}, {2, 18}, {2, 19}, {2, 20}, {2, 21}, {2, 22}, {2, 23}, {2, 27}, {2, 28}, {2, 29}, {2, 30}, {2, 31}, {2, 32}, {2, 38}, {2, 39}, {2, 40}, {2, 41}, {2, 42}, {2, 47}, {2, 48}, {2, 49}, {3, 0}};
        defaultState = new int[]{0, 0, 1};
    }

    public static int[] defaultState;

    RoleManager() {
        // Holds three battle slots of role ids, where -1 means empty. Role 0 always starts in the
        // first slot.
        slotRoles = new int[]{0, -1, -1};
        teamMembers = null;
        skillEffects = null;
        // 初始属性
        initData();
    }

    /**
     * 初始化角色数据
     **/
    private void initData() {
        baseStats = new int[5][25];
        roleNames = new String[5];
        // Starts with one row, for role 0. addRole grows it one row per role that joins.
        roleInfo = new int[1][14];
        skillEffects = new SkillInfo[5][1];
        int i;
        loadRoleData("/role_data", i = 0);

        // 技能等级
        skillLevels = new int[skillIds.length][];
        for (i = 0; i < skillIds.length; i++) {
            skillLevels[i] = new int[skillIds[i].length];
        }

        for (i = 0; i < skillIds.length; i++) {
            for (int j = 0; j < skillIds[i].length; j++) {
                // Every role begins with only its first skill learned, at level 0. The value -1
                // means not yet learned.
                if (j == 0) {
                    skillLevels[i][j] = 0;
                } else {
                    skillLevels[i][j] = -1;
                }
            }
        }

        for (i = 0; i < skillIds.length; i++) {
            refreshSkillList(i);
        }

        slotRoles[0] = 0;
        equipSlots = new EquipStats[1][4];
        for (i = 0; i < equipSlots[0].length; i++) {
            equipSlots[0][i] = new EquipStats(-1, -1, 0);
        }

        roleInfo[0][0] = 0;
        roleInfo[0][1] = 0;
        roleInfo[0][2] = getTotalAttack(0);
        roleInfo[0][3] = getTotalDefense(0);
        roleInfo[0][4] = 0;
        roleInfo[0][5] = 0;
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
        battle = new Inventory();
    }

    /**
     * Appends one row to roleInfo and one to equipSlots. The new role starts at level 0 with empty
     * slots and is also added to the team list. Calling it for a role that already has a row adds
     * a duplicate row, and indexOfRole only ever finds the first.
     */
    public final void addRole(int roleId) {
        int i;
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
        for (i = 0; i < equipSlots[0].length; i++) {
            equipSlots[oldSlots.length][i] = new EquipStats(-1, -1, 0);
        }
        // baseStats is indexed by role id, not by row, so the stats are loaded into the row for
        // roleId. That row must exist, which means 0 to 4.
        i = roleId;
        loadRoleData("/role_data", i);
        // The id column has to be written before getTotalAttack runs, because that method locates
        // the row through indexOfRole.
        roleInfo[oldInfo.length][0] = roleId;
        roleInfo[oldInfo.length][1] = 0;
        roleInfo[oldInfo.length][2] = getTotalAttack(i);
        roleInfo[oldInfo.length][3] = getTotalDefense(i);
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
        addTeamMember(roleId);
    }

    public final void equipItem(int roleId, int slot, int itemType, int tier) {
        int idx;
        try {
            // If roleId is not in the team, idx is -1 and the next array access throws. The catch
            // below only logs that exception, so the call changes nothing except any inventory
            // removal already done.
            idx = indexOfRole(roleId);
            // The new item is taken out of the inventory before the old one is returned. Passing a
            // negative type or tier unequips the slot without consuming anything.
            if (itemType >= 0 && tier >= 0) {
                battle.removeEquipStack(battle.findEquipIndex(itemType, tier), 1);
            }
            // Roles use four equip slots, stored as type/tier pairs starting at column 6. Slot 2,
            // for example, uses columns 10 and 11. The old item goes back to the inventory only
            // when both its type and tier are non-negative, meaning a real item was worn.
            if (roleInfo[idx][6 + slot * 2] >= 0) {
                if (roleInfo[idx][6 + 1 + slot * 2] >= 0) {
                    battle.addEquipStack(roleInfo[idx][6 + slot * 2], roleInfo[idx][6 + 1 + slot * 2], 1);
                }
            }
            roleInfo[idx][6 + slot * 2] = itemType;
            roleInfo[idx][6 + 1 + slot * 2] = tier;
            equipSlots[idx][slot] = null;
            // The EquipStats cache is rebuilt from roleInfo after the write, so the two stay in
            // step. The stat totals only count a slot whose cached entry matches the type and tier
            // held in roleInfo.
            equipSlots[idx][slot] = new EquipStats(roleInfo[idx][6 + slot * 2], roleInfo[idx][6 + 1 + slot * 2], 0);
            return;
        } catch (Exception ex) {
            ResourceLoader.log(new StringBuffer("主角类换装备函数出错").append(ex).toString());
        }
    }

    /**
     * Rebuilds every cached slot from roleInfo. Use it after roleInfo is replaced as a whole, for
     * example when a save is loaded, since only then can the two disagree.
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
        // Returns {-1, -1} when nothing changed. When several skills change in one call, the
        // result reports only the last one visited.
        int upgradeResult = -1;
        int upgradeSkill = -1;
        int expReq = getLevel(roleId);
        // roleId is used straight as the index into skillIds and skillLevels, so it must be 0 to
        // 4.
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            SkillInfo si = new SkillInfo(skillIds[roleId][i], skillLevels[roleId][i]);
            // Skill id 5 stays locked until GameCanvas.cutsceneDone is set, however high the
            // role's level is.
            if (skillIds[roleId][i] == 5 && !GameCanvas.cutsceneDone) {
                continue;
            } else {
                // Here duration is the level at which the skill is learned. Reaching exactly that
                // level teaches it at skill level 0.
                if (expReq == si.duration) {
                    if (skillLevels[roleId][i] == -1) {
                        upgradeResult = 0;
                        upgradeSkill = i;
                        skillLevels[roleId][i] = 0;
                    }
                } else if (expReq > si.duration) {
                    if (skillLevels[roleId][i] == -1) {
                        upgradeResult = 0;
                        upgradeSkill = i;
                        skillLevels[roleId][i] = 0;
                    }

                    // Role 0 and the sixth skill of any role never go past skill level 0. For the
                    // others, skill level is (level - duration) / range, capped at cooldown. For
                    // example, duration 5 and range 3 at role level 11 give skill level 2.
                    if (roleId != 0 && i != 5) {
                        // An upgrade is reported only when the level falls exactly on the next
                        // step. Levels jumped past in one change raise the skill level without
                        // being reported.
                        if (expReq == si.duration + (skillLevels[roleId][i] + 1) * si.range) {
                            upgradeResult = 1;
                            upgradeSkill = i;
                        }

                        skillLevels[roleId][i] = (expReq - si.duration) / si.range;
                        if (skillLevels[roleId][i] > si.cooldown) {
                            skillLevels[roleId][i] = si.cooldown;
                        }
                    }
                }
            }
            // Runs on every pass through the loop, so skillEffects always matches skillLevels,
            // even for skipped skills.
            refreshSkillList(roleId);
        }

        final int[] result;
        (result = new int[2])[0] = upgradeResult;
        result[1] = upgradeSkill;

        return result;
    }

    /**
     * 重建已习得技能列表
     **/
    public final void refreshSkillList(int roleId) {
        // Holds only the learned skills, meaning those with level >= 0, in skillIds order.
        // Positions in skillEffects therefore differ from positions in skillLevels.
        int count;
        count = 0;
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            if (skillLevels[roleId][i] >= 0) {
                count++;
            }
        }
        int pos = 0;
        skillEffects[roleId] = null;
        skillEffects[roleId] = new SkillInfo[count];
        for (int i = 0; i < skillLevels[roleId].length; i++) {
            if (skillLevels[roleId][i] >= 0) {
                skillEffects[roleId][pos++] = new SkillInfo(skillIds[roleId][i], skillLevels[roleId][i]);
            }
        }
    }

    /**
     * Lists the distinct inventory items the role could put into the given slot, leaving out the
     * item already worn there. Slot 0 also requires the item's classType to equal the role's
     * baseStats column 8. activeEffects is null when there are no candidates.
     */
    public final void refreshEffects(int slot, int roleId) {
        pendingEffects = null;
        int roleIndex = indexOfRole(roleId);
        if (battle.equipItems != null) {
            for (int i = 0; i < battle.equipItems.length; i++) {
                if (slot == 0) {
                    if (battle.equipItems[i].slotType != slot || battle.equipItems[i].classType != getBaseLimit(roleId)
                            || battle.equipItems[i].requiredLevel > roleInfo[roleIndex][1]) {
                        continue;
                    }
                    if (battle.equipItems[i].baseId != roleInfo[roleIndex][6 + slot * 2]
                            || battle.equipItems[i].grade != roleInfo[roleIndex][6 + 1 + slot * 2]) {
                        addPendingEffect(battle.equipItems[i].baseId, battle.equipItems[i].grade);
                    }
                } else {
                    if (battle.equipItems[i].slotType != slot || battle.equipItems[i].requiredLevel > roleInfo[roleIndex][1]) {
                        continue;
                    }
                    if (battle.equipItems[i].baseId != roleInfo[roleIndex][6 + slot * 2]
                            || battle.equipItems[i].grade != roleInfo[roleIndex][6 + 1 + slot * 2]) {
                        addPendingEffect(battle.equipItems[i].baseId, battle.equipItems[i].grade);
                    }
                }
            }
        }

        if (pendingEffects != null) {
            activeEffects = null;
            activeEffects = new EquipStats[pendingEffects.length];
            for (int i = 0; i < pendingEffects.length; i++) {
                activeEffects[i] = new EquipStats(pendingEffects[i][0], pendingEffects[i][1], 0);
            }
        } else {
            activeEffects = null;
        }

    }

    /**
     * The team array shrinks by one and the gap closes up. Only the first battle slot holding the
     * role is cleared. A role not in the team leaves the team array unchanged.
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
            for (int i = 0; i < slotRoles.length; i++) {
                if (slotRoles[i] == roleId) {
                    slotRoles[i] = -1;
                    return;
                }
            }
        }
    }

    /**
     * Adding a role already in the team does nothing. Otherwise the role is appended and takes the
     * first free battle slot, if any; with all three slots full, it is only in the team list.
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


    public final int findSlot(int roleId) {
        for (int i = 0; i < slotRoles.length; i++) {
            if (slotRoles[i] == roleId) {
                return i;
            }
        }
        return -1;
    }

    public final int getBaseLimit(int roleId) {
        // baseStats rows are indexed by role id, as loadRoleData fills them.
        return baseStats[roleId][8];
    }

    /**
     * Uses drug item baseIndex + offset on the team member at position member. With effectType 0
     * and both percents at 100, attack and defense return to full and crit rate to 100. Otherwise
     * each stat rises by total * percent / 100 + bonus, capped at the total. For example, a total
     * of 200, 25 percent and a bonus of 10 add 60.
     */
    public final void applyEffect(int member, int baseIndex, int offset) {
        if (battle.drugItems[baseIndex + offset].effectType == 0) {
            if (battle.drugItems[baseIndex + offset].hpPercent > 0 && battle.drugItems[baseIndex + offset].mentalPercent > 0) {
                if (battle.drugItems[baseIndex + offset].hpPercent == 100 && battle.drugItems[baseIndex + offset].mentalPercent == 100) {
                    setAttack(teamMembers[member], getTotalAttack(teamMembers[member]));
                    setDefense(teamMembers[member], getTotalDefense(teamMembers[member]));
                    setCritRate(teamMembers[member], 100);
                } else {
                    setAttack(teamMembers[member],
                            addCapped(getAttack(teamMembers[member]),
                                    (getTotalAttack(teamMembers[member]) * battle.drugItems[baseIndex + offset].hpPercent) / 100
                                            + battle.drugItems[baseIndex + offset].hpFlat,
                                    getTotalAttack(teamMembers[member])));
                    setDefense(teamMembers[member],
                            addCapped(getDefense(teamMembers[member]),
                                    (getTotalDefense(teamMembers[member]) * battle.drugItems[baseIndex + offset].mentalPercent) / 100
                                            + battle.drugItems[baseIndex + offset].mentalFlat,
                                    getTotalDefense(teamMembers[member])));
                }
            } else if (getAttack(teamMembers[member]) > 0) {
                if (battle.drugItems[baseIndex + offset].hpPercent > 0 && battle.drugItems[baseIndex + offset].mentalPercent == 0) {
                    setAttack(teamMembers[member],
                            addCapped(getAttack(teamMembers[member]),
                                    (getTotalAttack(teamMembers[member]) * battle.drugItems[baseIndex + offset].hpPercent) / 100
                                            + battle.drugItems[baseIndex + offset].hpFlat,
                                    getTotalAttack(teamMembers[member])));
                } else if (battle.drugItems[baseIndex + offset].hpPercent == 0
                        && battle.drugItems[baseIndex + offset].mentalPercent > 0) {
                    setDefense(teamMembers[member],
                            addCapped(getDefense(teamMembers[member]),
                                    (getTotalDefense(teamMembers[member]) * battle.drugItems[baseIndex + offset].mentalPercent)
                                            / 100 + battle.drugItems[baseIndex + offset].mentalFlat,
                                    getTotalDefense(teamMembers[member])));
                }
            }
        } else if (battle.drugItems[baseIndex + offset].effectType == 1) {
            setCritRate(teamMembers[member], addCapped(getCritRate(teamMembers[member]),
                    battle.drugItems[baseIndex + offset].hpPercent, 100));
        }
    }

    /**
     * Returns at most max. If current is already above max, the result is pulled back down to max.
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
     * Adds the pair only if the same kind and value are not already in the list, so each candidate
     * item appears once.
     */
    private void addPendingEffect(int kind, int value) {
        int i;
        boolean found = false;
        int[][] newPending;
        if (pendingEffects == null) {
            pendingEffects = new int[1][2];
            pendingEffects[0][0] = kind;
            pendingEffects[0][1] = value;
        } else {
            for (i = 0; i < pendingEffects.length; i++) {
                if (pendingEffects[i][0] == kind && pendingEffects[i][1] == value) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newPending = new int[pendingEffects.length][pendingEffects[0].length];
                for (i = 0; i < newPending.length; i++) {
                    for (int j = 0; j < newPending[0].length; j++) {
                        newPending[i][j] = pendingEffects[i][j];
                    }
                }
                pendingEffects = null;
                pendingEffects = new int[newPending.length + 1][newPending[0].length];
                for (i = 0; i < newPending.length; i++) {
                    for (int j = 0; j < newPending[0].length; j++) {
                        pendingEffects[i][j] = newPending[i][j];
                    }
                }
                pendingEffects[newPending.length][0] = kind;
                pendingEffects[newPending.length][1] = value;
            }
        }
    }

    /**
     * Returns the first cached slot holding this type and tier, or -1 when the item is empty. Two
     * identical items worn together both resolve to the first slot, so that slot's stats are
     * counted twice.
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
     * Returns -1 for an unknown id. Every getter and setter then indexes with -1 and throws.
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
     * Attack and defense are reset to their full totals, and skills are recalculated for the new
     * level. setLevel changes the level alone.
     */
    public final void changeLevel(int roleId, int level) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][1] = level;
        setAttack(roleId, getTotalAttack(roleId));
        setDefense(roleId, getTotalDefense(roleId));
        upgradeSkills(roleInfo[roleIndex][0]);
    }

    public final void setLevel(int roleId, int level) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][1] = level;
    }

    public final int getAttack(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][2];
    }

    public final void setAttack(int roleId, int attack) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][2] = attack;
    }

    public final int getDefense(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][3];
    }

    public final void setDefense(int roleId, int defense) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][3] = defense;
    }

    public final int getCritRate(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][4];
    }

    public final void setCritRate(int roleId, int critical) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][4] = critical;
    }

    public final int getSpeed(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return roleInfo[roleIndex][5];
    }

    public final void setSpeed(int roleId, int speed) {
        int roleIndex = indexOfRole(roleId);
        roleInfo[roleIndex][5] = speed;
    }

    /**
     * The exp a level-up needs; the exp gathered towards it is kept through getSpeed/setSpeed.
     */
    public final int getExpToLevel(int roleId) {
        int roleIndex = indexOfRole(roleId);
        // This is 4 * (level + 1)^2. Level 0 needs 4, and level 9 needs 400.
        return  ((1 + roleInfo[roleIndex][1]) * (1 + roleInfo[roleIndex][1])) << 2;
    }

    /**
     * Chance in percent that an attack on the role misses: column 0 of its data row plus the level
     * times column 19, the two columns no other stat reads.
     */
    public final int getDodgeChance(int roleId) {
        int roleIndex = indexOfRole(roleId);
        return baseStats[roleId][0] + roleInfo[roleIndex][1] * baseStats[roleId][19];
    }

    /**
     * 全部攻击力
     **/
    public final int getTotalAttack(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][4] + roleInfo[roleIndex][1] * baseStats[roleId][15];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                total += equipSlots[roleIndex][tier].getAttack();
            }
        }

        return total + bonusAttack;
    }

    public final int getTotalDefense(int roleId) {
        int tier;
        int slot = 0;
        int roleIndex = indexOfRole(roleId);
        slot += baseStats[roleId][5] + roleInfo[roleIndex][1] * baseStats[roleId][16];
        for (int i = 0; i < 4; i++) {
            if ((tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0) {
                slot += equipSlots[roleIndex][tier].getDefense();
            }
        }

        return slot + bonusDefense;
    }


    public final int getTotalHp(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][1] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                total += equipSlots[roleIndex][tier].getHp();
            }
        }
        return total;
    }


    public final int getTotalMp(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        // MP growth reads column 13, the same column that HP growth uses.
        total += baseStats[roleId][2] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                total += equipSlots[roleIndex][tier].getMp();
            }
        }

        return total;
    }


    public final int getTotalSpeed(int roleId) {
        int total = 0;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][3] + roleInfo[roleIndex][1] * baseStats[roleId][14];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                total += equipSlots[roleIndex][tier].getSpeed();
            }
        }

        return total + bonusSpeed;
    }


    public final int getTotalHit(int roleId) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][6] + roleInfo[roleIndex][1] * baseStats[roleId][17];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                e = equipSlots[roleIndex][tier];
                total += e.baseHit + e.grade * e.hitPerTier;
            }
        }
        // The hit total has bonusCritical added to it.
        return total + bonusCritical;
    }


    public final int getTotalDamage(int roleId) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][7] + roleInfo[roleIndex][1] * baseStats[roleId][18];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0) {
                e = equipSlots[roleIndex][tier];
                total += e.baseDamage + e.grade * e.damagePerTier;
            }
        }

        return total;
    }


    /**
     * Gives the attack the role would have if skipSlot held the given item instead. A negative
     * itemType previews an empty slot. The shared bonusAttack is not included, so the result can
     * differ from getTotalAttack.
     */
    public final int previewAttack(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][4] + roleInfo[roleIndex][1] * baseStats[roleId][15];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][tier].getAttack();
            }
        }
        if (itemType >= 0) {
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getAttack();
        }

        return total;
    }


    public final int previewDefense(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int tier;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][5] + roleInfo[roleIndex][1] * baseStats[roleId][16];
        for (int i = 0; i < 4; i++) {
            tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][tier].getDefense();
            }
        }

        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.getDefense();
        }
        return total;
    }

    public final int previewHp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int tier;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][1] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][tier].getHp();
            }
        }
        if (itemType >= 0) {
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getHp();
        }
        return total;
    }

    public final int previewMp(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats e;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][2] + roleInfo[roleIndex][1] * baseStats[roleId][13];
        for (int i = 0; i < 4; i++) {
            int tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2], roleInfo[roleIndex][6 + 1 + i * 2]);
            if (tier >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][tier].getMp();
            }
        }

        if (itemType >= 0) {
            e = new EquipStats(itemType, itemTier, 1);
            total += e.getMp();
        }

        return total;
    }

    public final int previewSpeed(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][3] + roleInfo[roleIndex][1] * baseStats[roleId][14];
        for (int i = 0; i < 4; i++) {
            int tier;
            if ((tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                total += equipSlots[roleIndex][tier].getSpeed();
            }
        }
        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.getSpeed();
        }

        return total;
    }

    public final int previewHit(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        int tier;
        EquipStats equip;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][6] + roleInfo[roleIndex][1] * baseStats[roleId][17];
        for (int i = 0; i < 4; i++) {
            if ((tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                equip = equipSlots[roleIndex][tier];
                total += equip.baseHit + equip.grade * equip.hitPerTier;
            }
        }
        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.baseHit + equip.grade * equip.hitPerTier;
        }

        return total;
    }


    public final int previewDamage(int roleId, int skipSlot, int itemType, int itemTier) {
        int total = 0;
        EquipStats equip;
        int tier;
        int roleIndex = indexOfRole(roleId);
        total += baseStats[roleId][7] + roleInfo[roleIndex][1] * baseStats[roleId][18];
        for (int i = 0; i < 4; i++) {
            if ((tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0 && i != skipSlot) {
                equip = equipSlots[roleIndex][tier];
                total += equip.baseDamage + equip.grade * equip.damagePerTier;
            }
        }

        if (itemType >= 0) {
            equip = new EquipStats(itemType, itemTier, 1);
            total += equip.baseDamage + equip.grade * equip.damagePerTier;
        }
        return total;
    }


    public final int getSkillStat(int roleId, int skillIdx) {
        int total = 0;
        EquipStats e;
        int tier;
        int roleIndex = indexOfRole(roleId);
        // Base stats for skill stat skillIdx are in column 9 + skillIdx, and its growth per level
        // is in column 20 + skillIdx. With 25 columns, skillIdx 0 to 4 stays in range.
        total += baseStats[roleId][skillIdx + 9] + roleInfo[roleIndex][1] * baseStats[roleId][skillIdx + 20];
        for (int i = 0; i < 4; i++) {
            if ((tier = findEquipSlot(roleIndex, roleInfo[roleIndex][6 + i * 2],
                    roleInfo[roleIndex][6 + 1 + i * 2])) >= 0) {
                e = equipSlots[roleIndex][tier];
                total += e.baseSkillStats[skillIdx + 0] + e.grade * e.skillStatsPerTier[skillIdx + 0];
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
            // The name is stored before the stream is read, so it is set even when the read later
            // fails. Any exception is only printed, which leaves baseStats for this role partly
            // filled or still zero.
            roleNames[roleId] = ResourceLoader.loadText("role_name", roleId);
            is.readFully(header);
            // Header byte 0 is the record count and byte 1 is the number of values per record;
            // each value takes two bytes, so with 25 values a record is 50 bytes. The record read
            // is selected by roleId, so ids must be below header[0].
            rawData = new byte[header[0]][header[1] << 1];
            for (int i = 0; i < rawData.length; i++) {
                is.readFully(rawData[i]);
            }

            values = new int[rawData[roleId].length];
            for (int i = 0; i < values.length; i++) {
                values[i] = rawData[roleId][i];
            }
            // 每两个字节组成一个数值：前一字节左移 7 位再加后一字节
            for (int i = 0; i < values.length; i++) {
                if (i % 2 == 0) {
                    baseStats[roleId][arrayIdx] = values[i] << 7;
                }

                if (i % 2 == 1) {
                    baseStats[roleId][arrayIdx] += values[i];
                    arrayIdx++;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { is.close(); } catch (Exception ex) { }
        }
    }
}
