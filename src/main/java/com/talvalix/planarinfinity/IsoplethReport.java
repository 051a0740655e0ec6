/*
 * Holds the state for a report over planar sections: a west-east and a south-north dicer built
 * from the same runs, a warnings list, an elevation threshold and a per-run hook. Call diceRuns
 * before calculateAndBuildMap, which otherwise returns null. calculateAndBuildMap returns a
 * releveled map already held by any run, or else builds a new SectionMap from the dicers and
 * relevels the runs to it. The static helpers scan run lists by length or standard bit.
 */
package com.talvalix.planarinfinity;

import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A report for planar sections
 */
public class IsoplethReport extends Report {
   /**
    * Script written into report pages. It joins each row's cells with tabs, puts an optional
    * caption first and downloads the text as "<caption>.tsv", or "table.tsv" without a caption.
    * The doubled backslashes leave \t and \n as escapes for the script instead of Java characters.
    */
   static final String EXPORT_TABLE_TSV_JS = """
           function exportTable(data) {
             let lines = [];
             if (data.caption) lines.push(data.caption);
             data.rows.forEach(r => lines.push(r.join("\\t")));
             let blob = new Blob([lines.join("\\n")], {type:"text/tab-separated-values"});
             let url = URL.createObjectURL(blob);
             let a = document.createElement("a");
             a.href = url;
             a.download = (data.caption||"table") + ".tsv";
             a.click();
             URL.revokeObjectURL(url);
           }
           """;
   SouthNorthDicer southNorthDicer;
   WestEastDicer westEastDicer;
   List<String> warnings = new LinkedList<>();
   boolean seenJavaScript = false;
   double isoplethElevationThreshold = 4.0;
   /**
    * Hook that callers can replace to act on a run; the default does nothing.
    */
   Consumer<Run> runOnExtraLegs = run -> {
      // Nothing by default
   };

   IsoplethReport(Run makesCurrent, Writer writer, Edition edition) {
      super(writer, edition, makesCurrent);
   }

   void diceRuns(List<Run> runs) {
      westEastDicer = new WestEastDicer("WE", runs);
      // The south-north dicer takes the west-east one, so both are built before either parses run
      // names.
      southNorthDicer = new SouthNorthDicer("SN", runs, westEastDicer);
      westEastDicer.parseRunNames();
      southNorthDicer.parseRunNames();
   }

   SectionMap calculateAndBuildMap(List<Run> allJoinedRuns) {
      if(allJoinedRuns.isEmpty()) return null;
      // Since && binds tighter than ||, this returns null when either dicer is missing or when
      // both have no runs; one dicer with runs is enough to go on.
      if(westEastDicer == null || southNorthDicer == null || westEastDicer.runs.length < 1
            && southNorthDicer.runs.length < 1) return null;
      westEastDicer.maybeBiasBoxRun();
      // The first run that already carries a releveled map is returned at once, and no new map is
      // built.
      for(Run test : allJoinedRuns) if(test.analytics.releveled != null)
         return test.analytics.releveled;
      SectionMap map = new SectionMap(this, westEastDicer, southNorthDicer);
      map.weDicer.relevelRunsToSection(allJoinedRuns, map);
      return map;
   }

   /**
    * Null entries are skipped, and an empty list gives 0.0.
    */
   static double calculateLongestRun(List<Run> allJoinedRuns) {
      double longest = 0.0;
      for(Run run : allJoinedRuns) if(run != null) {
         double length = run.getRunLengthInFeet();
         if(longest < length) longest = length;
      }
      return longest;
   }

   static Run findStandardRun(List<Run> allJoinedRuns, int standardBit) {
      // Returns the first run, in list order, that uses the standard bit, or null if none does.
      for(Run run : allJoinedRuns) if(run.useStandard(standardBit)) return run;
      return null;
   }

   static Run[] sliceAllStandardRuns(List<Run> allJoinedRuns, int standardBit) {
      List<Run> retval = new ArrayList<>(allJoinedRuns.size());
      for(Run run : allJoinedRuns) if(run.useStandard(standardBit)) retval.add(run);
      return retval.toArray(new Run[0]);
   }
}
