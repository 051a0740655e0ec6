package com.talvalix.planarinfinity;

import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * <p>Report that dices the section's runs into west-east and south-north
 * groups and builds a section grid for contouring.
 */

public class ContourReport extends Report {


    /**
     * Both dicers are null until diceRuns is called; calculateAndBuildMap returns null in that
     * state.
     */
    SouthNorthDicer southNorthDicer;
    WestEastDicer westEastDicer;
    List<String> warnings = new LinkedList<>(); // Flash error or warning message
    boolean seenJavaScript = false;  // Did this report access JavaScript?
    double contourElevationThreshold = 4.0; // Elevation interval for contouring
    Consumer<Run> runOnExtraLegs = r -> { };


    ContourReport(Run runOfInterest, Writer output, Edition edition) {
        super(output, edition, runOfInterest);
    }


    /**
     * The west-east dicer must exist before the south-north one, which receives it.
     */
    void diceRuns(List<Run> runs) {
        // Prepare statistical groupings of read data for contour calculation here.
        westEastDicer = new WestEastDicer("WE", runs);
        southNorthDicer = new SouthNorthDicer("SN", runs, westEastDicer);

        // Parsing relies on weDicer to skip leg runs, so it runs after both dicers are built.
        westEastDicer.parseRunNames();
        southNorthDicer.parseRunNames();
    }


    /**
     * Returns null for an empty run list, undiced state, or when neither orientation has diced
     * runs.
     */
    SectionGrid calculateAndBuildMap(List<Run> readRuns) {
        if(readRuns.isEmpty())
            return null;
        if (westEastDicer == null || southNorthDicer == null)
            return null;
        if(westEastDicer.runs.length < 1 && southNorthDicer.runs.length < 1)
            return null;

        // Always calculate bias, needed both for relevel and contouring.
        if(westEastDicer.hasLegs() && westEastDicer.boxRun != null)
            westEastDicer.biasBoxRun();
        else
            westEastDicer.weDicer.calculateBoundingBiasAndRelevel();

        // Only the first run's analytics are checked for an already releveled grid, so the order
        // of readRuns matters.
        Run firstRun = readRuns.get(0);
        SectionGrid map = null;

        // Reuse an already releveled grid.
        if(firstRun.analytics.releveled != null)
            map = firstRun.analytics.releveled;
        else {
            map = new SectionGrid(this, westEastDicer, southNorthDicer);
            map.weDicer.relevelRunsToSection(readRuns, map);
        }

        return map;
    }


    /**
     * Null runs are skipped; an empty list, or one holding only nulls, gives 0.0.
     */
    double calculateLongestRun(List<Run> readRuns) {
        double candidate = 0.0;
        for(Run r: readRuns) {
            if(r == null) continue;
            double current = r.getRunLengthInFeet();
            if(candidate < current)
                candidate = current;
        }
        return candidate;
    }


    /**
     * <p>Returns the first run that uses the given standard, or null.
     */
    static Run findStandardRun(List<Run> readRuns, int standardBit) {
        for (Run r : readRuns) {
            if(r.useStandard(standardBit))
                return r;
        }
        return null;
    }


    // Returns all runs that use the given standard.
    static Run[] findAllStandardRuns(List<Run> readRuns, int standardBit) {
        // Keeps the order of readRuns; gives an empty array when none match.
        List<Run> standards = new ArrayList<>(readRuns.size());
        for (Run r : readRuns)
            if(r.useStandard(standardBit))
                standards.add(r);
        return standards.toArray(new Run[0]);
    }

    /**
     * <p>JavaScript that exports a table as a tab-separated download.
     */
    static final String EXPORT_TABLE_CSV_JS =
            "function exportTable(data) {\n" +
                    "  let lines = [];\n" +
                    "  if (data.caption) lines.push(data.caption);\n" +
                    "  data.rows.forEach(r => lines.push(r.join(\"\\t\")));\n" +
                    "  let blob = new Blob([lines.join(\"\\n\")], {type:\"text/tab-separated-values\"});\n" +
                    "  let url = URL.createObjectURL(blob);\n" +
                    "  let a = document.createElement(\"a\");\n" +
                    "  a.href = url;\n" +
                    "  a.download = (data.caption||\"table\") + \".csv\";\n" +
                    "  a.click();\n" +
                    "  URL.revokeObjectURL(url);\n" +
                    "}\n";
}
