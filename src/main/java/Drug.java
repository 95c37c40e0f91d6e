/*
 * Builds one consumable item from a packed binary resource and turns its eight numbers into a
 * short effect text. The constructor first calls loadDrugData, which reads the name and fills the
 * eight-slot rawStats from row id. It then copies those slots into the named package fields and
 * builds effectText from them. A negative id skips loading, so every stat stays zero and the name
 * stays empty.
 */
import java.io.DataInputStream;

public final class Drug {
    private String drugName = "";
    private int[] rawStats = null;
    /* package */ String effectText = "";
    /* package */ String displayName = "";
    /* package */ int effectType = 0;
    /* package */ int freeAction = 0;
    /* package */ int price = 0;
    /* package */ int hpPercent = 0;
    /* package */ int hpFlat = 0;
    /* package */ int mentalPercent = 0;
    /* package */ int mentalFlat = 0;
    /* package */ int target = 0;
    /* package */ int count = 0;
    /* package */ int id = 0;

    /**
     * qty is stored as count and plays no part in loading. rawStats must exist before loadDrugData
     * runs, because that method writes into it slot by slot.
     */
    Drug(int id, int qty) {
        this.rawStats = new int[8];
        this.effectText = "";
        this.displayName = "";
        this.effectType = 0;
        this.freeAction = 0;
        this.price = 0;
        this.hpPercent = 0;
        this.hpFlat = 0;
        this.mentalPercent = 0;
        this.mentalFlat = 0;
        this.target = 0;
        this.id = id;
        this.count = qty;
        if (id >= 0) {
            this.loadDrugData("/drug_data", id);
        }

        // The slot order is the order on disk: 0 effect type, 1 free-action flag, 2 price, 3 and 4
        // hp percent and flat, 5 and 6 mental percent and flat, 7 target.
        this.displayName = this.drugName;
        this.effectType = this.rawStats[0];
        this.freeAction = this.rawStats[1];
        this.price = this.rawStats[2];
        this.hpPercent = this.rawStats[3];
        this.hpFlat = this.rawStats[4];
        this.mentalPercent = this.rawStats[5];
        this.mentalFlat = this.rawStats[6];
        this.target = this.rawStats[7];
        this.effectText = "";
        // The prefix is added before any effect clause, so it leads the text whichever branch
        // follows.
        if (this.freeAction == 1) {
            this.effectText = this.effectText + "特:";
        }

        // Target 0 selects the single-target wording. Any other target value falls to the group
        // branches below, which handle the same effect types with group wording.
        if (this.target == 0) {
            if (this.effectType == 0) {
                // For effectType 0, the two percents choose the case: hp only, mental only, or
                // both positive for a revive. With both zero, no text is added. Example: hpPercent
                // 30, hpFlat 50 and mentalPercent 0 append 30%+50 after the prefix.
                if (this.hpPercent > 0 && this.mentalPercent == 0) {
                    this.effectText = this.effectText + "单回+" + this.hpPercent + "%+" + this.hpFlat
                            + "生命";
                } else if (this.hpPercent == 0 && this.mentalPercent > 0) {
                    this.effectText = this.effectText + "单回+" + this.mentalPercent + "%+"
                            + this.mentalFlat + "真气";
                } else if (this.hpPercent > 0 && this.mentalPercent > 0) {
                    // Only both values at exactly 100 get the full-restore wording. Otherwise only
                    // hpPercent is shown, so the flat values do not appear in revive text.
                    if (this.hpPercent == 100 && this.mentalPercent == 100) {
                        this.effectText = this.effectText + "单体复活全恢复";
                    } else {
                        this.effectText = this.effectText + "单体复活" + this.hpPercent + "%气血";
                    }
                }
            } else if (this.effectType == 1) {
                if (this.hpPercent > 0) {
                    this.effectText = this.effectText + "单体恢复" + this.hpPercent + "怒气";
                }
            } else if (this.effectType == 2) {
                // For effectType 2 the hpPercent slot holds a status code from 1 to 4 rather than
                // a percentage, and any other value adds nothing.
                if (this.hpPercent == 1) {
                    this.effectText = this.effectText + "解除单体冰冻状态";
                } else if (this.hpPercent == 2) {
                    this.effectText = this.effectText + "解除单体毒状态";
                } else if (this.hpPercent == 3) {
                    this.effectText = this.effectText + "解除单体混乱状态";
                } else if (this.hpPercent == 4) {
                    this.effectText = this.effectText + "解除单体所有不良状态";
                }
            } else if (this.effectType == 3) {
                this.effectText = this.effectText + "全部逃跑";
            }
        } else if (this.effectType == 0) {
            if (this.hpPercent > 0 && this.mentalPercent == 0) {
                this.effectText = this.effectText + "全体+" + this.hpPercent + "%+" + this.hpFlat + "生命";
            } else if (this.hpPercent == 0 && this.mentalPercent > 0) {
                this.effectText = this.effectText + "全体+" + this.mentalPercent + "%+" + this.mentalFlat
                        + "真气";
            } else if (this.hpPercent > 0 && this.mentalPercent > 0) {
                if (this.hpPercent == 100 && this.mentalPercent == 100) {
                    this.effectText = this.effectText + "全体复活全恢复";
                } else {
                    this.effectText = this.effectText + "全体复活" + this.hpPercent + "%气血";
                }
            }
        } else if (this.effectType == 1) {
            if (this.hpPercent > 0) {
                this.effectText = this.effectText + "全体恢复" + this.hpPercent + "怒气";
            }
        } else if (this.effectType == 2) {
            if (this.hpPercent == 1) {
                this.effectText = this.effectText + "解除全体冰冻状态";
            } else if (this.hpPercent == 2) {
                this.effectText = this.effectText + "解除全体毒状态";
            } else if (this.hpPercent == 3) {
                this.effectText = this.effectText + "解除全体混乱状态";
            } else if (this.hpPercent == 4) {
                this.effectText = this.effectText + "解除全体所有不良状态";
            }
        } else if (this.effectType == 3) {
            this.effectText = this.effectText + "全部逃跑";
        }

    }

    /**
     * Reads a two-byte header and then every row of the grid, but keeps only row itemIdx. Each
     * byte pair in that row is packed into one rawStats slot. Any exception is printed, and the
     * constructor still runs with whatever slots were filled.
     */
    private void loadDrugData(String fileName, int itemIdx) {
        DataInputStream is = null;
        try {
            byte[] header = new byte[2];
            is = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            int cnt = 0;
            this.drugName = ResourceLoader.loadText("drug_name", itemIdx);
            // header[0] is the row count and header[1] the number of values per row. Each value
            // takes two bytes, so a row is header[1] << 1 bytes long.
            is.readFully(header);
            byte[][] rows = new byte[header[0]][header[1] << 1];

            for (int row = 0; row < rows.length; ++row) {
                is.readFully(rows[row]);
            }

            int[] values = new int[rows[itemIdx].length];

            int j;
            for (j = 0; j < values.length; ++j) {
                // Each byte widens to int with its sign kept, so a stored byte above 127 arrives
                // here as a negative number.
                values[j] = rows[itemIdx][j];
            }

            // Each value is stored as two bytes: high part shifted left by 7, then the low part
            for (j = 0; j < values.length; ++j) {
                if (j % 2 == 0) {
                    // Example: the bytes 3 and 10 give 3 << 7 = 384, then 384 + 10 = 394 in one
                    // slot. cnt advances only after the odd byte, so 2n bytes fill n slots.
                    this.rawStats[cnt] = values[j] << 7;
                }

                if (j % 2 == 1) {
                    this.rawStats[cnt] += values[j];
                    ++cnt;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // is is still null if opening failed, and any exception from close is swallowed, so
            // cleanup never throws out of the method.
            try { is.close(); } catch (Exception ex) { }
        }

    }
}
