import java.io.DataInputStream;

/**
 * Holds one skill's stats and display strings. The fields are decoded from one row of the skill
 * data resource, and a level adjusts them.
 */
public final class SkillInfo
{
   /**
    * Entries 0 to 9 are indexed by a single digit. Entries 10 and 11 are used only as place
    * markers between digits when a level is formatted.
    */
   private static final String[] numerals = {
      "\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db",
      "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d",
      "\u5341", "\u767e"
   };
   private String skillName;
   private int[] rawStats;
   private int level;
   int kind;
   int mode;
   int statusEffect;
   int targetCount;
   private int basePercent;
   private int baseTurns;
   private int baseCost;
   private int percentPerLevel;
   private int turnsPerLevel;
   private int costBonus;
   int learnLevel;
   int levelStep;
   int maxLevel;
   int percent;
   int turns;
   int totalCost;
   int effectAction;
   String summary;
   String displayName;
   String costText;

   /**
    * A negative skillIndex skips loading. rawStats then stays all zeros, so every stat is 0 and
    * skillName and displayName stay null.
    */
   SkillInfo(int skillIndex, int level)
   {
      this.skillName = null;
      this.rawStats = new int[14];
      this.level = 0;
      this.kind = 0;
      this.mode = 0;
      this.statusEffect = 0;
      this.targetCount = 0;
      this.basePercent = 0;
      this.baseTurns = 0;
      this.baseCost = 0;
      this.percentPerLevel = 0;
      this.turnsPerLevel = 0;
      this.costBonus = 0;
      this.learnLevel = 0;
      this.levelStep = 0;
      this.maxLevel = 0;
      this.percent = 0;
      this.turns = 0;
      this.totalCost = 0;
      this.effectAction = 0;
      this.summary = null;
      this.displayName = null;
      this.costText = null;
      this.level = level;
      if (skillIndex >= 0) {
         // Must run before buildDescription, which consumes rawStats.
         loadFromResource("/skill_data", skillIndex);
      }
      buildDescription();
   }

   /**
    * Copies the 14 decoded values into fields, derives percent, turns and cost, then builds the
    * text. It can run only once per object, because rawStats is nulled midway.
    */
   private void buildDescription()
   {
      this.displayName = this.skillName;
      this.kind = this.rawStats[0];
      this.mode = this.rawStats[1];
      this.statusEffect = this.rawStats[2];
      this.targetCount = this.rawStats[3];
      // Any positive level promotes targetCount 2 to 3. Level 0 keeps 2.
      if ((this.level > 0) && (this.targetCount == 2))
         this.targetCount = 3;
      this.basePercent = this.rawStats[4];
      this.baseTurns = this.rawStats[5];
      this.baseCost = this.rawStats[6];
      this.percentPerLevel = this.rawStats[7];
      this.turnsPerLevel = this.rawStats[8];
      this.costBonus = this.rawStats[9];
      this.learnLevel = this.rawStats[10];
      this.levelStep = this.rawStats[11];
      this.maxLevel = this.rawStats[12];
      this.effectAction = this.rawStats[13];
      // The array is dropped after decoding, so a second call would throw NullPointerException.
      this.rawStats = null;
      // Linear in level. For example, basePercent 100, percentPerLevel 10 and level 3 give 130.
      // turns follows the same rule.
      this.percent = (this.basePercent + this.level * this.percentPerLevel);
      this.turns = (this.baseTurns + this.level * this.turnsPerLevel);
      if (this.mode == 0) {
         // Runs level + 1 times, and the integer division truncates on every step before summing.
         // For example, baseCost 20, costBonus 50 and level 2 give 20*150/100 = 30 per step, so
         // 90 in total.
         for (int step = 0; step < this.level + 1; step++)
            this.totalCost += this.baseCost * (100 + this.costBonus) / 100;
      }
      else if (this.mode == 1) {
         // Mode 1 cost ignores level and costBonus. Any other mode leaves totalCost at 0.
         this.totalCost += this.baseCost;
      }
      // Stays empty for modes other than 0 and 1.
      this.costText = "";
      if (this.mode == 0)
         this.costText = new StringBuffer(this.costText).append("\u6d88\u8017").append(this.totalCost).append("\u771f\u6c14").toString();
      else if (this.mode == 1)
         this.costText = new StringBuffer(this.costText).append("\u6d88\u8017").append(this.totalCost).append("\u6012\u6c14").toString();
      // Only kinds 0 to 4 get text. Any other kind leaves summary empty.
      this.summary = "";
      if ((this.kind == 0) || (this.kind == 1) || (this.kind == 4)) {
         // Level 0 to 9 uses one digit. Level 10 to 99 uses tens digit, entry 10, units digit, so
         // level 25 becomes entries 2, 10, 5, and level 10 ends in entry 0. Level 100 to 999 adds
         // entry 11 after the hundreds digit. Negative levels and levels of 1000 or more add no
         // level text.
         if ((this.level < 10) && (this.level >= 0))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level]).append("\u91cd").toString();
         else if ((this.level >= 10) && (this.level < 100))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level / 10]).append(numerals[10]).append(numerals[this.level % 10]).append("\u91cd").toString();
         else if ((this.level / 10 >= 10) && (this.level / 10 < 100))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level / 100]).append(numerals[11]).append(numerals[this.level / 10 % 10]).append(numerals[10]).append(numerals[this.level % 10]).append("\u91cd").toString();
         if (this.mode == 1)
            this.summary = new StringBuffer(this.summary).append("\u7edd\u6280").toString();
         // Values 0 and 1 share the first text. Anything above 3 falls to the last branch.
         if (this.targetCount <= 1)
            this.summary = new StringBuffer(this.summary).append("\u5355\u4f53").toString();
         else if (this.targetCount == 2)
            this.summary = new StringBuffer(this.summary).append("\u53cc\u4f53").toString();
        else if (targetCount == 3)
           summary = new StringBuffer(summary).append("\u4e09\u4f53").toString();
         else
            this.summary = new StringBuffer(this.summary).append("\u5168\u4f53").toString();
         if (this.kind == 0)
            this.summary = new StringBuffer(this.summary).append(this.percent).append("%\u4f24\u5bb3").toString();
         else if (this.kind == 1)
            this.summary = new StringBuffer(this.summary).append("\u6062\u590d").append(this.percent).append("%\u751f\u547d").toString();
         else if (this.kind == 4)
            this.summary = new StringBuffer(this.summary).append("\u590d\u6d3b\u6062\u590d").append(this.percent).append("%\u751f\u547d").toString();
         // Effect 4 is the only one that appends turns, followed by a percent sign. Effects 1 to 3
         // are mutually exclusive and add only a word.
         if (this.statusEffect == 4)
            this.summary = new StringBuffer(this.summary).append("\u5ffd\u9632").append(this.turns).append("%").toString();
         if (this.statusEffect == 1)
            this.summary = new StringBuffer(this.summary).append("\u51b0\u51bb").toString();
         else if (this.statusEffect == 2)
            this.summary = new StringBuffer(this.summary).append("\u6bd2").toString();
         else if (this.statusEffect == 3)
            this.summary = new StringBuffer(this.summary).append("\u6df7\u4e71").toString();
      }
      else if ((this.kind == 2) || (this.kind == 3)) {
         // Same level formatting as above, but kinds 2 and 3 append percent and turns instead of
         // target and status text.
         if ((this.level < 10) && (this.level >= 0))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level]).append("\u91cd").toString();
         else if ((this.level >= 10) && (this.level < 100))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level / 10]).append(numerals[10]).append(numerals[this.level % 10]).append("\u91cd").toString();
         else if ((this.level / 10 >= 10) && (this.level / 10 < 100))
            this.summary = new StringBuffer(this.summary).append(numerals[this.level / 100]).append(numerals[11]).append(numerals[this.level / 10 % 10]).append(numerals[10]).append(numerals[this.level % 10]).append("\u91cd").toString();
         if (this.mode == 1)
            this.summary = new StringBuffer(this.summary).append("\u7edd\u6280").toString();
         if (this.kind == 2)
            this.summary = new StringBuffer(this.summary).append("\u653b\u51fb\u589e\u52a0").append(this.percent).append("%").append(this.turns).append("\u56de\u5408").toString();
         if (this.kind == 3)
            this.summary = new StringBuffer(this.summary).append("\u9632\u5fa1\u589e\u52a0").append(this.percent).append("%").append(this.turns).append("\u56de\u5408").toString();
      }
   }

   /**
    * Format: two header bytes give the row count and the number of values per row. Each value
    * takes two bytes, so a row is header[1] * 2 bytes. Header bytes are signed, so counts above
    * 127 become negative and the array allocation throws. Any exception is only printed, and
    * rawStats keeps whatever was decoded before it.
    */
   private void loadFromResource(String resourcePath, int index)
   {
      DataInputStream stream = null;
      try {
         byte[] header = new byte[2];
         stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
         int idx = 0;
         // Read before the stream, so the name is set even if the data read fails.
         this.skillName = ResourceLoader.loadText("skill_name", index);
         stream.readFully(header);
         // Every row is read, including those after index, so the stream is fully consumed.
         byte[][] rows = new byte[header[0]][header[1] << 1];
         for (int row = 0; row < rows.length; row++) {
            stream.readFully(rows[row]);
         }
         // Bytes are sign-extended here, so a stored byte of 128 or more becomes negative.
         int[] values = new int[rows[index].length];
         for (int pos = 0; pos < values.length; pos++) {
            values[pos] = rows[index][pos];
         }
         // every value is stored as two bytes: high part (shifted by 7), then low part
         for (int pos = 0; pos < values.length; pos++) {
            if (pos % 2 == 0) {
              // High part first. For example, high 3 and low 10 give (3 << 7) + 10 = 394. A low
              // byte of 128 or more is negative and subtracts. More than 14 pairs per row overruns
              // rawStats, and the exception is caught above.
              rawStats[idx] = values[pos] << 7;
            }
            if (pos % 2 == 1) {
              rawStats[idx] += values[pos];
               idx++;
            }
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         try { stream.close(); } catch (Exception ex) { }
      }
   }
}
