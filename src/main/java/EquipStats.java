import java.io.DataInputStream;

/**
 * One piece of equipment: the stats of its data row at an enhancement grade, its name, and a
 * display text built from the stats.
 */
public final class EquipStats {
    private String equipName = "";
    private int[] rawStats = null;
    /* package */ String name = "";
    /* package */ String description = "";
    /* package */ int baseId = 0;
    /* package */ int grade = 0;
    /* package */ int count = 0;
    /* package */ int slotType = 0;
    /* package */ int classType = 0;
    /* package */ int requiredLevel = 0;
    /* package */ int status = 0;
    /* package */ int maxLevel = 0;
    /* package */ int price = 0;
    /* package */ int baseCost = 0;
    /* package */ int iconFrame = 0;
    /* package */ int iconOffset = 0;
    /* package */ int baseMaxDamage = 0;
    /* package */ int maxDamagePerTier = 0;
    /* package */ int baseMinDamage = 0;
    /* package */ int minDamagePerTier = 0;
    /* package */ int[] baseResistances = null;
    /* package */ int[] resistancesPerTier = null;
    private int baseMaxHp = 0;
    private int maxHpPerGrade = 0;
    private int baseMaxMp = 0;
    private int maxMpPerGrade = 0;
    private int baseHp = 0;
    private int hpPerGrade = 0;
    private int baseMp = 0;
    private int mpPerGrade = 0;
    private int baseArmor = 0;
    private int armorPerGrade = 0;

    /**
     * id is the data row, grade the enhancement level and count the stack size. A negative id
     * (an empty slot is (-1, -1, 0)) skips loading: the name stays "" and all stats stay 0.
     */
    EquipStats(int id, int grade, int count) {
        // Row layout: 0..8 item data, 9..18 the HP, MP and armour base/per-grade pairs, 19..22
        // damage, 23..27 base resistances, 28..32 their per-tier steps.
        this.rawStats = new int[33];
        this.baseResistances = new int[5];
        this.resistancesPerTier = new int[5];
        this.baseId = id;
        this.grade = grade;
        this.count = count;
        // Without loading, every rawStats entry stays 0, so the description ends up empty.
        if (id >= 0) {
            this.loadEquipData("/equip_data", id);
        }

        this.name = this.equipName;
        this.slotType = this.rawStats[0];
        this.classType = this.rawStats[1];
        this.requiredLevel = this.rawStats[2];
        this.status = this.rawStats[3];
        this.maxLevel = this.rawStats[4];
        this.price = this.rawStats[5];
        this.baseCost = this.rawStats[6];
        this.iconFrame = this.rawStats[7];
        this.iconOffset = this.rawStats[8];
        this.baseMaxHp = this.rawStats[9];
        this.maxHpPerGrade = this.rawStats[10];
        this.baseMaxMp = this.rawStats[11];
        this.maxMpPerGrade = this.rawStats[12];
        this.baseHp = this.rawStats[13];
        this.hpPerGrade = this.rawStats[14];
        this.baseMp = this.rawStats[15];
        this.mpPerGrade = this.rawStats[16];
        this.baseArmor = this.rawStats[17];
        this.armorPerGrade = this.rawStats[18];
        this.baseMaxDamage = this.rawStats[19];
        this.maxDamagePerTier = this.rawStats[20];
        this.baseMinDamage = this.rawStats[21];
        this.minDamagePerTier = this.rawStats[22];
        for (int i = 0; i < 5; ++i) {
            this.baseResistances[i] = this.rawStats[23 + i];
            this.resistancesPerTier[i] = this.rawStats[28 + i];
        }

        // The words follow what RoleManager adds each stat to: getMaxHp to the life bar,
        // getMaxMp to the 真气 bar, getArmor to the defence, hit and damage to the damage range,
        // skill stats 0 to 2 to the resistances against freeze, poison and confusion.
        this.description = "";
        if (this.getMaxHp() != 0) {
            this.description = this.description + "生命+" + this.getMaxHp() + " ";
        }
        if (this.getMaxMp() != 0) {
            this.description = this.description + "真气+" + this.getMaxMp() + " ";
        }
        // Each stat is base + grade * step: base 10, step 2 and grade 3 give 16.
        int minDamage = this.baseMinDamage + this.grade * this.minDamagePerTier;
        int maxDamage = this.baseMaxDamage + this.grade * this.maxDamagePerTier;
        if (minDamage != 0 || maxDamage != 0) {
            this.description = this.description + "攻击+" + minDamage + "-" + maxDamage + " ";
        }
        if (this.getArmor() != 0) {
            this.description = this.description + "防御+" + this.getArmor() + " ";
        }
        // Only the first three of the five resistances are named.
        String[] resist = {"抗冰冻+", "抗毒+", "抗混乱+"};
        for (int i = 0; i < resist.length; ++i) {
            int value = this.baseResistances[i] + this.grade * this.resistancesPerTier[i];
            if (value != 0) {
                this.description = this.description + resist[i] + value + " ";
            }
        }
        // This drops the trailing space left by the last part.
        this.description = this.description.trim();
    }

    public final int getMaxHp() {
        return this.baseMaxHp + this.grade * this.maxHpPerGrade;
    }

    public final int getMaxMp() {
        return this.baseMaxMp + this.grade * this.maxMpPerGrade;
    }

    public final int getHp() {
        return this.baseHp + this.grade * this.hpPerGrade;
    }

    public final int getMp() {
        return this.baseMp + this.grade * this.mpPerGrade;
    }

    public final int getArmor() {
        return this.baseArmor + this.grade * this.armorPerGrade;
    }

    /**
     * Same packed format as the drug table: two header bytes (record count, values per record),
     * then every record, each value stored as a high byte shifted left by 7 plus a low byte.
     */
    private void loadEquipData(String fileName, int itemIdx) {
        DataInputStream is = null;
        try {
            byte[] header = new byte[2];
            is = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            int cnt = 0;
            // The name is read before the stats, so it survives a failure while reading the table.
            this.equipName = ResourceLoader.loadText("equip_name", itemIdx);
            is.readFully(header);
            // Each value takes two bytes, hence header[1] << 1 bytes per record.
            byte[][] rows = new byte[header[0]][header[1] << 1];

            // Rows before itemIdx are read only to reach it, since the records follow each other.
            for (int row = 0; row < rows.length; ++row) {
                is.readFully(rows[row]);
            }

            for (int j = 0; j < rows[itemIdx].length; ++j) {
                if (j % 2 == 0) {
                    // Bytes 2 and 5 decode to 2 * 128 + 5 = 261. Java bytes are signed, so a byte
                    // above 127 counts as negative.
                    this.rawStats[cnt] = rows[itemIdx][j] << 7;
                } else {
                    this.rawStats[cnt] += rows[itemIdx][j];
                    ++cnt;
                }
            }
        } catch (Exception ex) {
            // As in Drug, the error is only printed; values decoded so far stay.
            ex.printStackTrace();
        } finally {
            // A failure while closing is ignored.
            try { is.close(); } catch (Exception ex) { }
        }
    }
}
