/**
 * Keeps equipment and consumables as arrays of numeric stacks and mirrors each array as an array
 * of item objects. equipStacks rows hold baseId, grade and count, and drugStacks rows hold id and
 * count. After each add or remove, the matching item array is rebuilt from the rows, so index i in
 * the item array names row i. Lookups search the item arrays and return indices that the remove
 * methods accept, and enhanceItem chains a lookup, a removal and an add. Arrays grow and shrink by
 * copying, and an inventory with nothing in it is null rather than empty.
 */
public final class Inventory {
    /**
     * Each row is {baseId, grade, count}. The field is null when no equipment is held.
     */
    int[][] equipStacks = null;
    /**
     * Each row is {id, count}. The field is null when no drugs are held.
     */
    int[][] drugStacks = null;
    public EquipStats[] equipItems = null;
    public Drug[] drugItems = null;
    /* package */ int[][] matchingEquips = null;

    /**
     * Looks up the stack whose baseId and grade both match and returns its index into equipItems
     * and equipStacks. The first match wins; -1 when none matches.
     */
    public final int findEquipIndex(int baseId, int grade) {
        int result = -1;
        if (equipItems != null) {
            for (int i = 0; i < equipItems.length; ++i) {
                if (equipItems[i].baseId == baseId && equipItems[i].grade == grade) {
                    result = i;
                    return result;
                }
            }
            return result;
        }

        return result;
    }

    /**
     * Gathers the equipment with status >= 0 into matchingEquips. slotType 0 to 3 selects that
     * exact type; slotType 4 selects every type except 0. Any other slotType leaves matchingEquips
     * null.
     */
    public final void collectEquipsByType(int slotType) {
        try {
            matchingEquips = null;
            if (equipItems == null) {
                return;
            }

            // One buffer is reused for every match. This works because appendMatch copies the
            // values out rather than keeping the array.
            int[] buffer = new int[3];

            for (int i = 0; i < equipItems.length; ++i) {
                // For any given slotType at most one of the five tests can be true, so each item
                // is appended no more than once.
                if (slotType == 0 && equipItems[i].slotType == 0 && equipItems[i].status >= 0) {
                    buffer[0] = equipItems[i].baseId;
                    buffer[1] = equipItems[i].grade;
                    buffer[2] = equipItems[i].count;
                    appendMatch(buffer);
                }

                if (slotType == 1 && equipItems[i].slotType == 1 && equipItems[i].status >= 0) {
                    buffer[0] = equipItems[i].baseId;
                    buffer[1] = equipItems[i].grade;
                    buffer[2] = equipItems[i].count;
                    appendMatch(buffer);
                }

                if (slotType == 2 && equipItems[i].slotType == 2 && equipItems[i].status >= 0) {
                    buffer[0] = equipItems[i].baseId;
                    buffer[1] = equipItems[i].grade;
                    buffer[2] = equipItems[i].count;
                    appendMatch(buffer);
                }

                if (slotType == 3 && equipItems[i].slotType == 3 && equipItems[i].status >= 0) {
                    buffer[0] = equipItems[i].baseId;
                    buffer[1] = equipItems[i].grade;
                    buffer[2] = equipItems[i].count;
                    appendMatch(buffer);
                }

                if (slotType == 4 && equipItems[i].slotType != 0 && equipItems[i].status >= 0) {
                    buffer[0] = equipItems[i].baseId;
                    buffer[1] = equipItems[i].grade;
                    buffer[2] = equipItems[i].count;
                    appendMatch(buffer);
                }
            }

        } catch (Exception ex) {
            // If an exception occurs, matchingEquips keeps the rows appended up to that point.
            ResourceLoader.log("得到包裹中的东西出错" + ex);
        }

    }

    /**
     * Moves one item from grade grade to grade grade + 1. For example, (7, 2) takes one from stack
     * (7, 2) and adds one to (7, 3).
     */
    public final void enhanceItem(int baseId, int grade) {
        try {
            // A negative id or grade skips the removal, but the add at grade + 1 still happens.
            if (baseId >= 0 && grade >= 0) {
                // The removal result is not checked, so the grade + 1 stack is added whether or
                // not a (baseId, grade) stack with at least one item was found.
                removeEquipStack(findEquipIndex(baseId, grade), 1);
            }

            addEquipStack(baseId, grade + 1, 1);
        } catch (Exception ex) {
            ResourceLoader.log("包裹类强化装备函数出错" + ex);
        }

    }

    /**
     * Appends a copy of row as a new last row, growing matchingEquips by one. For example, 2
     * rows grow to 3. Rows keep their order.
     */
    private void appendMatch(int[] row) {
        try {
            if (matchingEquips == null) {
                matchingEquips = new int[1][row.length];

                for (int i = 0; i < row.length; ++i) {
                    matchingEquips[0][i] = row[i];
                }

                return;
            }

            // The old rows are copied out first because matchingEquips is then replaced by a
            // longer array. copy uses row.length columns, so each appended row must be as long as
            // the first.
            int[][] copy = new int[matchingEquips.length][row.length];

            for (int i = 0; i < copy.length; ++i) {
                for (int j = 0; j < copy[i].length; ++j) {
                    copy[i][j] = matchingEquips[i][j];
                }
            }

            matchingEquips = null;
            matchingEquips = new int[copy.length + 1][row.length];

            int i;
            for (i = 0; i < copy.length; ++i) {
                for (int j = 0; j < copy[i].length; ++j) {
                    matchingEquips[i][j] = copy[i][j];
                }
            }

            for (i = 0; i < row.length; ++i) {
                matchingEquips[copy.length][i] = row[i];
            }

            return;
        } catch (Exception ex) {
            ResourceLoader.log("添加数组出错" + ex);
        }

    }

    /**
     * Adds qty to the stack matching (baseId, grade), or appends a new stack at the end when none
     * matches. The equipItems array is then rebuilt, so callers must not hold old EquipStats
     * references.
     */
    public final void addEquipStack(int baseId, int grade, int qty) {
        try {
            boolean found = false;
            int i;
            int[][] copy;
            if (equipStacks != null) {
                for (i = 0; i < equipStacks.length; ++i) {
                    // Matching needs both baseId and grade, so the same item at two grades stays
                    // in two separate stacks.
                    if (equipStacks[i][0] == baseId && equipStacks[i][1] == grade) {
                        equipStacks[i][2] += qty;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    copy = new int[equipStacks.length][3];

                    for (i = 0; i < copy.length; ++i) {
                        for (int j = 0; j < copy[0].length; ++j) {
                            copy[i][j] = equipStacks[i][j];
                        }
                    }

                    equipStacks = null;
                    equipStacks = new int[copy.length + 1][copy[0].length];

                    for (i = 0; i < copy.length; ++i) {
                        for (int j = 0; j < copy[0].length; ++j) {
                            equipStacks[i][j] = copy[i][j];
                        }
                    }

                    equipStacks[copy.length][0] = baseId;
                    equipStacks[copy.length][1] = grade;
                    // The new row starts at zero, so += leaves exactly qty.
                    equipStacks[copy.length][2] += qty;
                }
            } else {
                equipStacks = new int[1][3];
                equipStacks[0][0] = baseId;
                equipStacks[0][1] = grade;
                equipStacks[0][2] = qty;
            }

            // The item array is rebuilt in full even when only a count changed, which keeps
            // equipItems index-aligned with equipStacks.
            equipItems = null;
            equipItems = new EquipStats[equipStacks.length];

            for (i = 0; i < equipItems.length; ++i) {
                equipItems[i] = new EquipStats(equipStacks[i][0], equipStacks[i][1], equipStacks[i][2]);
            }

        } catch (Exception ex) {
            ResourceLoader.log("添加装备出错" + ex);
        }

    }

    /**
     * Subtracts qty from the stack at index idx of equipStacks, such as an index returned by
     * findEquipIndex. If qty is more than the count, nothing changes. A stack that is reduced but
     * not emptied keeps its new count, yet the method returns false. An emptied stack is dropped
     * and true is returned. An idx outside the rows, including -1, matches nothing and returns
     * false.
     */
    public final boolean removeEquipStack(int idx, int qty) {
        boolean result = false;

        try {
            boolean emptied = false;
            int ii = 0;
            // Only an emptied stack counts as a successful removal
            boolean removed = false;
            int[][] copy;
            if (equipStacks != null) {
                for (int i = 0; i < equipStacks.length; ++i) {
                    if (i == idx) {
                        if (equipStacks[i][2] < qty) {
                            removed = false;
                            break;
                        }

                        equipStacks[i][2] -= qty;
                        if (equipStacks[i][2] == 0) {
                            emptied = true;
                            ii = i;
                        }

                        if (!emptied) {
                            // The loop goes on to later indices, none of which equal idx, so it
                            // ends without setting removed.
                            continue;
                        }

                        if (equipStacks.length > 1) {
                            copy = new int[equipStacks.length - 1][3];

                            int j;
                            // Rows before ii are copied in place, and rows after it move up one
                            // place. Example: stacks A, B, C with ii = 1 become A, C.
                            for (j = 0; j < equipStacks.length - 1; ++j) {
                                if (j >= ii) {
                                    for (int m = 0; m < copy[0].length; ++m) {
                                        copy[j][m] = equipStacks[j + 1][m];
                                    }
                                } else {
                                    for (int k = 0; k < copy[0].length; ++k) {
                                        copy[j][k] = equipStacks[j][k];
                                    }
                                }
                            }

                            equipStacks = null;
                            equipStacks = new int[copy.length][3];

                            for (j = 0; j < copy.length; ++j) {
                                for (int n = 0; n < copy[0].length; ++n) {
                                    equipStacks[j][n] = copy[j][n];
                                }
                            }
                        } else {
                            // Emptying the only stack leaves equipStacks null, and equipItems then
                            // stays null as well.
                            equipStacks = null;
                        }

                        removed = true;
                        break;
                    }
                }
            } else {
                removed = false;
            }

            result = removed;
            // equipItems is rebuilt on every call, even when no row changed.
            equipItems = null;
            if (equipStacks != null) {
                equipItems = new EquipStats[equipStacks.length];

                for (ii = 0; ii < equipItems.length; ++ii) {
                    equipItems[ii] = new EquipStats(equipStacks[ii][0], equipStacks[ii][1], equipStacks[ii][2]);
                }

                return result;
            }

            return result;
        } catch (Exception ex) {
            // result is false unless the exception came during the rebuild, because it is only
            // assigned after the loop.
            ResourceLoader.log("删除装备出错" + ex);
            return result;
        }
    }

    /**
     * Works like addEquipStack, but keyed by id alone with {id, count} rows. A negative id is
     * ignored entirely. Nothing here catches exceptions, so failures reach the caller.
     */
    public final void addDrugStack(int id, int qty) {
        if (id >= 0) {
            boolean found = false;
            int i;
            int[][] copy;
            if (drugStacks != null) {
                for (i = 0; i < drugStacks.length; ++i) {
                    if (drugStacks[i][0] == id) {
                        drugStacks[i][1] += qty;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    copy = new int[drugStacks.length][2];

                    for (i = 0; i < copy.length; ++i) {
                        for (int j = 0; j < copy[0].length; ++j) {
                            copy[i][j] = drugStacks[i][j];
                        }
                    }

                    drugStacks = null;
                    drugStacks = new int[copy.length + 1][copy[0].length];

                    for (i = 0; i < copy.length; ++i) {
                        for (int j = 0; j < copy[0].length; ++j) {
                            drugStacks[i][j] = copy[i][j];
                        }
                    }

                    drugStacks[copy.length][0] = id;
                    // The new row starts at zero, so += leaves exactly qty.
                    drugStacks[copy.length][1] += qty;
                }
            } else {
                drugStacks = new int[1][2];
                drugStacks[0][0] = id;
                drugStacks[0][1] = qty;
            }

            drugItems = null;
            drugItems = new Drug[drugStacks.length];

            // Each rebuild creates a new Drug for every stack, and each Drug with a non-negative
            // id reads the drug data resource again. The cost of a call therefore grows with the
            // number of stacks.
            for (i = 0; i < drugItems.length; ++i) {
                drugItems[i] = new Drug(drugStacks[i][0], drugStacks[i][1]);
            }

        }
    }

    /**
     * Works like removeEquipStack on drug rows. idx indexes drugStacks, a qty above the count
     * changes nothing, a partial decrease returns false, and an emptied stack is dropped with true
     * returned. Exceptions are not caught here.
     */
    public final boolean removeDrugStack(int idx, int qty) {
        boolean emptied = false;
        int k = 0;
        // Only an emptied stack counts as a successful removal
        boolean removed = false;
        int[][] copy;
        if (drugStacks != null) {
            for (int i = 0; i < drugStacks.length; ++i) {
                if (i == idx) {
                    if (drugStacks[i][1] < qty) {
                        removed = false;
                        break;
                    }

                    drugStacks[i][1] -= qty;
                    if (drugStacks[i][1] == 0) {
                        emptied = true;
                        k = i;
                    }

                    if (!emptied) {
                        continue;
                    }

                    if (drugStacks.length > 1) {
                        copy = new int[drugStacks.length - 1][2];

                        int j;
                        // Rows before k keep their place and later rows move up one. Example: ids
                        // 4, 9, 2 with k = 0 become 9, 2.
                        for (j = 0; j < drugStacks.length - 1; ++j) {
                            if (j >= k) {
                                for (int m = 0; m < copy[0].length; ++m) {
                                    copy[j][m] = drugStacks[j + 1][m];
                                }
                            } else {
                                for (int n = 0; n < copy[0].length; ++n) {
                                    copy[j][n] = drugStacks[j][n];
                                }
                            }
                        }

                        drugStacks = null;
                        drugStacks = new int[copy.length][2];

                        for (j = 0; j < copy.length; ++j) {
                            for (int ii = 0; ii < copy[0].length; ++ii) {
                                drugStacks[j][ii] = copy[j][ii];
                            }
                        }
                    } else {
                        // Emptying the only stack sets drugStacks to null, which also leaves
                        // drugItems null after the rebuild below.
                        drugStacks = null;
                    }

                    removed = true;
                    break;
                }
            }
        } else {
            removed = false;
        }

        boolean result = removed;
        drugItems = null;
        if (drugStacks != null) {
            drugItems = new Drug[drugStacks.length];

            for (k = 0; k < drugItems.length; ++k) {
                drugItems[k] = new Drug(drugStacks[k][0], drugStacks[k][1]);
            }
        }

        return result;
    }

    /**
     * Searches drugItems rather than drugStacks. Because the two are rebuilt together, the
     * returned index can be passed to removeDrugStack. Returns -1 when no drugs are held or when
     * none has this id.
     */
    public final int findDrugIndex(int id) {
        if (drugItems != null) {
            for (int i = 0; i < drugItems.length; ++i) {
                if (drugItems[i].id == id) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
