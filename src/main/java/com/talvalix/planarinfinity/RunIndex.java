/*
 * Builds the HTML run index from per-run summaries. collateRunIndices puts the runs in time order
 * and groups them by project, surface and section, ignoring case. buildTree turns that order into
 * a TreeNode hierarchy of root, project, surface, section and run nodes, marks the selected run
 * and expanded folders, and attaches compare links. buildIndexTree then walks the tree
 * recursively: upper levels become nested lists and details blocks, and each section becomes a
 * table of rows from buildRunIndexRow. The rows share state kept on the RunIndexReport (last date,
 * meridiem, surveyor, standards and whether the unit was shown), which is reset at the start of
 * each table. streamRunIndexPage and buildRunIndexReport wrap all of this in complete HTML
 * documents.
 */
package com.talvalix.planarinfinity;

import java.io.StringWriter;
import java.math.BigInteger;
import java.text.Collator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one Run as shown in the index; it is assigned where a RunHandle or RunLink is
 * expected, so it can stand in for either.
 */
final class RunIndex extends CompareIndex
    {
    /**
     * Shared by all instances; when true, buildProjectFolder writes a fixed details block with an
     * iframe and returns before any project contents are written.
     */
    static         boolean       inlineRunIndexProjects          =  false;
           
    /**
     * Anchored at the start of the text; group 1 holds the whole leading run of digits that
     * normalize pads.
     */
    static final   Pattern       STARTING_DIGITS                 =  Pattern.compile("^(\\d+)");
    /**
     * Ends with a space so formatDateTime can append the short time straight after the date part.
     */
    static final   DateTimeFormatter RUN_INDEX_DATE_FORMATTER    =  DateTimeFormatter
                                                                     .ofPattern("uuuu MMM d EEE ");;

           /**
            * Kept in inches; buildRunIndexRow converts it to millimetres for metric devices and
            * writes a Defined Slope cell only when it is non-zero.
            */
           double                definedSlope;
           double                rackingTopBeamHeight;
           boolean               sideShift;
           /**
            * Not set by the Run constructor; buildRunIndexRow writes comparison links only when it
            * is greater than 1.
            */
           int                   stepCount;
           /**
            * Time of the first step; stays null for a run without steps, which then sorts as epoch
            * 0 and shows an empty time.
            */
           Instant               timeStamp;
           String                surveyor;
           /**
            * Distance of the last step; buildRunLength multiplies it by stepSize to get a length
            * when no stored length exists.
            */
           double                maximumStep;
           double                stepSize;
           /**
            * Boxed so a missing value stays null; section headings show dimensions only when this
            * and sectionWidth are both present and positive.
            */
           Double                sectionLength;
           Double                sectionWidth;
           /**
            * Bit set of survey standards; it is tested against SurveyStandard bits and compared
            * row to row to suppress repeats.
            */
           int                   standards;
           /**
            * Zone ID text passed to ZoneId.of whenever times are formatted, so it must parse as a
            * valid zone.
            */
           String                timeZone;
           /**
            * Copied from the device; chooses metres over feet and millimetres over inches in the
            * row and section output.
            */
           boolean               metrics;

    /**
     * Leaves every field at its default: null times and strings, zero numbers.
     */
    RunIndex()
        {
        }

    /**
     * Copies the display fields from run; run.device must not be null because metrics is read from
     * it.
     */
    RunIndex(Run run)
        {
        super(run);
        Device device         =  run.device;

        sectionLength         =  run.sectionLength;
        sectionWidth          =  run.sectionWidth;
        surveyor              =  run.surveyor;
        timeZone              =  run.timeZone;

        // A null or empty step array leaves timeStamp null and maximumStep 0, which later sort
        // first and give a computed length of zero.
        Step[] steps          =  run.steps;
        if (steps != null && steps.length != 0)
            {
            timeStamp         =  steps[0].timeStamp;
            int lastIndex     =  run.steps.length - 1;
            // The last step's distance is taken as the run's maximum, so the steps are expected in
            // order of distance.
            maximumStep       =  run.steps[lastIndex].stepDistance;
            }

        this.stepSize         =  run.stepSize;
        this.metrics          =  device.metrics;
        this.standards        =  run.standards;
        }

    /**
     * Requires a non-null runStash; true only when the stash holds the join_recipient_run_id key.
     */
    boolean isJoinDonor()
        {
        return runStash.has("join_recipient_run_id");
        }

    /**
     * Flattens the batches, sorts them by time and orders them project by project, then surface by
     * surface, then section by section. Each grouping uses a LinkedHashMap, so groups appear in
     * the order of their oldest run. Projects are then reversed. Example: A at t1, B at t2, A at
     * t3 gives keys A, B, reversed to B, A, so B's run comes first, then A's two runs in time
     * order. Every input element is placed exactly once, so the result has the same length as the
     * total input.
     */
    static RunIndex[] collateRunIndices(List<RunIndex[]> twoDArray)
        {
        // Total run count across all batches, which sizes both the output array and the working
        // list.
        int dateLength        =  0;
        for (RunIndex[] indexX: twoDArray)
            dateLength       +=  indexX.length;
        RunIndex[] collated   =  new RunIndex[dateLength];
        int ii                =  0;
        List<RunIndex> sortedIndices =  new ArrayList<RunIndex>(dateLength);
        for (RunIndex[] indexX: twoDArray)
            sortedIndices.addAll(List.of(indexX));

        // List.sort is stable, so runs with equal times, including all null-time runs at 0, keep
        // their batch order.
        sortedIndices.sort(Comparator.comparingLong(RunIndex::getEpochMilliseconds));

        // The key is the lower-cased project, so project must not be null; "Dock" and "dock" share
        // a group.
        Map<String, List<RunIndex>> projectsRunDesc
                              = sortedIndices.stream().collect(Collectors
        .groupingBy((RunIndex ri) ->
            ri.project.toLowerCase(),
            LinkedHashMap::new,
            Collectors.toList()));

        Map<String, List<RunIndex>>
                 projects     =  new LinkedHashMap<>();

        // Reverse Run-Index Insertion order,
        // so Project re-orders with recency.
        List<String> projectKeys
                              =  new ArrayList<String>(projectsRunDesc.keySet());
        // Reversing the first-seen order puts the project whose oldest run is newest at the top.
        Collections.reverse(projectKeys);
        for (String projectKey: projectKeys)
            {
            List<RunIndex> projectRuns
                              =  projectsRunDesc.get(
                                 projectKey);
            projects.put(projectKey, projectRuns);
            }

        Collection<List<RunIndex>> projectGroups
                              =  projects.values();
        for (List<RunIndex> projectGroup: projectGroups)
            {
            // Concatenating with an empty string turns a null surface into the text "null" before
            // lower-casing, so nulls group together rather than throwing.
            Collection<List<RunIndex>> surfacesX
                              = projectGroup.stream().collect(Collectors
            .groupingBy((RunIndex ri) ->
                (ri.surface + "").toLowerCase(),
                LinkedHashMap::new,
                Collectors.toList()))
            .values();

            for (List<RunIndex> indexSurfaceX: surfacesX)
                {
                // Sections are grouped the same way within each surface, so a section name
                // repeated under two surfaces stays in two separate groups.
                Collection<List<RunIndex>>
                           sectionsX  = indexSurfaceX.stream().collect(Collectors
                 .groupingBy((RunIndex ri) ->
                     (ri.section + "").toLowerCase(),
                     LinkedHashMap::new,
                 Collectors.toList()))
                 .values();
                for (List<RunIndex> indexSectionX: sectionsX)
                    {
                    for (var indexX: indexSectionX)
                        {
                        // ii reaches the array length exactly, because each run belongs to one
                        // project, one surface and one section group.
                        collated[ii++] = indexX;
                        }
                    }
                }
            }

        return collated;
        }

    /**
     * Method reference key for the sort; a null time counts as 0, so runs without steps come
     * before all dated runs.
     */
    static long getEpochMilliseconds(RunIndex ri)
        {
        Instant timeStamp     =  ri.timeStamp;
        if (timeStamp == null)
            return 0L;
        return timeStamp
              .toEpochMilli();
        }
    
    /**
     * Builds the tree for an explicit handle. When the handle is null or has runId -1, the run
     * with the greatest runId is chosen for expansion instead, though only an explicit handle
     * marks a node selected. The second loop resolves compare_offset_ keys into links between
     * runs.
     */
    static TreeNode buildTree
          (List<RunIndex[]> twoDArray, RunHandle displayedRunHandle)
        {
        RunHandle highRunHandle
                              =  displayedRunHandle;
        RunIndex[] indices    =  collateRunIndices(twoDArray);

        // The fallback starts from a handle with runId -1, so any run with a runId above -1
        // replaces it; with no such run nothing gets expanded.
        if (displayedRunHandle == null ||
            displayedRunHandle.runId == -1)
            {
            highRunHandle     =  displayedRunHandle == null ?
                                 new RunHandle("", -1) :
                                 displayedRunHandle;

            for (RunIndex ri1: indices)
                if (highRunHandle.runId < ri1.runId)
                    highRunHandle
                              =  ri1;
            }

        // The root is always expanded so project folders are visible.
        TreeNode tRoot        =  TreeNode.root();
        tRoot.setExpanded(true);

        // Lower-cased names already placed. surfaces is replaced for each new project and sections
        // for each new surface, so names are only unique within their parent. Because collation
        // keeps a project's runs together, a project key never reappears after the reset.
        Set<String> projects  =  new HashSet<>(indices.length);
        Set<String> surfaces  =  new HashSet<>(indices.length);
        Set<String> sections  =  new HashSet<>(indices.length);

        // placeholders, replaced on the first Run
        TreeNode projectNode  =  new TreeNode("unused", null);
        TreeNode surfaceNode  =  new TreeNode("unused", null);
        TreeNode sectionNode  =  new TreeNode("unused", null);

        // On the first run all three sets are empty, so new project, surface and section nodes are
        // always created and the placeholders never receive children.
        for (RunIndex ri2: indices)
            {
            String project    =  ri2.project;
            // Null surface and section become "" here for display and matching, while collation
            // grouped them under "null"; both map nulls to one group.
            String surface    =  ri2.surface == null ? "" : ri2.surface;
            String section    =  ri2  .section == null ? "" : ri2.section;
            String run        =  ri2.runName;

            // Matching ignores case, so a folder shows the spelling of the first run placed in it
            // and keeps that run as its runIndex.
            if (!projects.contains(project.toLowerCase()))
                {
                projectNode   =  new TreeNode(project, ri2);
                tRoot         .addChild(projectNode);
                projects.add(project.toLowerCase());
                surfaces      =  new HashSet<String>(indices.length);
                }

            if (!surfaces.contains(surface.toLowerCase()))
                {
                surfaceNode   =  new TreeNode(surface, ri2);
                projectNode   .addChild(surfaceNode);
                surfaces.add(surface.toLowerCase());
                sections      =  new HashSet<String>(indices.length);
                }

            if (!sections.contains(section.toLowerCase()))
                {
                sectionNode   =  new TreeNode(section, ri2);
                surfaceNode   .addChild(sectionNode);
                sections.add(section.toLowerCase());
                }
            TreeNode thisNode
                              = new TreeNode(run, ri2);
            sectionNode       .addChild(thisNode);

            // The run's key is compared with the handle keys both to mark selection and to find
            // which folders to expand.
            String hiddenKey  =  ri2.getKey();

            // Selection happens only for an explicit displayed run; the latest-run fallback
            // expands folders but does not select.
            if (displayedRunHandle != null &&
                displayedRunHandle.runId != -1 &&
                displayedRunHandle.getKey()
              .equals(hiddenKey))
                 thisNode     .setSelected(true);

            // expand the folders containing the
            // displayed, or else the latest, Run
            if (highRunHandle.getKey()
                .equals(hiddenKey))
                {
                // Walks up from the run's section through surface and project to the root, setting
                // each one expanded.
                TreeNode ancestorNode =  thisNode.
                                     getParent();
                while (ancestorNode !=  null)
                    {
                    ancestorNode  .setExpanded
                                     (true);
                    ancestorNode  =  ancestorNode
                                    .getParent();
                    }
                }
            }

        // Second pass, after all nodes exist, so a compare key can refer to a run anywhere in the
        // index, earlier or later.
        for (RunIndex ri4: indices)
            {
            if (ri4.runStash == null)
                continue;

            // Keys returned for the compare_offset_ prefix; the text after the prefix is matched
            // against runId as a decimal string, e.g. compare_offset_17 links to runId 17.
            List<String> compareKeys
                              =  Engineering
                                .findJSONObjects(
                                 ri4.runStash,
                                "compare_offset_");

            if (compareKeys.isEmpty())
                continue;

            List<RunLink> runLinks=  new LinkedList<>();

            for (String compareKey :    compareKeys)
                {
                String idCompare  =
                    compareKey.substring
                        ("compare_offset_".length());

                // Linear search taking the first run whose id text matches; ids with no match in
                // this index are left out.
                for (RunIndex ri8: indices)
                    {
                    if ((ri8.runId + "").equals(
                        idCompare))
                        {
                        runLinks.add(ri8);
                        break;
                        }
                    }
                }
            // Replaces the list only for runs that have at least one compare key; other runs keep
            // whatever joinDonorRuns held before.
            ri4               .joinDonorRuns
                              =  runLinks;
            }
        return tRoot;
        }

    /**
     * Variant taking a Run: the displayed run, or else the run with the highest runId, is both
     * selected and expanded, unlike the handle variant which selects only an explicit run.
     */
    static TreeNode buildTree
          (List<RunIndex[]> twoDArray,
           Run              displayedRun)
        {
        RunIndex[]          indices
                              =  collateRunIndices(twoDArray);
        RunHandle           highRunHandle
                              =  displayedRun == null ?
                                 null :
                                 new RunHandle(displayedRun);

        // With no displayed run and no indices, the loop does not run and highRunHandle stays
        // null, but the tree loop below also has nothing to visit.
        if (highRunHandle     ==  null)
            {
            for (RunIndex ri1: indices)
                {
                // Seeds the search with the first run, so the result is the greatest runId in the
                // index even when every id is negative.
                if (highRunHandle == null)
                    highRunHandle
                              =  ri1;
                if (highRunHandle.runId < ri1.runId)
                    highRunHandle
                              =  ri1;
                }
            }

        final
        TreeNode            tRoot
                              =  TreeNode.root();
        tRoot                 .setExpanded(true);

        Set<String> projects  =  new HashSet<>(indices.length);
        Set<String> surfaces  =  new HashSet<>(indices.length);
        Set<String> sections  =  new HashSet<>(indices.length);

        // placeholders, replaced on the first Run
        TreeNode projectNode  =  new TreeNode("unused", null);
        TreeNode surfaceNode  =  new TreeNode("unused", null);
        TreeNode sectionNode  =  new TreeNode("unused", null);
        // Same folder-building steps as the handle variant; see the notes there on per-parent name
        // sets and placeholders.
        for (RunIndex ri2: indices)
            {
            String project    =  ri2.project;
            String surface    =  ri2.surface == null ? "" :
                                 ri2.surface;
            String section    =  ri2.section == null ? "" :
                                 ri2.section;
            String run        =  ri2.runName;

            if (!projects.contains(project.toLowerCase()))
                {
                projectNode   =  new TreeNode(project, ri2);
                tRoot         .addChild(projectNode);
                projects.add(project.toLowerCase());
                surfaces      =  new HashSet<String>(indices.length);
                }

            if (!surfaces.contains(surface.toLowerCase()))
                {
                surfaceNode   =  new TreeNode(surface, ri2);
                projectNode   .addChild(surfaceNode);
                surfaces.add(surface.toLowerCase());
                sections      =  new HashSet<String>(indices.length);
                }

            if (!sections.contains(section.toLowerCase()))
                {
                sectionNode   =  new TreeNode(section, ri2);
                surfaceNode   .addChild(sectionNode);
                sections.add(section.toLowerCase());
                }
            TreeNode thisNode =  new TreeNode(run, ri2);
            sectionNode       .addChild(thisNode);

            String hiddenKey  =  ri2.getKey();

            // Never null here: any run reaching this loop also made the search above assign a
            // handle.
            if (highRunHandle.getKey()
                .equals(hiddenKey))
                {
                thisNode          .setSelected(true);
                TreeNode ancestorNode =  thisNode.
                                     getParent();
                while (ancestorNode !=  null)
                    {
                    ancestorNode  .setExpanded
                                     (true);
                    ancestorNode  =  ancestorNode
                                    .getParent();
                    }
                }
            }

        // Same compare-link resolution as the handle variant.
        for (RunIndex ri4: indices)
            {
            if (ri4.runStash == null)
                continue;

            List<String> compareKeys
                              =  Engineering
                                .findJSONObjects(
                                 ri4.runStash,
                                "compare_offset_");

            if (compareKeys.isEmpty())
                continue;

            List<RunLink> runLinks=  new LinkedList<>();

            for (String compareKey :    compareKeys)
                {
                String idCompare  =
                    compareKey.substring
                        ("compare_offset_".length());

                for (RunIndex ri8: indices)
                    {
                    if ((ri8.runId + "").equals(
                        idCompare))
                        {
                        runLinks.add(ri8);
                        break;
                        }
                    }
                }
            ri4               .joinDonorRuns
                              =  runLinks;
            }
        return tRoot;
        }

    /**
     * Zero-pads a leading number to 8 digits so that numeric order matches text order. For
     * example, "7 north" becomes "00000007 north" and sorts before "12 north", which becomes
     * "00000012 north". A name with more than 8 leading digits keeps its full width. A leading
     * number of any length is accepted.
     */
    static String normalize(String inputString)
        {
        String outputString   =  inputString;

        Matcher matcher       =  STARTING_DIGITS
                                .matcher(outputString);

        // zero-pad leading digits so Run names sort numerically
        if (matcher.find())
            {
            // BigInteger parses a digit run of any length without overflow; existing leading zeros
            // disappear and are padded again, e.g. "007a" becomes 7 and then "00000007a".
            BigInteger leadValue =  new BigInteger(
                             matcher.group(1));

            String fixedValue
                              =  String.format
                                ("%08d", leadValue);

            // The replacement holds only digits, so it has no dollar or backslash sequences for
            // replaceFirst to interpret.
            outputString      =  matcher.replaceFirst
                                (fixedValue);
            }
        return outputString;
        }

    /**
     * Recursive writer for the subtree under p. When p's first child is a leaf, p is a section,
     * and a table with a body is opened; the per-table row state on the report is reset first.
     * Only the first child is checked, which fits trees from buildTree, where all children of a
     * node sit at the same depth.
     */
    static void buildIndexTree(
        RunIndexReport report, TreeNode p, Run currentRun)
        {
        if (!p.getChildren().isEmpty()
             && p.getChild(0)
              .getChildren().isEmpty())
            {
            report
            .table()
            .tbody();

            // Sentinel values, so the first row of every table compares its date, meridiem,
            // surveyor and standards against values from no earlier row.
            report.lastDate
                              =  Instant.parse(
                                "2015-01-01T01:01:01Z");
            report.lastMeridiem
                              =  "nada";
            report.lastSurveyor
                              =  "";
            report.lastStandards
                              =  0;
            // Cleared so the first row of each table shows the length unit and later rows hide it.
            report.seenTheUnit=  false;
            }

        List<TreeNode> sortedChildren
                              =  new ArrayList<>(p.getChildren());
        // Children are ordered by their runIndex's runName after normalize, using a Collator of
        // primary strength for the default locale, which ignores case and accents. Example: "12
        // North" and "7 north" become "00000012 North" and "00000007 north", so the 7 comes first.
        // A folder's runIndex is the first run placed in it, so folders are ordered by that run's
        // name, not by their own label.
        sortedChildren
                          .sort(
            (TreeNode node1,
             TreeNode node2) ->
                {
                String run1   =  node1.runIndex.runName;
                String run2   =  node2.runIndex.runName;
                run1          =  normalize(run1);
                run2          =  normalize(run2);
    
                final
                Collator coll =  Collator.getInstance(
                                 Locale.getDefault());
                coll.setStrength(
                Collator.PRIMARY);

                return coll.compare(run1, run2);
                });

        // Folder children are wrapped in list items; leaf children become table rows unless
        // filtered out below.
        for (TreeNode c: sortedChildren)
            {
            if (!c.getChildren().isEmpty())
                report.     li();
            RunIndex h
                              =  c.runIndex;
            if (!c.getChildren().isEmpty())
                {
                String value  =  c.getValue();
                // A parent without a parent is the root, so c is a project folder and gets the
                // details header built by buildProjectFolder.
                if (p.getParent() == null)
                    {
                    String name
                              =  h.deviceName;
                    // The device name is passed as the host name for the project report file name;
                    // the consumer then recurses into c's surfaces.
                    buildProjectFolder(report, currentRun, c, h, name,
                        (report11) ->
                        {
                        buildProjectRunTable(report, currentRun, c);
                        });
                    }
                else
                    {
                    // A great-grandparent of null means c hangs directly under a project, i.e. c
                    // is a surface; deeper folders are sections.
                    boolean isSurfaces
                              =  (c.getParent().getParent().getParent() == null);
                    report.raw(!isSurfaces ? "Section " : "Surface ") ;
                               
                    // In edit mode the label becomes a rename link, e.g. app:rename_section?run=
                    // followed by the first run's key.
                    if (report.edition == Report.Edition.EDIT)
                        {
                        String prefix
                              =  isSurfaces ?
                                "surface" :
                                "section";
                        String link
                              =  "app:rename_" + prefix
                                + "?run=" 
                                + c.runIndex.getKey();
                        report
                        .output().a()
                        .classAndTitle("edit")
                        .href(link)
                        .text(value)
                        .end("a");
                        report
                        .end("output");
                        }
                    else
                        report
                        .buildOutput(value);
                    // sectionLength may be null
                    Double sectionLength = h.sectionLength;
                    // Dimensions are shown only for sections, and only when both length and width
                    // are positive; they are formatted in the unit system of the first run's
                    // device.
                    if (!isSurfaces
                        && sectionLength != null && sectionLength > 0)
                        {   Double sectionWidth = h.sectionWidth;
                            if (sectionWidth != null && sectionWidth > 0)
                                {
                                boolean metrics
                                      =  h.metrics;
                                report.raw                  (" · ");
                                report.buildOutput          (Engineering.formatFeetOrMetres
                                                            (metrics, h.sectionLength));
                                report.raw                  (" ✕ ");
                                report.buildOutput          (Engineering.formatFeetOrMetres
                                                            (metrics, h.sectionWidth));
                                report.raw                  (metrics ? " metres" : " feet");
                                }
                            }
                        // Only sections get a run count, taken from the number of run leaves
                        // directly under them.
                        if (!isSurfaces)
                        report.buildLabelOutput(            "Runs",
                                           "" + c.getChildren().size());
                        // Called for surfaces and sections alike; for a section it produces the
                        // run table, for a surface a nested list of sections.
                        buildProjectRunTable(report, currentRun, c);
                    }
                }
            else
                {
                // Join recipients are listed only when editing
                if (Engineering.getString(h.runStash, "join_recipient_run_id", null) != null &&
                    report.edition != Report.Edition.EDIT )
                    ;
                else
                    h.buildRunIndexRow(report, c, currentRun);
                }

            // Closes the list item opened for folders at the top of the loop; leaves opened none.
            if (!c.getChildren().isEmpty())
                {
                report.end("li");
                }
            }

        // Closes the table opened at entry under the same first-child test.
        if (!p.getChildren().isEmpty()
             && p.getChild(0)
              .getChildren().isEmpty())
            {
            report
            .end("tbody")
            .end("table");
            }
        }

    /**
     * Opens a nested list only when c1's children are themselves folders; when they are runs,
     * buildIndexTree opens a table instead, so a list never directly holds rows.
     */
    static void buildProjectRunTable
           (RunIndexReport report, Run currentRun, TreeNode c1)
        {
        boolean hasFolderChildren =  (!c1.getChildren().isEmpty() &&
                                  !c1.getChild(0)
                                   .getChildren()
                                   .isEmpty() );
        if (hasFolderChildren)
            report
            .ul();
        buildIndexTree(report, c1, currentRun);
        if (hasFolderChildren)
            report
            .end("ul");
        }

    /**
     * Writes a project header and then its contents. Unless this is a mailed run index, the header
     * is a details element whose summary holds the name, the first run's date, counts of surfaces,
     * sections and runs, and report links. The consumer runs after the summary is closed, so the
     * child list sits inside the details body.
     */
    static void buildProjectFolder
           (RunIndexReport  report,
            Run             currentRun,
            TreeNode        c,
            RunHandle       h,
            String          bluetoothHost,
            Consumer<RunIndexReport> buildReportList)
        {
        String projectKey     =  h.getKey();

        // The inline form returns without running buildReportList, so none of the project's
        // surfaces or runs are written.
        if (inlineRunIndexProjects)
            {
            report
            .raw("<li>"
            + "<details "
            + "id=\"project_" + projectKey + "\" "
            + "onclick=\"if (!this.open)  "
            + "localStorage.setItem('openProject','project_"
            + projectKey
            +   "');\n"
            + "document.getElementById('"
            + projectKey
            +   "').src = 'http://127.0.0.1/intrinsic_project?run="
            + projectKey
            +   "';\""
            + " open=\"open\">"
            + "<summary>Project "
            + "<output>"
            + "Bungo Baggins"
            + "</output>"
            + " · "
            + "<a href=\""
            + "app:Out Bungo Baggins Combined Test Sections.html?run=42"
            + "\">Combined Test Sections Report"
            + "</a>"
            + "</summary>\n"
            + "<iframe id=\"" 
            + projectKey
            + "\"></iframe>\n");
            return;
            }

        String  value         =  c.getValue();
        // A mailed run index gets no details or summary wrappers, so its folders cannot be
        // collapsed.
        final   boolean       isMailedIndex
                              =  report.isRunIndex() && 
                                 report.edition == Report.Edition.MAIL;
        if (!isMailedIndex)
            {
            report
            .details();

            // Only when there is no current run does the header record its id in localStorage when
            // clicked while closed; the script written by streamRunIndexPage reopens that project
            // on the next load.
            if (currentRun == null)
                {
                String           key2 = "project_" + projectKey;
                report
                .        id(key2)
                .        onclick
                         ("if (!this.open)  "
                          + "localStorage.setItem('openProject','"
                          +  key2 + "');");
                }

            // Expanded flags come from buildTree, so the project holding the displayed or latest
            // run starts open.
            if (c.isExpanded())
                report
                .      open();
            report.summary();
            }

        if (report.edition == Report.Edition.EDIT)
            {
            String link   =  "app:rename_project?run=" +
                             h.getKey();
            report
            .output().a()
            .classAndTitle("edit")
            .href(link)
            .text(value)
            .end("a");
            report
            .end("output");
            }
        else
            {
            report
            .output().text(value)
            .end("output");
            }
        report.raw("<br/>");

        // Counts by depth: surfaces are c's children, sections its grandchildren, runs its
        // great-grandchildren. Example: two surfaces holding one and three sections of two runs
        // each give 2, 4 and 8.
        int surfaceCount      =  c.getChildren().size();
        int sectionCount      =  0;
        int runCount          =  0;

        for (TreeNode surfaceNode:
                    c.getChildren())
            {
            Collection<TreeNode> sections
                              =  surfaceNode.getChildren();
            sectionCount     +=  sections
                                .size();
            for (TreeNode sectionNode:
                          sections)
                {
                Collection<TreeNode> runs
                              =  sectionNode.getChildren();
                runCount     +=  runs
                                .size();
                }
            }

        // Project nodes carry the first run placed in them, which is the oldest after collation,
        // so the date shown is that run's time in its own zone.
        if (c
         .runIndex            !=  null)
            {
            // ZoneId.of is reached only when there is a time stamp, so a run without steps shows
            // an empty date whatever its timeZone holds.
            report
            .label()
            .raw (c.runIndex.timeStamp == null ? "" :
                  Engineering.DATE_FORMATTER
            .withZone
            (ZoneId.of(
             c.runIndex.timeZone))
            .format
             (c.runIndex.timeStamp))
            .end (
                 "label");
            report
            .buildLabelOutput        (
                                     "Surfaces",
                                     surfaceCount + "");
            report
            .buildLabelOutput        (
                                     "Sections",
                                     sectionCount + "");
            report
            .buildLabelOutput        (
                                     "Runs",
                                     runCount + "");
            }

        // Outside the web view, a throwaway profileograph Run named after the host and given this
        // project yields the project report's file name, linked with the 品 mark.
        if (!report.isWebView())
            {
            final 
            Device  discovered    =  new Device(
            Device.HardwareType.  PROFILEOGRAPH);
            discovered       .name=  bluetoothHost;
            Run             projectRun
                              =  new Run(discovered);
            projectRun      .project
                              =  value;
            
            String projectHTML=  projectRun.
                                 getProjectReportTitle
                                 ()
                                + ".html";
            report
            .label()
            .a().href(projectHTML)
            .type    ("text/html")
            .text        ("品")
            .end("a").end("label");
            }

        String key            =  h.getKey();
        String          link;
        String          prefix=  report.isWebView() ?
                                 "app:" : "";
        // A device-name prefix is added only when databaseKey is present but empty; a null or
        // non-empty databaseKey adds nothing.
        String          preKey=  c.runIndex != null &&
                                 c.runIndex
                                 .databaseKey != null &&
                                 c.runIndex
                                 .databaseKey
                                 .isEmpty() ? 
                                 c.runIndex
                                 .deviceName + " " :
                                 "";
        // Example: outside the web view with no prefix, a project "Dock" links to "Dock Combined
        // Test Sections.html", and "?run=" plus the key is added unless the report is mailed or
        // the runId is -1.
        link                  =  prefix + preKey + value + 
                                " Combined Test Sections.html";
        if (!report.isMail() && h.runId != -1)
                    link += "?run=" + key;
        report
        .label()
        // 田
        .a().href(link)
        .type    ("text/html")
        .raw         ("田")
        .end("a").end("label");
        // Closes the summary before the contents are written so they fall inside the details body
        // rather than its clickable title.
        if (!isMailedIndex)
            report
            .end("summary");
        buildReportList.accept(report);
        if (!isMailedIndex)
            report
            .end("details");
        }
        
    
    /**
     * Writes one table row: name, standards, length, surveyor, time, an optional slope, an
     * optional TSV link and optional comparison links. It reads and then updates the report's
     * row-to-row state, so rows must be written in table order.
     */
    void buildRunIndexRow(RunIndexReport report, TreeNode t, Run currentRun)
        {
        // Truncating an Instant to days works on UTC days, while the text itself is formatted in
        // the run's zone.
        Instant runDay        =  t.runIndex.timeStamp != null
            ? t.runIndex.timeStamp.truncatedTo(ChronoUnit.DAYS)
            : null;
        // When this run falls on the same day as the previous row, only the time is formatted and
        // the date part is omitted.
        String formatted      =  formatDateTime
                                (runDay != null && runDay
                                .equals(report.lastDate));

        // a new day restarts the meridiem comparison
        if (!Objects. equals(runDay,
                             report.lastDate))
            report. lastMeridiem
                              =  "nothing";
        // hide AM/PM when it repeats the previous row's
        String meridiem       =  formatted
         .substring(Math.max(0, formatted.length() - 2));
        // Compares the last two characters with the previous row's; Math.max keeps the substring
        // valid for texts shorter than two characters, giving the whole text.
        if (meridiem.equals
            (report.lastMeridiem))
            {
            formatted         =  Engineering
                                .hideRedundantMeridiemSymbol
                                (formatted);
            }
        // Updated after the comparison so the next row compares against this one.
        report. lastMeridiem  =  meridiem;
        report. lastDate      =  runDay;

        // The selected flag comes from buildTree and adds the selected class, which the CSS
        // highlights, to the name cell.
        boolean isSelected    =  t.isSelected();
        report
        .tr();
        report
        .td();
        if (isSelected)
            report
            .classAndTitle("selected");
        buildRunIndexRunName(report);
        report
        .end("td");

        report
        .td();
        // Standard names appear only when they differ from the previous row; because lastStandards
        // starts each table at 0, a first row with standards 0 shows an empty cell.
        if (report.lastStandards != standards)
            {
            report.raw(buildRunStandardNames
               ());
            }
        report. lastStandards =  standards;
        report
        .end("td");
        buildRunLength
                  (report);

        report
        .td();

        // The surveyor shows only when it differs from the previous row. If the previous row's
        // surveyor was null, lastSurveyor is null and this row's surveyor is not written.
        if (report.lastSurveyor != null &&
           !report.lastSurveyor.equals(                     surveyor)       )
            report.     text    (                           surveyor);
        report
        .end("td");
        report         .lastSurveyor       =                surveyor;
        
        // Full ISO-8601 instant for the time element's datetime attribute, or empty when the run
        // has no time stamp.
        String isoTimeStamp     =  timeStamp
                                != null  ?
                                  timeStamp
                                  .  toString () : ""
                                   ;
        // formattedDate is set only by buildRunIndexReport; when the formatted text starts with
        // it, the date and the one character after it are removed and the rest trimmed, leaving
        // the time.
        boolean         startsWithToday = currentRun != null &&
                                  report.formattedDate != null &&
                                 !report.formattedDate.    isEmpty() &&
                                  formatted
                                  .startsWith   (report.formattedDate   );

        if (startsWithToday)
            formatted         =  formatted
                                .substring(report
                                .formattedDate
                                .length() + 1)
                                .trim();
        // The web-page edition writes the time as plain text; other editions wrap it in a time
        // element.
        boolean isWebPage= report.edition == Report.Edition.WEB_PAGE;
        report.td();
        if (!isWebPage)
            report.time()
                  .         datetime(isoTimeStamp);

        report.raw            (formatted);
        if (!isWebPage)
            report.end        ("time");

        report.  end                  ("td");

        // For metric devices the stored inches are converted to millimetres before formatting.
        if (definedSlope     !=    0.0)
            {
            double displayedSlope =  definedSlope;
            if (metrics)
                displayedSlope =  Engineering.convertInchesToMillimetres(displayedSlope);
            report
            .td()
            .raw             ("Defined Slope ")
            .raw              (Engineering.
                              formatDoubleOrNull(displayedSlope ,
                               Engineering
                              .GENERAL_FORMAT))
            .end                  ("td");
            }

        // && binds tighter than ||, so the TSV link appears for every web report, and for mailed
        // reports only when publishing TSV reports is enabled.
        if (report
          .isWeb                     () ||
            report
          .isMail                    () &&
            Coeff.settings.publishTSVReports
                                       ())
            {
            String title      =  getRunReportTitle
                                 ()
                                +  ".tsv";

            report
            .td () .a  (           ).href
                      (           title)
                              .type    ("text/tab-separated-values")
                              .raw         ("TSV")
                              .end("a")  .end("td");
            }
        // comparison links, one per Arm that has a sensor
        if (currentRun        !=    null &&
            currentRun.steps  !=    null &&
            currentRun.steps.length > 0 &&
            stepCount          >      1 )
            {
            // Comparison links need a current run with steps and a run here with more than one
            // step; links get the app: prefix only inside the web view.
            String runLinkPrefix 
                              =  !report.isWebView() ? 
                                  ""                 : 
                                 "app:";

            report
            .td()              ;
            // A check mark shows when the current run already has a saved comparison with this
            // run's id.
            if (currentRun.hasSavedComparison
                          (runId))
                report
                              .raw("✔");
            for (Device.Arm arm: currentRun
                 .device.arms)
                {
                if (arm      .hasSensor())
                    {
                    report
                    .a()
                    .href    (
                    runLinkPrefix
                    +        currentRun.
                             getComparisonAddress
                    (arm, this) + ".html")
                    .type    ("text/html")
                    .raw         ("⚖");
                    
                    // Takes the first character of the arm's device name, so that name must not be
                    // empty; only L or T is appended after the scale mark.
                    char c= arm.getDeviceName().charAt(0);
                    if (c== 'L' || c == 'T')
                    report
                    .raw         ("" + c);

                    report
                    .end("a")  ;
                    }
                }
            report
            .end("td");
            }

        report
        .end("tr");
        }

    /**
     * Writes the length cell and then the unit, shown in the first row of a table and kept but
     * hidden in later rows so the numbers line up. A proxy device with this run's hardware type
     * and metrics flag makes the formatting follow the right unit system.
     */
    void buildRunLength(Report report)
        {
        Device  proxy         =  new Device(hardwareType);
        proxy
        .metrics              =  metrics;

        // a Custom Run Length wins over the stored Run Length,
        // which wins over the length measured from the steps
        Long    customRunLength
                              =  Engineering.getLong  (runStash, "Custom Run Length");
        String  runLength     =  Engineering.getString(runStash, "Run Length", null);

        String formatted      =  null;

        // Only a positive custom length counts; zero or a negative value falls back to the stored
        // Run Length text.
        if (customRunLength           !=  null && 
            customRunLength.longValue()   >   0   )
            formatted         =  new Run(proxy)
                                .formatStepDistance(
            customRunLength.longValue            ());
        else if (runLength    ==  null)
            {
            // Example: maximumStep 100 and stepSize 12 give 1200 inches, converted to 100 feet
            // before formatStepDistance is applied.
            double length     =  Engineering.
                                  convertInchesToFeet
                                 (maximumStep * stepSize);
            formatted         =  new Run(proxy).
                                 formatStepDistance
                                (length);
            }
        else
            formatted         =  runLength;

        // A stored Run Length is written as stored, without further formatting.
        report.   td().   raw (formatted)
                      .   raw (" ");

        String unit           =  proxy
                                .getLongUnit();
        // show the unit once; later rows keep it hidden for alignment
        if (       !report.
                    seenTheUnit)
            {
            report.
                      raw (unit);
                    report.
                seenTheUnit  =  true;
            }
        else
            {
            report.   raw (// keep   invisible
                      "<span style=\"visibility: hidden;\">")
                   .  raw (unit)
                   .  raw ("</span>");
            }
        
        report.   end("td");
        }

    /**
     * The empty first argument and this summary are handed to the report's run-name builder.
     */
    void buildRunIndexRunName(Report report)
        {
        report.buildRunName("", this);
        }

    /**
     * Writes the join links with a leading space before the first and ", " before each later one,
     * e.g. three links give " a, b, c"; joinDonorRuns must not be null.
     */
    void buildRunIndexDonorRunLinks(Report report)
        {
        String deco           = " ";
        for (RunLink link: joinDonorRuns)
            {
            report.raw(deco       );
                             link.buildJoinedRunLink(report);
            deco              =  ", " ;
            }
        }

    /**
     * Streams a full page: head with title and CSS, a heading, the run index, a script to reopen
     * the last project, and on the web page a details panel with storage, battery and peer links
     * plus a help bar. The tree is built here, so callers pass the raw batches.
     */
    static void streamRunIndexPage
           (RunIndexReport report,
            List<RunIndex[]>indices,
            Run             currentRun,
            int             batteryPercentage,
            String          bluetoothHost)
        {
        report.raw              (  "<!DOCTYPE html>\n");
        report.html()
              .lang             (  "en"   )
              .head              ()       ;
        report.meta()
              .charset          (  "utf-8")
              .end              ("meta"   );
        report.title()
              .raw              (  report
                                .getReportTitle
                                 ()
                                + " - "
                                + "Planar Infinity")
              .end              ("title"  );

        // The current run, when present, becomes the explicit handle, so it is selected and its
        // folders expanded; otherwise the latest run only has its folders expanded.
        final
        TreeNode tRoot        =  buildTree(indices,
                                 currentRun != null ?
                                 new RunHandle(currentRun)
                                 : null);

        // The selected-row highlight rule is included only when there is a current run.
        buildRunIndexCSS        (report    , currentRun
                                != null);

        report.end              ("head")
              .body             ()       ;


        // Without a current run the page gets a logo heading with the title; with one it gets a
        // plain link to the site root.
        if (currentRun        ==    null)
            {   report
                              .h1        ()
                              .a         ().href
                              ("http://vendor.example/")
             .raw ("<img src=\"https://vendor.example/wp-content/uploads/2024/08/vendor-logo.jpg\" width=\"362\" height=\"118\" alt=\"Vendor Logo\" />")
                              .end       ("a")
                              .text      (" "
                              + report.  getReportTitle
                                ()
                                + " "
                                + "- "
                                + "Planar Infinity")
                              .end       ("h1");
            }
        else
            {
            report
            .a                 ().href  ("/")
            .style             ("margin-left: 2em;")
            .raw               ("./")
            .end               ("a");
            }

        buildRunIndex           (tRoot , report, currentRun);

        final 
        boolean               isMailedIndex
                              =  report.isRunIndex() &&
                                 report.edition == Report.Edition.MAIL ;

        // The script is left out of mailed indexes, which have no details elements to reopen.
        if (!isMailedIndex)
            {
            report
            .script            ()
            .type                ("text/javascript");
            // The detail !== null test covers a stored id that matches no element on this page.
            report
            .raw       (
    "var openProject = localStorage.getItem('openProject');\n"
    + "if (openProject !== undefined) {\n"
    + "    var detail = document.getElementById(openProject);\n"
    + "    if (detail !== null)  detail.open = true;\n"
    + "}\n");
            report
            .end               ("script");
            }

        boolean isWebPage = report.
                              edition           ==
                              Report.
                              Edition.WEB_PAGE;

        // Storage, battery, peer links and the help bar are written only for the web-page edition.
        if (isWebPage)
            {
            double storagePercentage
                              = DatabaseBuilder
                                .getAvailableStoragePercent();

            String storageText= Engineering
                                .PERCENT_FORMAT
                                .format           (storagePercentage);
            report
            .details          ();
            
            // toggles all details open or closed
            report.raw    ("<a onclick=\"const all = document.querySelectorAll('details');\n"
            + "const anyClosed = [...all].some(d => !d.open);\n"
            + "all.forEach(d => d.open = anyClosed);\">\u2bef</a>\n");
            report.ul();
            
            report
            .buildLabelOutput ( " · Free Storage",
                                storageText + "%");
            report
            .buildLabelOutput ( " · Tablet Battery",
                                batteryPercentage + "%");

            // Peer links become list items inside the details panel's list.
            buildRunIndexPeerLinks(report, bluetoothHost);
            report. end ("ul")
                   . end  ("details");
            report
            .div    ()
            .klass  ("buttery_bar")
            ;
            report.       buildButteryBarHelpLink
                         ("#Run_Index") ;
            report.end   ("div")       ;
            }
        report  .end           ("body")
                .end           ("html");
        }

    /**
     * Lists other devices found in settings keys of the form "Friend:" + broadcast + ":" +
     * address. A peer is listed when its address is not this device's, its stored name differs
     * from bluetoothHost and its broadcast matches this device's beacon. Each listed peer links to
     * port 8000 at its address. A null bluetoothHost lists no peers.
     */
    static void buildRunIndexPeerLinks
           (Report report, String bluetoothHost)
        {
        // Without a settings stash there are no peers to list.
        JSONObject settings   = Coeff.settings.settingsStash;
        if (settings          ==  null)
            return;
        Iterator<String> iterator
                              = settings.keys();
        while (iterator.hasNext())
            {
            String settingKey   =  iterator.next();
            final String KEY_FRIEND
                                =  "Friend:";
            if (settingKey.startsWith(KEY_FRIEND))
                {
                String broadcastAndIp =  settingKey.substring
                                (KEY_FRIEND.length());
                // The text after the prefix is split on ":", with the broadcast first and the
                // address second.
                String[]friend=  Engineering
                                .splitString
                                (broadcastAndIp, ":");
                String broadcast
                              =  friend[0];
                String ipAddress
                              =  friend[1];
                if (!ipAddress.equals
                    (Coeff.formattedIPAddress))
                    {
                    String device
                              =  "";
                    // If the value cannot be read as a string, the error is logged and the device
                    // name stays empty.
                    try
                        {
                        device=  settings.getString
                                (settingKey);
                        }
                    catch (JSONException j)
                        {
                        Engineering.log(
                        "programming error " +
                        "reading peer_" + ipAddress, j
                        );
                        }

                    if (bluetoothHost  !=  null &&
                        !device
                      .equals
                       (bluetoothHost)  &&
                        Coeff.wifiBeacon
                      .equals (broadcast))
                           {
                           String link=  "http://"
                                       + ipAddress
                                       + ":8000/";
                        report
                        .li();
                        report
                        .raw  (device)
                        .raw     (" ");
                        report
                        .a()
                        .href(link);
                        report
                        .text
                    (link)
                        .end("a");
                        report
                        .end("li");
                        }
                    }
                }
            }
        }
    
    // first Run in the tree whose standards include the ASTM E1155 bit
    @Deprecated
    static RunIndex treeUses1155(TreeNode n0)
        {
        // Checks the node before its children, so the search is depth-first pre-order and returns
        // the first match in child order, or null when none matches.
        RunIndex ri           =  n0.runIndex;
        if (ri !=  null && (ri.standards & SurveyStandard.STANDARD_ASTM_E1155_BIT) > 0)
            return ri;

        for (TreeNode n: n0.getChildren())
            {
            RunIndex tri      =  treeUses1155(n);
            if (tri != null)
                return tri;
            }

        return null;
        }
        
    /**
     * Formats the run time in its own zone: the time alone when isSameDay is true, otherwise the
     * RUN_INDEX_DATE_FORMATTER date followed by the time. Narrow no-break spaces become plain
     * spaces, so later meridiem and date-prefix string checks see ordinary spaces.
     */
    String formatDateTime(boolean isSameDay)
        {
        // ZoneId.of runs before the null check, so timeZone must be a valid zone ID even for a run
        // without a time stamp.
        DateTimeFormatter formatter = Engineering.SHORT_TIME_FORMATTER.withZone(ZoneId.of(timeZone));
        if (timeStamp == null)
            return "";
        String formatted      =  formatter.format(timeStamp);
        if (isSameDay)
            return Engineering.replaceString(formatted, "\u202f", " ");
        else
            return Engineering.replaceString
                (((RUN_INDEX_DATE_FORMATTER
                .withZone     (ZoneId.of
                              (timeZone)))
                .format       (timeStamp))
                 + formatted,    "\u202f" ," ");
        }

    /**
     * A throwaway profileograph Run holding only this row's standards, racking top beam height and
     * side shift produces the short standard names; the last two are not set by the Run
     * constructor and stay at defaults unless assigned elsewhere.
     */
    String buildRunStandardNames()
    {
    Device hardwareDevice     =  new Device(Device
                                .HardwareType.PROFILEOGRAPH);
    Run                projectRun
                              =  new Run(hardwareDevice);
    projectRun.standards      =  standards;
    projectRun.rackingTopBeamHeight
                              =  rackingTopBeamHeight;
    projectRun.sideShift      =  sideShift;
    return                    projectRun
    .buildShortNames          ();
    }

    /**
     * Wraps the tree in a list when it has projects; an empty root yields the "No Runs yet." note
     * instead.
     */
    static void buildRunIndex(TreeNode rootNode, RunIndexReport report, Run currentRun)
        {
        List<TreeNode> rootNodes         
                              =  rootNode.getChildren();
        if (!rootNodes.isEmpty())
            {
            report
            .ul();
            buildIndexTree(report, rootNode, currentRun);
            report
            .end("ul");
            }
        else
            report
            .start                  ("em")
            .raw                    ("No Runs yet.")
            .end                    ("em");
        }

    /**
     * Renders the index into a string for in-app display. The edition is EDIT when a current run
     * exists and is free, otherwise INTERNAL. The selected run's key is used for the scrolling
     * anchor.
     */
    static String buildRunIndexReport(TreeNode rootNode, Run currentRun)
        {
        StringWriter stringWriter
                              =  new StringWriter();
        Report.Edition edition=  currentRun != null 
                              &&   currentRun.isFree()
                              ?    Report.Edition.EDIT
                              :    Report.Edition.INTERNAL;
        final RunIndexReport        
              html            =  new RunIndexReport
                                (stringWriter, edition, currentRun);
        
        RunHandle runHandle   =  currentRun != null   ?
                                 new RunHandle(currentRun) :
                                 new RunHandle();
        // With no current run, the key comes from a no-argument handle.
        html   .selectedRunKey=  runHandle.getKey();
        html                  .raw("<!DOCTYPE html>" + "\n");
        
        // Today's short English date in the zone of the first project's first run; rows on that
        // date lose the date prefix in buildRunIndexRow. That run's timeZone must parse, or
        // ZoneId.of throws.
        if (!rootNode.getChildren().isEmpty())
            {
            html  .formattedDate
                              =  DateTimeFormatter
                                .ofLocalizedDate
                                (FormatStyle.SHORT)
                                .withLocale(Locale
                                 .ENGLISH)
                                .withZone(ZoneId.of
                                 (rootNode.getChild(0)
                                  .runIndex.timeZone))
                                .format(Instant.now());
            }
        html                  .html (     )
                              .lang ("en");
        html                  .head (    );
        html                  .meta      ()
                              .charset   ("utf-8")
                              .end       ("meta");
        buildRunIndexCSS
        (html , true);
        
        html
        .end("head");
        html
        .body();

        // The lock button is written before the index so it sits at the top of the body.
        html.buildLockButton();

        buildRunIndex(rootNode, html, currentRun);
        // scroll to the selected Run
        html   .raw           (
        "<script type=\"text/javascript\" defer=\"defer\">"
        + "window.location"
        + ".hash = '#run_" + html.selectedRunKey + "';"
        + "</script>");

        html                  .end     ("body");
        html                  .end     ("html");

        return                stringWriter.toString();
        }

    /**
     * Writes the page styles; the selected-row highlight is added only when hasRuns is true.
     */
    static void buildRunIndexCSS       (Report html   , boolean hasRuns)
        {
        String selectedRule
                              =  hasRuns ? ".selected { background-color: #39ff14; }" : "";
        html.style()
            .type                  ("text/css");
        // Columns 3 and 5 of a run row are the length and the time, so those numbers are
        // right-aligned; each label gets a dot written before it.
        html.raw
       (     "output"     +  " { font-size: 120%; font-weight: bold; }\n"
            + "table"      +  " { border-collapse: collapse; }\n"
            + "ul"         +  " { list-style-type: none; }\n"
            + "td"         +  " { padding-left: 1em; }\n"
            + "td"         +  ":nth-child(3), td:nth-child(5) { text-align: right; white-space: nowrap; }\n"
            + ".unused"   +  " { background-color: silver; }\n"
            + "span"       +  " { white-space: nowrap; }\n"
            + ".join"       +  " { background-color: #DABC94; }\n"
            + selectedRule
            + "label"      + "::before { content: \" " +
                            "·"                   + " \"; color: black; }\n"
            + "label"      +  " { white-space: nowrap; }\n"  
            );

 // Pins the help bar to the top right, stacking its links in a column.
 html.raw(
       ".buttery_bar {\n" +
       "  position: fixed;\n" +
       "  top: 3em;\n" +
       "  right: 1em;\n" +
       "  display: flex;\n" +
       "  flex-direction: column;\n" +
       "  align-items: center;\n" +
       "  gap: 4px;\n" +
       "}\n" +
       ".buttery_bar > a {\n" +
       "  font-size: 35px;\n" +
       "  cursor: pointer;\n" +
       "  padding: 5px;\n" +
       "  text-align: center;\n" +
       "}\n");
          html.end("style");
        }
    }
