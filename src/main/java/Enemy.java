/*
 * Builds one enemy from a packed binary resource and scales its combat stats to a level. The
 * constructor sizes the fixed arrays, clears every field, and loads row enemyId into the 28-slot
 * rawStats. It then calls applyLevel, which unpacks the slots into base values and growths and
 * sets each live stat to base plus level times growth. resetFields must run before loading,
 * because it allocates rawStats. A negative enemyId skips loading, so the stats stay zero and the
 * names stay null.
 */
import java.io.DataInputStream;

public final class Enemy {
    private String enemyName = null;
    public String displayName = null;
    private int[] rawStats = null;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int critChance;
    public int accuracy;
    public int evasion;
    public int crit;
    public int[] resistances;
    private int baseHp;
    private int baseAttack;
    private int baseDefense;
    private int baseCritChance;
    private int baseAccuracy;
    private int baseEvasion;
    private int baseCrit;
    public int expReward;
    public int moneyReward;
    public int[] skillIds;
    private int[] baseResistances;
    private int hpGrowth;
    private int attackGrowth;
    private int defenseGrowth;
    private int critChanceGrowth;
    private int accuracyGrowth;
    private int evasionGrowth;
    private int critGrowth;
    private int extraGrowth;
    private int[] resistanceGrowths;

    /* package */ Enemy(int enemyId, int lv) {
        // These four arrays are allocated before resetFields because resetFields only zeroes
        // existing arrays and would fail on a null one.
        this.resistances = new int[4];
        this.skillIds = new int[3];
        this.baseResistances = new int[4];
        this.resistanceGrowths = new int[4];
        this.resetFields();
        // level is assigned after resetFields, which would otherwise set it back to zero.
        this.level = lv;
        if (enemyId >= 0) {
            this.loadEnemyData("/enemy_data", enemyId);
        }

        // applyLevel runs even when loading was skipped or failed, using whatever rawStats holds
        // at that point.
        this.applyLevel(lv);
    }

    private void resetFields() {
        // A fresh rawStats filled with zeros is made here, so every slot the loader does not reach
        // reads as zero in applyLevel.
        this.rawStats = new int[28];
        this.enemyName = null;
        this.displayName = null;
        this.level = 0;
        this.hp = 0;
        this.maxHp = 0;
        this.attack = 0;
        this.defense = 0;
        this.critChance = 0;
        this.accuracy = 0;
        this.evasion = 0;
        this.crit = 0;

        int i;
        for (i = 0; i < this.resistances.length; ++i) {
            this.resistances[i] = 0;
        }

        this.baseHp = 0;
        this.baseAttack = 0;
        this.baseDefense = 0;
        this.baseCritChance = 0;
        this.baseAccuracy = 0;
        this.baseEvasion = 0;
        this.baseCrit = 0;
        this.expReward = 0;
        this.moneyReward = 0;

        for (i = 0; i < this.skillIds.length; ++i) {
            this.skillIds[i] = 0;
        }

        for (i = 0; i < this.baseResistances.length; ++i) {
            this.baseResistances[i] = 0;
        }

        this.hpGrowth = 0;
        this.attackGrowth = 0;
        this.defenseGrowth = 0;
        this.critChanceGrowth = 0;
        this.accuracyGrowth = 0;
        this.evasionGrowth = 0;
        this.critGrowth = 0;
        this.extraGrowth = 0;

        for (i = 0; i < this.resistanceGrowths.length; ++i) {
            this.resistanceGrowths[i] = 0;
        }

    }

    /**
     * The layout runs in order: the money reward, 7 base stats, the exp reward, 3 skill ids, 4 base
     * resistances, 8 growths, then 4 resistance growths. That is 28 values in slots 0 to 27, which
     * fills the 28-slot rawStats.
     */
    private void applyLevel(int lv) {
        // Slot 0 of the record is the money reward; the stats start at slot 1
        int cnt = 1;
        this.displayName = this.enemyName;
        this.moneyReward = this.rawStats[0];
        this.baseHp = this.rawStats[cnt++];
        this.baseAttack = this.rawStats[cnt++];
        this.baseDefense = this.rawStats[cnt++];
        this.baseCritChance = this.rawStats[cnt++];
        this.baseAccuracy = this.rawStats[cnt++];
        this.baseEvasion = this.rawStats[cnt++];
        this.baseCrit = this.rawStats[cnt++];
        this.expReward = this.rawStats[cnt++];

        int i;
        for (i = 0; i < this.skillIds.length; ++i) {
            this.skillIds[i] = this.rawStats[cnt++];
        }

        for (i = 0; i < this.baseResistances.length; ++i) {
            this.baseResistances[i] = this.rawStats[cnt++];
        }

        this.hpGrowth = this.rawStats[cnt++];
        this.attackGrowth = this.rawStats[cnt++];
        this.defenseGrowth = this.rawStats[cnt++];
        this.critChanceGrowth = this.rawStats[cnt++];
        this.accuracyGrowth = this.rawStats[cnt++];
        this.evasionGrowth = this.rawStats[cnt++];
        this.critGrowth = this.rawStats[cnt++];
        this.extraGrowth = this.rawStats[cnt++];

        for (i = 0; i < this.resistanceGrowths.length; ++i) {
            this.resistanceGrowths[i] = this.rawStats[cnt++];
        }

        // hp and maxHp start equal, so a new enemy is at full health. Example: baseHp 200,
        // hpGrowth 15 and lv 4 give 200 + 4 * 15 = 260 for both.
        this.hp = this.maxHp = this.baseHp + lv * this.hpGrowth;
        this.attack = this.baseAttack + lv * this.attackGrowth;
        this.defense = this.baseDefense + lv * this.defenseGrowth;
        this.critChance = this.baseCritChance + lv * this.critChanceGrowth;
        this.accuracy = this.baseAccuracy + lv * this.accuracyGrowth;
        this.evasion = this.baseEvasion + lv * this.evasionGrowth;
        this.crit = this.baseCrit + lv * this.critGrowth;

        // Each resistance scales by the growth at the same index. Skill ids and both rewards are
        // copied as stored, with no level scaling.
        for (i = 0; i < this.resistances.length; ++i) {
            this.resistances[i] = this.baseResistances[i] + lv * this.resistanceGrowths[i];
        }

    }

    /**
     * Uses the same layout as the drug loader. The header gives the row count and the values per
     * row, each row is two bytes per value, and only row itemIdx is unpacked into rawStats. The
     * name comes from a separate text resource at the same index.
     */
    private void loadEnemyData(String fileName, int itemIdx) {
        DataInputStream is = null;
        try {
            byte[] header = new byte[2];
            is = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            int cnt = 0;
            this.enemyName = ResourceLoader.loadText("enemy_name", itemIdx);
            is.readFully(header);
            byte[][] rows = new byte[header[0]][header[1] << 1];

            for (int row = 0; row < rows.length; ++row) {
                is.readFully(rows[row]);
            }

            int[] values = new int[rows[itemIdx].length];

            int j;
            for (j = 0; j < values.length; ++j) {
                values[j] = rows[itemIdx][j];
            }

            // Each value is stored as two bytes: high part shifted left by 7, then the low part
            for (j = 0; j < values.length; ++j) {
                if (j % 2 == 0) {
                    // Example: the bytes 1 and 44 give (1 << 7) + 44 = 172. A full record is 28
                    // such pairs, which fills every slot that applyLevel reads.
                    this.rawStats[cnt] = values[j] << 7;
                }

                if (j % 2 == 1) {
                    this.rawStats[cnt] += values[j];
                    ++cnt;
                }
            }
        } catch (Exception ex) {
            // A failure is only printed. The constructor goes on, and applyLevel reads zero for
            // every slot that was not reached.
            ex.printStackTrace();
        } finally {
            try { is.close(); } catch (Exception ex) { }
        }

    }
}
