/**
 * Chooses which ids a category offers at each stage. Stages 0 and 6 build Drug objects into items.
 * Stages 1 to 5 build EquipStats objects into equipments. Only one of the two arrays is filled per
 * call.
 */
public final class SkillTable
{
   public int[] skillIds;
   public EquipStats[] equipments;
   public Drug[] items;
   private int category;
   public int stage;

   /**
    * The fields are zeroed and then assigned again, and initLists is called last so it sees the
    * final category and stage.
    */
   SkillTable(int category, int stageValue)
   {
      this.skillIds = null;
      this.equipments = null;
      this.category = 0;
      this.stage = 0;
      this.category = category;
      this.stage = stageValue;
      this.skillIds = null;
      this.equipments = null;
      initLists(this.category);
   }

   /**
    * An unknown category or stage leaves skillIds null, and items and equipments stay null as
    * well.
    */
   private void initLists(int category)
   {
      this.skillIds = null;
      switch (category)
      {
      // Each case returns, so no stage falls through into the next list.
      case 5:
         switch (this.stage)
         {
         case 0:
            this.skillIds = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            // Cleared before reallocation so the array length always matches skillIds.
            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
            return;
         case 1:
            this.skillIds = new int[] { 0, 1, 2, 3 };
            this.equipments = null;
            // Array length matches skillIds, so callers can index both arrays with the same
            // position.
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++)
              this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            return;
         case 2:
            this.skillIds = new int[] { 9, 10, 11, 12 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 3:
            this.skillIds = new int[] { 18, 19, 20, 21 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 4:
            this.skillIds = new int[] { 26, 27, 28, 29, 37, 38, 39 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 5:
            // The stage 5 list is identical in every category.
            this.skillIds = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
         }
         // Reached also for unmatched stages, which leaves skillIds null.
         return;
      case 11:
         switch (this.stage)
         {
         case 0:
            this.skillIds = new int[] { 0, 5, 13, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
            return;
         case 1:
            this.skillIds = new int[] { 0, 1, 2 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 2:
            this.skillIds = new int[] { 9, 10, 11 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 3:
            this.skillIds = new int[] { 18, 19 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 4:
            this.skillIds = new int[] { 26, 27, 28 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 5:
            this.skillIds = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         // Stage 6 exists only for category 11. In other categories it yields null lists.
         case 6:
            this.skillIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20, 21 };

            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
         }
         return;
      case 16:
         switch (this.stage)
         {
         case 0:
            this.skillIds = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
            return;
         case 1:
            this.skillIds = new int[] { 1, 2, 3, 4, 5 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 2:
            this.skillIds = new int[] { 10, 11, 12, 13, 14 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 3:
            this.skillIds = new int[] { 19, 20, 21, 22, 23 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 4:
            this.skillIds = new int[] { 27, 28, 29, 30, 37, 38, 39, 40 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 5:
            this.skillIds = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
         }
         return;
      case 25:
         switch (this.stage)
         {
         case 0:
            this.skillIds = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
            return;
         case 1:
            this.skillIds = new int[] { 2, 3, 4, 5, 6 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 2:
            this.skillIds = new int[] { 11, 12, 13, 14, 15 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 3:
            this.skillIds = new int[] { 19, 20, 21, 22, 23 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 4:
            this.skillIds = new int[] { 28, 29, 30, 31, 32, 38, 39, 40, 41,
                  42, 45, 46, 47, 48 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 5:
            this.skillIds = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
         }
         return;
      // These three categories share the same lists.
      case 32:
      case 36:
      case 41:
         switch (this.stage)
         {
         case 0:
            this.skillIds = new int[] { 0, 1, 2, 5, 6, 7, 10, 13, 14, 15, 17,
                  18, 19 };
            this.items = null;
            this.items = new Drug[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.items[idx] = new Drug(this.skillIds[idx], 0);
            }
            return;
         case 1:
            this.skillIds = new int[] { 3, 4, 5, 6, 7 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 2:
            this.skillIds = new int[] { 12, 13, 14, 15, 16 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 3:
            this.skillIds = new int[] { 20, 21, 22, 23, 24 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 4:
            this.skillIds = new int[] { 29, 30, 31, 32, 33, 39, 40, 41, 42,
                  43, 46, 47, 48, 49, 50 };
            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++) {
               this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
            }
            return;
         case 5:
            this.skillIds = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.skillIds.length];
            for (int idx = 0; idx < this.skillIds.length; idx++)
              this.equipments[idx] = new EquipStats(this.skillIds[idx], 0, 0);
         }
      }
   }
}
