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
    /* package */ int baseHit = 0;
    /* package */ int hitPerTier = 0;
    /* package */ int baseDamage = 0;
    /* package */ int damagePerTier = 0;
    /* package */ int[] baseSkillStats = null;
    /* package */ int[] skillStatsPerTier = null;
    private int baseAttack = 0;
    private int attackPerGrade = 0;
    private int baseDefense = 0;
    private int defensePerGrade = 0;
    private int baseHp = 0;
    private int hpPerGrade = 0;
    private int baseMp = 0;
    private int mpPerGrade = 0;
    private int baseSpeed = 0;
    private int speedPerGrade = 0;

    /**
     * id is the data row, grade the enhancement level and count the stack size. A negative id
     * (an empty slot is (-1, -1, 0)) skips loading: the name stays "" and all stats stay 0.
     */
    EquipStats(int id, int grade, int count) {
        this.rawStats = new int[33];
        this.baseSkillStats = new int[5];
        this.skillStatsPerTier = new int[5];
        this.baseId = id;
        this.grade = grade;
        this.count = count;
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
        this.baseAttack = this.rawStats[9];
        this.attackPerGrade = this.rawStats[10];
        this.baseDefense = this.rawStats[11];
        this.defensePerGrade = this.rawStats[12];
        this.baseHp = this.rawStats[13];
        this.hpPerGrade = this.rawStats[14];
        this.baseMp = this.rawStats[15];
        this.mpPerGrade = this.rawStats[16];
        this.baseSpeed = this.rawStats[17];
        this.speedPerGrade = this.rawStats[18];
        this.baseHit = this.rawStats[19];
        this.hitPerTier = this.rawStats[20];
        this.baseDamage = this.rawStats[21];
        this.damagePerTier = this.rawStats[22];
        for (int i = 0; i < 5; ++i) {
            this.baseSkillStats[i] = this.rawStats[23 + i];
            this.skillStatsPerTier[i] = this.rawStats[28 + i];
        }

        // The words follow what RoleManager adds each stat to: getAttack to the life bar,
        // getDefense to the 真气 bar, getSpeed to the defence, hit and damage to the damage range,
        // skill stats 0 to 2 to the resistances against freeze, poison and confusion.
        this.description = "";
        if (this.getAttack() != 0) {
            this.description = this.description + "生命+" + this.getAttack() + " ";
        }
        if (this.getDefense() != 0) {
            this.description = this.description + "真气+" + this.getDefense() + " ";
        }
        int damage = this.baseDamage + this.grade * this.damagePerTier;
        int hit = this.baseHit + this.grade * this.hitPerTier;
        if (damage != 0 || hit != 0) {
            this.description = this.description + "攻击+" + damage + "-" + hit + " ";
        }
        if (this.getSpeed() != 0) {
            this.description = this.description + "防御+" + this.getSpeed() + " ";
        }
        String[] resist = {"抗冰冻+", "抗毒+", "抗混乱+"};
        for (int i = 0; i < resist.length; ++i) {
            int value = this.baseSkillStats[i] + this.grade * this.skillStatsPerTier[i];
            if (value != 0) {
                this.description = this.description + resist[i] + value + " ";
            }
        }
        this.description = this.description.trim();
    }

    public final int getAttack() {
        return this.baseAttack + this.grade * this.attackPerGrade;
    }

    public final int getDefense() {
        return this.baseDefense + this.grade * this.defensePerGrade;
    }

    public final int getHp() {
        return this.baseHp + this.grade * this.hpPerGrade;
    }

    public final int getMp() {
        return this.baseMp + this.grade * this.mpPerGrade;
    }

    public final int getSpeed() {
        return this.baseSpeed + this.grade * this.speedPerGrade;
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
            this.equipName = ResourceLoader.loadText("equip_name", itemIdx);
            is.readFully(header);
            byte[][] integerData = new byte[header[0]][header[1] << 1];

            for (int across = 0; across < integerData.length; ++across) {
                is.readFully(integerData[across]);
            }

            for (int j = 0; j < integerData[itemIdx].length; ++j) {
                if (j % 2 == 0) {
                    this.rawStats[cnt] = integerData[itemIdx][j] << 7;
                } else {
                    this.rawStats[cnt] += integerData[itemIdx][j];
                    ++cnt;
                }
            }
        } catch (Exception ex) {
            // As in Drug, the error is only printed; values decoded so far stay.
            ex.printStackTrace();
        } finally {
            try { is.close(); } catch (Exception ex) { }
        }
    }
}
