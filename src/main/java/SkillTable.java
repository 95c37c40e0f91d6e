/**
 * Chooses which ids each merchant kind offers on a map. Kinds 0 and 6 build Drug objects into
 * items. Kinds 1 to 5 build EquipStats objects into equipments. Only one of the two arrays is
 * filled per call.
 */
public final class SkillTable
{
   /**
    * Same order as whichever array was filled, so ids[i] is the id behind items[i] or
    * equipments[i].
    */
   public int[] ids;
   /**
    * Filled only for merchant kinds 1 to 5.
    */
   public EquipStats[] equipments;
   /**
    * Filled only for merchant kind 0 on a listed map, or kind 6 on map 11.
    */
   public Drug[] items;
   /**
    * Read only when the constructor passes it to initLists.
    */
   private int mapId;
   /**
    * Values 0 to 6 can select a list. Any other value yields no list on every map.
    */
   public int merchantKind;

   /**
    * The fields are zeroed and then assigned again, and initLists is called last so it sees the
    * final mapId and merchantKind.
    */
   SkillTable(int mapId, int merchantKind)
   {
      this.ids = null;
      this.equipments = null;
      this.mapId = 0;
      this.merchantKind = 0;
      this.mapId = mapId;
      this.merchantKind = merchantKind;
      // ids and equipments are nulled twice. items is not set here and starts null from the field
      // default.
      this.ids = null;
      this.equipments = null;
      // The map arrives as an argument, but the merchant kind is read from the field.
      initLists(this.mapId);
   }

   /**
    * An unknown map or merchant kind leaves ids null, and items and equipments stay null as
    * well.
    */
   private void initLists(int mapId)
   {
      // Only ids is reset here, and items and equipments are left as they are. This runs once,
      // from the constructor, so both start null and at most one of them ends non-null.
      this.ids = null;
      // There is no default branch. A map id other than 5, 11, 16, 25, 32, 36 or 41 matches
      // nothing, and the method ends with every list null.
      switch (mapId)
      {
      // Each case returns, so no merchant kind falls through into the next list.
      case 5:
         // The inner switch has no default either, so kind 6 or higher matches nothing on this
         // map.
         switch (this.merchantKind)
         {
         case 0:
            // Nine drug ids. Maps 16 and 25 offer the same nine for kind 0, map 11 offers a six-id
            // subset, and maps 32, 36 and 41 offer these nine plus 2, 7, 10 and 15.
            this.ids = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            // Cleared before reallocation so the array length always matches ids.
            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               // Each Drug is built from its id with a second argument of 0.
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
            return;
         case 1:
            // Kind 1 offers consecutive ids whose window moves by map: 0-3 here, 0-2 on map 11,
            // 1-5 on 16, 2-6 on 25, and 3-7 on 32, 36 and 41.
            this.ids = new int[] { 0, 1, 2, 3 };
            this.equipments = null;
            // Array length matches ids, so callers can index both arrays with the same
            // position.
            this.equipments = new EquipStats[this.ids.length];
            // Each EquipStats gets its id and 0 for both other arguments.
            for (int idx = 0; idx < this.ids.length; idx++)
              this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            return;
         case 2:
            // Kind 2 follows the same pattern within 9 to 16: 9-12 here, 9-11 on map 11, 10-14 on
            // 16, 11-15 on 25, and 12-16 on the last three maps.
            this.ids = new int[] { 9, 10, 11, 12 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 3:
            // Kind 3 ids lie within 18 to 24: 18-21 here, 18-19 on map 11, 19-23 on maps 16 and
            // 25, and 20-24 on 32, 36 and 41.
            this.ids = new int[] { 18, 19, 20, 21 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 4:
            // Kind 4 joins separate runs of ids. Here 26-29 and 37-39 give seven ids. Map 11 keeps
            // only 26-28, and map 16 uses 27-30 with 37-40 for eight.
            this.ids = new int[] { 26, 27, 28, 29, 37, 38, 39 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 5:
            // The kind 5 list is identical on every map.
            this.ids = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
         }
         // Reached also for unmatched merchant kinds, which leaves ids null.
         return;
      // Map 11 has the shortest list of any map for each of kinds 0 to 4, and each is a subset of
      // the map 5 list for that kind.
      case 11:
         switch (this.merchantKind)
         {
         case 0:
            this.ids = new int[] { 0, 5, 13, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
            return;
         case 1:
            this.ids = new int[] { 0, 1, 2 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 2:
            this.ids = new int[] { 9, 10, 11 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 3:
            this.ids = new int[] { 18, 19 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 4:
            this.ids = new int[] { 26, 27, 28 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 5:
            this.ids = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         // Kind 6 exists only on map 11. On other maps it yields null lists.
         case 6:
            // None of these nine ids appears in any kind 0 list, so kind 6 never repeats an id
            // that kind 0 offers.
            this.ids = new int[] { 3, 4, 8, 9, 11, 12, 16, 20, 21 };

            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
         }
         // Reached after kind 6, whose case has no return, and for any unmatched kind.
         return;
      // Map 16 matches map 5 for kinds 0 and 5 and widens each of kinds 1 to 4 by at least one id.
      case 16:
         switch (this.merchantKind)
         {
         case 0:
            this.ids = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
            return;
         case 1:
            this.ids = new int[] { 1, 2, 3, 4, 5 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 2:
            this.ids = new int[] { 10, 11, 12, 13, 14 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 3:
            this.ids = new int[] { 19, 20, 21, 22, 23 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 4:
            this.ids = new int[] { 27, 28, 29, 30, 37, 38, 39, 40 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 5:
            this.ids = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
         }
         return;
      // Map 25 keeps the map 16 kind 3 list and shifts kinds 1 and 2 up by one id.
      case 25:
         switch (this.merchantKind)
         {
         case 0:
            this.ids = new int[] { 0, 1, 5, 6, 13, 14, 17, 18, 19 };

            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
            return;
         case 1:
            this.ids = new int[] { 2, 3, 4, 5, 6 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 2:
            this.ids = new int[] { 11, 12, 13, 14, 15 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 3:
            this.ids = new int[] { 19, 20, 21, 22, 23 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 4:
            // Fourteen ids in three runs: 28-32, 38-42 and 45-48.
            this.ids = new int[] { 28, 29, 30, 31, 32, 38, 39, 40, 41,
                  42, 45, 46, 47, 48 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 5:
            this.ids = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
         }
         return;
      // These three maps share the same lists.
      case 32:
      case 36:
      case 41:
         // The three maps share one branch, so any change here affects all of them.
         switch (this.merchantKind)
         {
         case 0:
            // Thirteen drug ids, the longest kind 0 list on any map.
            this.ids = new int[] { 0, 1, 2, 5, 6, 7, 10, 13, 14, 15, 17,
                  18, 19 };
            this.items = null;
            this.items = new Drug[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.items[idx] = new Drug(this.ids[idx], 0);
            }
            return;
         case 1:
            this.ids = new int[] { 3, 4, 5, 6, 7 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 2:
            this.ids = new int[] { 12, 13, 14, 15, 16 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 3:
            this.ids = new int[] { 20, 21, 22, 23, 24 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         case 4:
            // Fifteen ids in runs 29-33, 39-43 and 46-50, each starting one id later than on map
            // 25.
            this.ids = new int[] { 29, 30, 31, 32, 33, 39, 40, 41, 42,
                  43, 46, 47, 48, 49, 50 };
            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++) {
               this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
            }
            return;
         // As the last case of the last branch it needs no return, because control leaves both
         // switches and the method ends.
         case 5:
            this.ids = new int[] { 8, 17, 25, 34, 35, 36, 44, 51 };

            this.equipments = null;
            this.equipments = new EquipStats[this.ids.length];
            for (int idx = 0; idx < this.ids.length; idx++)
              this.equipments[idx] = new EquipStats(this.ids[idx], 0, 0);
         }
      }
   }
}
