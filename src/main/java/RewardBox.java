/*
 * Reads one row of counts from the packed resource /box_data and turns it into gold plus reward
 * pairs with display text. The constructor runs loadCounts before buildRewards, which reads the
 * counts. A negative index skips loading, so every count stays zero, gold is 0, and rewards and
 * descriptions are empty arrays. Slot 0 holds gold. Each later slot with a positive count becomes
 * a row {slot - 1, count}, and that code's first value in RoleManager.rewardCodes picks the
 * description.
 */
import java.io.DataInputStream;

public final class RewardBox
{
   private int[] counts;
   public int gold;
   public int[][] rewards;
   public String[] descriptions;

   RewardBox(int index)
   {
      this.counts = new int[47];
      this.gold = 0;
      this.rewards = null;
      this.descriptions = null;
      if (index >= 0) {
         loadCounts("/box_data", index);
      }
      buildRewards();
   }

   private void buildRewards()
   {
      int count = 0;
      int idx = 0;
      this.gold = this.counts[0];
      // Counting first sizes rewards exactly. For example, counts[0] 50, counts[3] 2 and
      // counts[10] 1 give gold 50 and rewards {{2, 2}, {9, 1}}. Zero and negative counts are
      // skipped.
      for (int n = 1; n < this.counts.length; n++) {
         if (this.counts[n] > 0) {
            count++;
         }
      }
      this.rewards = new int[count][2];
      for (int n = 1; n < this.counts.length; n++) {
         if (this.counts[n] > 0) {
            // Slot n maps to code n - 1, which indexes RoleManager.rewardCodes.
            this.rewards[idx][0] = (n - 1);
            this.rewards[idx][1] = this.counts[n];
            idx++;
         }
      }
      this.descriptions = new String[this.rewards.length];
      // A code whose rewardCodes entry starts with a value outside 0 to 3 leaves its description
      // null.
      for (int n = 0; n < this.rewards.length; n++)
         if (RoleManager.rewardCodes[this.rewards[n][0]][0] == 0)
            this.descriptions[n] = new StringBuffer("\u5f97\u5230\u91d1\u94b1\uff1a").append(this.rewards[n][1]).toString();
         else if (RoleManager.rewardCodes[this.rewards[n][0]][0] == 1) {
            Drug drug = new Drug(RoleManager.rewardCodes[this.rewards[n][0]][1],
                  this.rewards[n][1]);
            this.descriptions[n] = new StringBuffer("\u5f97\u5230\u7269\u54c1\uff1a").append(drug.displayName).append("X").append(this.rewards[n][1]).toString();
         }
         else if (RoleManager.rewardCodes[this.rewards[n][0]][0] == 2) {
            EquipStats equip = new EquipStats(RoleManager.rewardCodes[this.rewards[n][0]][1],
                  0, this.rewards[n][1]);
            this.descriptions[n] = new StringBuffer("\u5f97\u5230\u88c5\u5907\uff1a").append(equip.name).append("X").append(this.rewards[n][1]).toString();
         }
         else if (RoleManager.rewardCodes[this.rewards[n][0]][0] == 3) {
            this.descriptions[n] = new StringBuffer("\u5f97\u5230\u5f3a\u5316\u6676\u77f3x").append(this.rewards[n][1]).toString();
         }
   }

   private void loadCounts(String resourcePath, int index)
   {
      DataInputStream stream = null;
      try
      {
         byte[] header = new byte[2];
         stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
         int idx = 0;
         stream.readFully(header);
         // The header bytes give the row count and the bytes per row. They are signed, so a value
         // above 127 turns negative and the allocation throws, and the catch below only prints it.
         byte[][] rows = new byte[header[0]][header[1]];
         for (int row = 0; row < rows.length; row++) {
            stream.readFully(rows[row]);
         }
         int[] values = new int[rows[index].length];
         for (int pos = 0; pos < values.length; pos++) {
            values[pos] = rows[index][pos];
         }
         // Each byte is signed, so a stored value of 128 or more adds a negative count. A row
         // longer than 47 bytes fills all 47 slots and then throws.
         for (int pos = 0; pos < values.length; pos++) {
            this.counts[idx] += values[pos];
            idx++;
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
