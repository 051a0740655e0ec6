/*
 * Builds HTML reports by writing tags to a Writer as the caller opens and closes them. Each start
 * pushes a Tag onto a stack and first writes out the pending opening tag of the previous top.
 * Attributes added right after a start collect in one shared map. They are written when that tag's
 * opening markup is forced out by text, a child tag or its own end. The edition and a few
 * overridable hooks (run report, project report, combined sections, popup) decide which links,
 * classes and styles appear. Higher-level builders for the header, run-name links, label/output
 * pairs and property tables are made from these primitives, and each must end its tags in reverse
 * order of starting them.
 */
package com.talvalix.planarinfinity;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Builder methods that return Report return this, so calls chain. The non-final hooks near the end
 * return false or an empty title in this class.
 */
class Report {
    public static final String _MIDDOT_ = " \u00b7 ";
    static final String EDIT_CLASS = "edit", JOIN_CLASS = "join";
    static final String UNUSED_CLASS = "unused";
    static final String FAIL_CLASS = "fail";
    static final String WARN_CLASS = "warn";
    /**
     * Holds the same rule that buildReportHeader writes inline, which puts a spaced middle dot
     * before every label.
     */
    static final String MIDDOT_LABELS =
            "label::before { content: \" \u00b7 \"; color: black; }\n";
    /**
     * Holds the same rules that buildReportHeader writes inline for the buttery_bar class, the
     * class buildButteryBar puts on its div.
     */
    public static final String BUTTERY_BAR_STYLE =
            ".buttery_bar {\n  position: fixed;\n  top: 3em;\n  right: " +
                    "1em;\n  display: flex;\n  flex-direction: column;\n  align-items: center;" +
                    "\n  gap: 4px;\n}\n.buttery_bar > a {\n  font-size: 35px;\n  cursor: " +
                    "pointer;\n  padding: 5px;\n  text-align: center;\n}\n";
    static final String COMBINED_TEST_SECTIONS_REPORT_GLYPH = "\u7530";
    
    /**
     * The edition is fixed when the Report is built and is read by the predicates below. WEB_PAGE
     * and MAIL count as published, EDIT and INTERNAL count both as analyze and as web view, and
     * PREVIEW, LEGEND and COLLECTING count only as web view.
     */
    enum Edition {
        PREVIEW, LEGEND, COLLECTING,
        INTERNAL, EDIT, WEB_PAGE, MAIL
    }
    
    enum TagClose {
        /**
         * NORMAL writes "/>" if nothing was put inside, and an open/close pair otherwise. SELF
         * always writes "/>". PAIR always writes an open/close pair, even when empty. The
         * _WITH_LINEFEED variants add a newline after the "/>" or after the closing tag.
         */
        NORMAL, SELF, SELF_WITH_LINEFEED, PAIR, PAIR_WITH_LINEFEED;
        
        /**
         * writeCurrentTag uses this to write such a tag and end it at once, as soon as anything
         * follows it.
         */
        boolean isAlwaysSelfClosing() {
            return this == SELF || this == SELF_WITH_LINEFEED;
        }
        
        /**
         * NORMAL counts here because an empty NORMAL tag is written self-closed. Tag.isSelfClosing
         * combines this with the tag's empty flag.
         */
        final boolean isSelfClosing() {
            return this == SELF || this == SELF_WITH_LINEFEED
                    || this == NORMAL;
        }
    }
    
    /**
     * Tracks one open element on the stack. Its flags record whether content was put inside,
     * whether its opening markup is written, and whether it is closed.
     */
    static final class Tag {
        final String name;
        /**
         * The flags start as empty with nothing written. writeStartTag sets start, and end is set
         * by a self-closing opening tag or by writeEndTag, so neither is written twice.
         */
        boolean empty = true,
                start = false,
                end = false;
        /**
         * The constructor's NORMAL is replaced every time, because start always calls
         * setClosePolicy.
         */
        TagClose closePolicy = TagClose.NORMAL;
        
        Tag (String tagName) {
            name = tagName;
        }
        
        /**
         * For example, an empty td (PAIR) gives false and is written as "<td></td>". An empty
         * NORMAL tag gives true and is written as "<x/>".
         */
        boolean isSelfClosing() {
            return empty && getClosePolicy().isSelfClosing();
        }
        
        TagClose getClosePolicy() {
            return closePolicy;
        }
        
        void setClosePolicy(TagClose closingPolicy) {
            closePolicy = closingPolicy;
        }
    }
    
    final Edition edition;
    IDicer aspectDicer;
    /**
     * Serves as a placeholder run so run.device and run.analytics can be read when the constructor
     * gets no run.
     */
    Run run = new Run(new Device(Device.HardwareType.PROFILEOGRAPH));
    String selectedRunKey;
    boolean sawButteryBar = false;
    /**
     * The stack top is the element now being built. Attributes always apply to it, and end always
     * closes it.
     */
    final Stack<Tag> tagStack = new Stack<>();
    Writer writer;
    /**
     * Holds the attributes of the top tag only, until its opening markup is written. The map is
     * then cleared, so attributes never carry over to another tag. Insertion order is kept, and
     * setting the same name again replaces the value in its first position.
     */
    final Map<String, String> attributes =
            new LinkedHashMap<>();
    
    boolean isRunSelected(Run r) {
        // Returns false while selectedRunKey is null, since equals(null) is false.
        return new RunHandle(r).getKey().equals(selectedRunKey);
    }
    
    boolean seenTheUnit = false;
    /**
     * transcludedPanel makes isCombinedTestSectionsReport true, and it also makes attr drop data-
     * attributes.
     */
    boolean inComparisonPanel = false,
            transcludedPanel = false;
    
    Report(Writer reportWriter, Edition editions, Run certainRun) {
        writer = reportWriter;
        edition = editions;
        // A null run keeps the default run from the field initializer.
        if (certainRun != null)
            run = certainRun;
    }
    
    /**
     * Writes the whole head element: meta tags, an optional title, one style block and one script
     * block. runs must hold at least one run, because the arm count is first read from runs[0].
     */
    final void buildReportHeader(Run[] runs, String moreCSS, String moreJS) {
        head();
        
        // meta is SELF_WITH_LINEFEED. When the next meta() starts, it writes this one as "<meta
        // charset=\"utf-8\"/>" plus a newline and pops it.
        meta().charset("utf-8");
        if (isPublished()) {
            meta().attr("http-equiv", "Content-Language").attr("content", "en");
        }
        meta().name("viewport")
              .content("width=device-width, initial-scale=1.0");
        
        // The title element is written only for published editions and only when the run has a
        // device. Its text comes from getReportTitle, which is empty in this class.
        if ((run.device != null) && isPublished()) {
            String title = getReportTitle();
            title().text(title).end("title");
        }
        
        // The following raw call writes the pending opening tag as <style type="text/css">, and
        // the CSS follows as unescaped text.
        style().type("text/css");
        raw("a[href], details > summary { color: inherit; margin: .25em; }\n" +
                "details { margin-left: 5em; }\n" +
                "hr { width: 80%; color: silver; border: none; " +
                "border-top: 1px solid #ccc; }\n" +
                "h3 { margin: 0; margin-top: .5em; padding: 0; }\n" +
                ".buttery_bar {\n" +
                "  position: fixed;\n" +
                "  top: 3em;\n" +
                "  right: 1em;\n" +
                "  display: flex;\n  flex-direction: column;\n" +
                "  align-items: center;\n" +
                "  gap: 4px;\n}\n" +
                ".buttery_bar > a {\n" +
                "  font-size: 35px;\n" +
                "  cursor: pointer;\n" +
                "  padding: 5px;\n" +
                "  text-align: center;\n}\n" +
                ".shade { text-shadow: 1px 1px 2px gray; }\n" +
                "th { white-space: pre; font-weight: normal !important; " +
                "vertical-align: middle; }\n");
        // EDIT adds a glyph after edit links and gives unused edit links an underline. It also
        // enlarges edit links inside table cells.
        if (edition == Edition.EDIT) {
            raw("a." + EDIT_CLASS + "::after { content: \"\uD83D\uDCDD\"; " +
                    "}\n");
            raw("a." + UNUSED_CLASS + "." + EDIT_CLASS + " { " +
                    "border-bottom: 1px " + "solid #000; }\n");
            raw("td > a." + EDIT_CLASS + " { font-size: 200%; }\n");
        }
        // The pass/warn/fail backgrounds are added only when publishHighlightFailures is on.
        // classAndTitle checks the same setting before writing class attributes, so the two stay
        // in step.
        raw("label::before { content: \" \u00b7 \"; color: black; }\n" +
                "label { white-space: nowrap; }\n" +
                "output { font-size: 135%; font-weight: bold; }\n" +
                "sub { font-size: 60%; }\n" +
                "blockquote { display: block; max-width: 100%; }\n" +
                ".swivel {\n" +
                "  display: grid;\n  grid-template-columns: " +
                "repeat(auto-fill, minmax(25em, 1fr));\n" +
                "  grid-auto-flow: dense;\n" +
                "  gap: .5em;\n" +
                "  padding: 1em;\n" +
                "}\n" +
                "details[open] { justify-self: start; }\n" +
                "." + UNUSED_CLASS + " { background-color: silver; }\n" +
                (Coeff.settings.publishHighlightFailures()
                 ? ".pass { background-color: #AAFFAA; }\n" +
                ".warn { " +
                "background-color: #FED8B1; }\n" + ".fail { " +
                "background-color: #FFB3DE; }" +
                " .fail::after{ content: ' fail' }\n" : "") +
                (
                        "table { box-shadow: 1px 2px 5px -0.5px rgba(0, 0," +
                                " 0, 0.5); padding-right: 1em; " +
                                "margin-top: 0.5em; margin-bottom: 0.5em; }\n" +
                                "table { text-align: center; " +
                                "border-spacing: " +
                                "0; }\n" +
                                "table { padding-left: 1em; padding-top: " +
                                "1em; " +
                                "padding-bottom: 0.25em; }\n" +
                                "th.above { border-bottom: 1px solid silver; " +
                                "}\n" +
                                "th.beside { border-right: 1px solid silver; " +
                                "}\n" +
                                "table td { padding: 0.3em 0.3em 0.3em " +
                                "0.3em; }\n" +
                                "table:not(.run_results) td:first-child {" +
                                " text-align: left; }\n"));
        // raw skips a null or empty string, so callers may pass either when they have no extra
        // CSS.
        raw(moreCSS);
        // Colour the longitudinal arms when any run has more than one.
        Run longest = runs[0];
        // Keeps the first run with the most arms. A later run with the same count does not replace
        // it.
        for (Run r : runs)
            if (longest.runArms.length < r.runArms.length)
                longest = r;
        // These colours are written only when some run has two or more arms.
        if (longest.runArms.length > 1)
            raw(".longitudinal { color: darkRed; }\n" +
                    ".transverse { color: darkBlue; }\n" +
                    ".longitudinal_1 { color: darkRed; }\n" +
                    ".longitudinal_2 { color: darkGreen; }\n" +
                    ".longitudinal_3 { color: purple; }\n" +
                    ".longitudinal_4 { color: olive; }\n");
        
        String[] colors = {"darkGreen", "purple", "olive"};
        // Adds one rule for each arm index from 2 upward. With 3 arms, c takes only the value 2,
        // and colors[0] gives ".longitudinal_2 { color: darkGreen; }".
        for (int c = 2; c < longest.runArms.length; c++) {
            raw(".longitudinal_" + c + " { color: " + colors[c - 2] +
                    "; }\n");
        }
        raw("table { padding-top: 0.5em; padding-bottom: 0.5em; }\n");
        end("style");
        // moveContent finds the element whose aria-owns equals label+unique and moves that node
        // into the element whose aria-label equals label. appendContent copies the innerHTML
        // instead, so the source stays where it is. buildAndMoveTo and buildAndCopyTo call these
        // two functions.
        moreJS += "function moveContent(label, unique) {\n" +
                "  var content = document.querySelector('[aria-owns=\"' + " +
                "label + unique + '\"]');\n" +
                "  var target = document.querySelector('[aria-label=\"' + " +
                "label + '\"]');\n" +
                "  if (content) if (target)  target.appendChild(content);\n" +
                "}\n" +
                "function appendContent(label, unique) {\n" +
                "  var content = document.querySelector('[aria-owns=\"' + " +
                "label + unique + '\"]');\n" +
                "  var target = document.querySelector('[aria-label=\"' + " +
                "label + '\"]');\n" +
                "  if (content) if (target)  target.innerHTML += " +
                "content" +
                ".innerHTML;\n" +
                "}\n";
        if (!moreJS.isEmpty()) {
            script().type("text/javascript").raw(moreJS).end("script");
        }
        
        end("head");
    }
    
    /**
     * Writes the name of one run, as a link or a named anchor chosen by edition and report kind. A
     * non-empty symbol wraps it in a label and an output. The EDIT edition also gets join markers.
     * Returns this for chaining.
     */
    final Report buildRunName(String symbol, RunIndex ru) {
        String title = ru.runName;
        // A run whose stash holds join_recipient_run_id counts as a join recipient. That makes
        // EDIT show a link to the joined run below.
        boolean isJoinRecipient = (ru.runStash != null) && ru.runStash.has(
                "join_recipient_run_id");
        String classes = "", key = ru.databaseKey;
        
        // A non-empty database key gets an underscore suffix. For example, key "lab" and run id 42
        // give the anchor name "run_lab_42", and an empty key gives "run_42".
        if (!key.isEmpty()) {
            key += "_";
        } else {
            key = "";
        }
        
        // An excluded run is marked join when it is a join donor, and unused otherwise. An
        // included run gets no class.
        if (!ru.include) {
            if (ru.isJoinDonor()) {
                classes += JOIN_CLASS;
            } else {
                classes += UNUSED_CLASS;
            }
        }
        // An empty symbol means no label and no output wrapper. Each end below is guarded by the
        // same flag so the stack stays balanced.
        boolean omitLabel = symbol.isEmpty();
        if (!omitLabel) {
            label().raw(symbol);
        }
        // In a combined sections report the link goes straight into the label, with no output
        // element and no edit class.
        if (edition == Edition.EDIT) {
            if (isCombinedTestSectionsReport()) {
                a().classAndTitle(classes);
            } else {
                if (!omitLabel) {
                    output();
                }
                if (isRunReport()) {
                    classes += (" " + EDIT_CLASS);
                }
                a().classAndTitle(classes);
            }
            // A run report links to the rename action. Every other EDIT view links to displaying
            // this run, keyed by database key and run id.
            if(isRunReport())
                href("app:rename_run");
            else
                href("app:display_run?run=" + key + ru.runId);
            if (ru.runName != null)
                name("run_" + key + ru.runId);
            // A run report shows the full run name as the link text. Other EDIT views show the
            // short name.
            if(!isRunReport())
                text(ru.getShortRunName());
            else
                text(title);
            end("a");
            if (!isCombinedTestSectionsReport() && !omitLabel) {
                end("output");
            }
        } else {
            if(!omitLabel) {
                output();
            }
            // This case covers a run report that is not a popup, since it is the remaining case
            // for which isRunIndex is false. The name becomes a named anchor with no href, so
            // other links can point at it.
            if (!isRunIndex() && !isProjectReport()
                    && !isCombinedTestSectionsReport() && !isSectionPopup()) {
                a();
                if (ru.runName != null) {
                    name("run_" + key + ru.runId);
                }
                classAndTitle(classes);
                text(ru.runName).end("a");
            }
            else if(isProjectReport()) {
                // When the output is neither a web page nor set to publish run reports, there is
                // no run page to link to, so only a named anchor is written.
                if(!isWeb() && !Coeff.settings.publishRunReports()) {
                    a();
                    if (ru.runName != null) {
                        name("run_" + key + ru.runId);
                    }
                    text(ru.runName).end("a");
                } else {
                    a();
                    if (ru.runName != null) {
                        name("run_" + key + ru.runId);
                    }
                    // Only excluded runs get the unused class here. Included runs get no class.
                    if (!ru.include) {
                        classAndTitle(UNUSED_CLASS);
                    }
                    runHref(ru).type("text/html");
                    text(title);
                    end("a");
                }
            }
            // For Mail Run Index.
            else if(isMail() && isRunIndex() && !Coeff.settings.publishRunReports()) {
                // A mailed run index with no published run reports links into the project report
                // through buildHref.
                a();
                classAndTitle(classes);
                if (ru.runName != null)
                    name("run_" + key + ru.runId);
                runHref(ru).type("text/html");
                text(ru.getShortRunName());
                end("a");
            } else {
                // The remaining cases (combined sections, popups and the other run indexes) link
                // to the run using its short name.
                a();
                if (ru.runName != null) {
                    name("run_" + key + ru.runId);
                }
                if (!ru.include) {
                    classAndTitle(UNUSED_CLASS);
                }
                // attr keeps one value per name, so this second classAndTitle replaces the class
                // and title set just above. An excluded join recipient ends with the join class.
                if (!ru.include) {
                    if (isJoinRecipient)
                        classAndTitle(JOIN_CLASS);
                    else {
                        classAndTitle(UNUSED_CLASS);
                    }
                }
                runHref(ru).type("text/html");
                text(ru.getShortRunName());
                end("a");
            }
            if(!omitLabel) {
                end("output");
            }
        }
        // The join markers are written only in EDIT, after the output is closed and before the
        // label is closed.
        if (edition == Edition.EDIT) {
            if (isJoinRecipient) {
                raw(" ");
                raw("\uD83E\uDE79"); // Bandage glyph.
                raw(" ");
                // The recipient's stash holds the id of the run it was joined with. Without that
                // id, or without a link record for it, only the glyph is written.
                Long joinedRunId = Engineering.getLong(ru.runStash,
                        "join_recipient_run_id");
                if (joinedRunId == null) {
                    return this;
                }
                // Links are looked up in the host database, unless the current run has analytics,
                // in which case the run's own database is used.
                DataAccessObject persister = DataAccessObject.hostDatabase;
                if (run != null && run.analytics != null)
                    persister = this.run.getDatabase();
                RunLink runLink = persister.getRunLink(joinedRunId);
                if (runLink == null) {
                    return this;
                }
                runLink.buildJoinedRunLink(this);
            }
            // When there are donor runs, a glyph is written followed by one link for each donor,
            // written by RunIndex.
            if (ru.joinDonorRuns != null) {
                raw(" ");
                raw("\uD83E\uDE79"); // Bandage glyph.
                ru.buildRunIndexDonorRunLinks(this);
            }
        }
        if (!omitLabel) {
            end("label");
        }
        return this;
    }
    
    /**
     * Writes a lock toggle only in EDIT or INTERNAL and only for a run with analytics. Nothing is
     * written otherwise.
     */
    final void buildLockButton() {
        if ((edition == Edition.EDIT || edition == Edition.INTERNAL)
                && run.analytics != null) {
            String locked = "\uD83D\uDD12", unlocked = "\uD83D\uDD13", variant, lockstate;
            // A free run shows the unlocked glyph, tilted, and links to app:lock_run. A locked run
            // shows the locked glyph and links to app:free_run, so each click asks for the
            // opposite state.
            boolean isFree = run.isFree();
            variant = isFree ? "lock" : "free";
            lockstate = isFree ? unlocked : locked;
            
            String style = isFree
                           ? "font-size: 175%; display: inline-block; " +
                    "transform: rotate(22deg);"
                           : "font-size: 175%;";
            label().a()
                   .href("app:" + variant + "_run")
                   .style(style)
                   .raw(lockstate)
                   .end("a")
                   .end("label");
        }
    }
    
    /**
     * A report counts as a run index only when it is not a project report, a combined sections
     * report or a run report. Because those hooks return false here, this returns true unless they
     * are overridden.
     */
    boolean isRunIndex() {
        if ( isProjectReport() ) {
            return false;
        }
        if ( isCombinedTestSectionsReport() ) {
            return false;
        }
        return !isRunReport();
    }
    
    /**
     * Links to the device's documentation page on the configured host at port 7999. The link is
     * written as raw markup, so anchor is inserted as given.
     */
    void buildButteryBarHelpLink(String anchor) {
        String docsURL =
                "http://" + Coeff.settings.getHost() + ":7999/";
        docsURL += run.device.getDocumentationTitle();
        raw("<a href=\"" + docsURL + anchor + "\">\u2753</a>\n");
    }
    
    /**
     * Covers the MAIL, WEB_PAGE, INTERNAL and EDIT editions, and leaves out PREVIEW, LEGEND and
     * COLLECTING.
     */
    final boolean isAnalyze() {
        return edition == Edition.MAIL
                || edition == Edition.WEB_PAGE
                || edition == Edition.INTERNAL
                || (edition == Edition.EDIT);
    }
    
    /**
     * Covers the editions shown inside the application, that is, all except WEB_PAGE and MAIL.
     * buildHref uses this to choose app: links.
     */
    final boolean isWebView() {
        return edition == Edition.EDIT
                || edition == Edition.INTERNAL
                || edition == Edition.COLLECTING
                || edition == Edition.PREVIEW
                || edition == Edition.LEGEND;
    }
    
    final boolean isPreview() {
        return edition == Edition.PREVIEW;
    }
    
    /**
     * Published editions are the ones that leave the application. They get a Content-Language
     * meta, a title, and type attributes on links.
     */
    final boolean isPublished() {
        return (edition == Edition.WEB_PAGE) || (edition == Edition.MAIL);
    }
    
    final boolean isWeb() {
        return edition == Edition.WEB_PAGE;
    }
    
    final boolean isMail() {
        return edition == Edition.MAIL;
    }
    
    /**
     * Plain start uses PAIR, so the element is written with a closing tag even when it is empty.
     */
    Report start(String tag) {
        return start(tag, TagClose.PAIR);
    }
    
    /**
     * First writes out the parent's opening tag, which marks the parent non-empty, and then pushes
     * the new tag. Its opening markup waits until text, a child or its end, so attributes can
     * still be added.
     */
    Report start(String tag, TagClose closePolicy) {
        writeCurrentTag();
        
        Tag result = new Tag(tag);
        result.setClosePolicy(closePolicy);
        tagStack.push(result);
        return this;
    }
    
    final Writer getWriter() {
        return writer;
    }
    
    /**
     * Throws IllegalStateException when no tag is open, or when the top tag's opening markup is
     * already written. Attributes must follow the start call directly.
     */
    final Report attr(String name, String value) {
        if (tagStack.isEmpty() || tagStack.peek().start) {
            throw new IllegalStateException(
                    "There are no open tags to add attributes too. Markup " +
                            "attributes " + "should only be added " +
                            "immediately after starting a tag.");
        } else if (transcludedPanel && name.startsWith("data-")) {
            // Data attributes are dropped without error in a combined sections panel.
            return this;
        } else {
            attributes.put(name, value);
        }
        
        return this;
    }
    
    /**
     * Closes whatever tag is on top. A name that does not match only logs the mismatch with a
     * stack trace and then closes the top tag anyway. An empty stack makes peek throw.
     */
    final Report end(String tag) {
        Tag t = tagStack.peek();
        
        if (!tag.equals(t.name)) {
            // The exception is thrown and caught only so the log gets a stack trace that points at
            // the caller.
            try {
                throw new Exception();
            } catch (Throwable e) {
                Engineering.log(
                        "mismatched end tag - </" + tag + "> expected, found " +
                                "</" + t.name + ">", e);
            }
        }
        
        // A tag that was never written out gets its opening markup now, and it self-closes if its
        // policy allows an empty tag to do so.
        writeStartTag(t);
        writeEndTag(t);
        tagStack.pop();
        // Clearing here keeps attributes from leaking to the parent, which is now the top tag
        // again.
        attributes.clear();
        
        return this;
    }
    
    /**
     * Runs before any content or child tag. It writes the top tag's opening markup once, with its
     * attributes, and self-closes and pops SELF tags.
     */
    void writeCurrentTag() {
        Tag t;
        if (!tagStack.isEmpty()) {
            t = tagStack.peek();
            if (t.empty && !t.end) {
                // A PAIR or NORMAL tag becomes non-empty here, so it gets ">" and a later closing
                // tag. SELF tags stay empty, so they are written as "/>".
                t.empty = t.getClosePolicy().isAlwaysSelfClosing();
                writeStartTag(t);
                if (t.getClosePolicy().isAlwaysSelfClosing()) {
                    // Because a SELF tag is ended here, meta() followed by another start needs no
                    // explicit end.
                    end(t.name);
                }
            }
        }
        // The map is cleared even when the top tag was written earlier, so attributes added too
        // late never reach the next tag.
        attributes.clear();
    }
    
    /**
     * The start and end guards make this idempotent. A tag that self-closed is marked ended, so
     * writeEndTag skips it.
     */
    void writeStartTag(Tag t) {
        if (!t.end && !t.start) {
            writeTag(t);
            t.end = t.isSelfClosing();
            t.start = true;
        }
    }
    
    /**
     * Writes "<name", then a space and the attributes if there are any, then "/>" or ">" depending
     * on isSelfClosing.
     */
    void writeTag(Tag t) {
        write("<");
        write(t.name);
        
        if (!attributes.isEmpty()) {
            write(" ");
            
            writeAttributes();
        }
        
        if (t.isSelfClosing()) {
            write("/>");
            if (t.getClosePolicy() == TagClose.SELF_WITH_LINEFEED) {
                write("\n");
            }
        } else {
            write(">");
        }
    }
    
    /**
     * Writes nothing for a tag that already self-closed. Otherwise it writes the closing tag, plus
     * a newline for PAIR_WITH_LINEFEED.
     */
    void writeEndTag(Tag t) {
        if (!t.end) {
            write("</" + t.name + ">");
            if (t.getClosePolicy() == TagClose.PAIR_WITH_LINEFEED) {
                write("\n");
            }
            t.end = true;
        }
    }
    
    /**
     * Writes the attributes in insertion order with one space between them. For example, href then
     * type gives href="x.html" type="text/html".
     */
    void writeAttributes() {
        String key, value;
        boolean needsSeparator = false;
        for (Map.Entry<String, String> pair : attributes.entrySet()) {
            key = pair.getKey();
            value = pair.getValue();
            if (needsSeparator) {
                write(" ");
            } else {
                needsSeparator = true;
            }
            writeAttr(key, value);
        }
    }
    
    /**
     * An attribute whose name or value is null is left out entirely, so href(null) writes no href.
     */
    void writeAttr(String key, String value) {
        if (key != null && value != null) {
            write(key);
            write("=");
            write(quotate(value));
        }
    }
    
    /**
     * Puts the value in double quotes after MarkupUtils escapes it as an attribute value.
     */
    static String quotate(String v) {
        return ("\"" + MarkupUtils.escapeAttributeEntities(v) + "\"");
    }
    
    /**
     * An IOException is logged together with the edition and report title, and it is not rethrown.
     * Building continues, and the rest of the output may be incomplete.
     */
    void write(String data) {
        Writer writer = getWriter();
        try {
            writer.write(data);
        } catch (IOException r) {
            final String title = getReportTitle();
            Engineering.log("Writer for Builder failed, edition: " +
                    edition +
                    ", " + title, r);
        }
    }
    
    final Report title() {
        return start("title", TagClose.PAIR_WITH_LINEFEED);
    }
    
    /**
     * Escapes the text as element content. A null string writes nothing, but the pending tag is
     * still written out and marked non-empty.
     */
    final Report text(String string) {
        writeCurrentTag();
        if (string != null) {
            // Removes every U+FE0F variation selector before escaping.
            if (string.contains("\uFE0F")) {
                write(MarkupUtils.escapeElementEntities(
                        Engineering.replaceString(string, "\uFE0F", "")));
            } else {
                write(MarkupUtils.escapeElementEntities(string));
            }
        }
        
        return this;
    }
    
    /**
     * Writes markup unescaped. A null or empty string is a complete no-op and does not even write
     * out the pending tag.
     */
    final Report raw(String text) {
        if (text != null && !text.isEmpty()) {
            writeCurrentTag();
            write(text);
        }
        return this;
    }
    
    final Report a() {
        return start("a");
    }
    
    final Report p() {
        return start("p", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final void address() {
        start("address");
    }
    
    final Report blockquote() {
        return start("blockquote", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final void figcaption() {
        start("figcaption");
    }
    
    final Report details() {
        return start("details", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report summary() {
        return start("summary", TagClose.PAIR_WITH_LINEFEED);
    }
    
    /**
     * The summary text is raw, so the caller must supply markup that is already escaped.
     * summaryRaw below does the same.
     */
    final Report summary(String summary) {
        return start("summary", TagClose.PAIR_WITH_LINEFEED).raw(summary)
                                                            .end("summary");
    }
    
    final Report summaryRaw(String summary) { // for emojis
        return start("summary", TagClose.PAIR_WITH_LINEFEED).raw(summary)
                                                            .end("summary");
    }
    
    /**
     * Every body carries an inline style that sets width and zoom.
     */
    final Report body() {
        return start("body").style("width: device-width; zoom: 1.0;");
    }
    
    final Report h1() {
        return start("h1");
    }
    
    final Report h2() {
        return start("h2");
    }
    
    final Report h3() {
        return start("h3", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report h3(String label) {
        return h3().raw(label).end("h3");
    }
    
    final Report caption() {
        return start("caption", TagClose.PAIR_WITH_LINEFEED);
    }
    
    Report td(String text) {
        return td().text(text).end("td");
    }
    
    final void head() {
        start("head", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report html() {
        return start("html");
    }
    
    final void li() {
        start("li", TagClose.PAIR_WITH_LINEFEED);
    }
    
    /**
     * Meta tags close themselves as soon as anything follows. Calling end("meta") is needed only
     * when nothing else follows.
     */
    final Report meta() {
        return start("meta", TagClose.SELF_WITH_LINEFEED);
    }
    
    final Report div() {
        return start("div", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report article() {
        return start("article", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report script() {
        return start("script", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report label() {
        return start("label", TagClose.PAIR_WITH_LINEFEED);
    }
    
    /**
     * Leaves the label open after its raw text and one space. The caller adds more content and
     * must call end("label").
     */
    final Report labelRaw(String rawString) {
        return start("label", TagClose.PAIR_WITH_LINEFEED).raw(rawString)
                                                          .raw(
                                                                  " "); // Room to breathe for explicit CSS insertion.
    }
    
    /**
     * Writes a complete label containing raw markup.
     */
    final Report labelText(String rawString) {
        return start("label", TagClose.PAIR_WITH_LINEFEED).raw(rawString)
                                                          .end(
                                                                  "label");
    }
    
    final Report output() {
        return start("output");
    }
    
    final Report output(final String string) {
        return output().text(string).end("output");
    }
    
    final Report outputRaw(final String string) {
        return output().raw(string).end("output");
    }
    
    final Report nobr() {
        return start("nobr");
    }
    
    final void button() {
        start("button", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report input() {
        return start("input");
    }
    
    final Report time() {
        return start("time");
    }
    
    final Report style() {
        return start("style", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report table() {
        return start("table", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report thead() {
        return start("thead", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report th() {
        return start("th");
    }
    
    final Report th(String html) {
        return th().raw(html).end("th");
    }
    
    final Report tbody() {
        return start("tbody", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report td() {
        return start("td");
    }
    
    final Report tr() {
        return start("tr", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final Report tfoot() {
        return start("tfoot", TagClose.PAIR_WITH_LINEFEED);
    }
    
    final void ul() {
        start("ul");
    }
    
    final Report span() {
        return start("span");
    }
    
    Report mark() {
        return start("mark");
    }
    
    /**
     * A null value is shown as "N/A". The mark element with its class is used only when
     * highlighting is on and a class is given. Otherwise the value is written raw with no wrapper.
     */
    final Report maybeBuildMark(String markClass, String s) {
        if (s == null) {
            s = "N/A";
        }
        if (!Coeff.settings.publishHighlightFailures() || markClass == null || markClass.isEmpty()) {
            raw(s);
        } else {
            mark().classAndTitle(markClass).raw(s).end("mark");
        }
        return this;
    }
    
    final Report charset(String charset) {
        return attr("charset", charset);
    }
    
    /**
     * Adds a class only when the trimmed classes are non-empty and publishHighlightFailures is on.
     * Published editions also get a title taken from the last class.
     */
    final Report classAndTitle(String classes) {
        if (classes != null) {
            classes = classes.trim();
            if (!classes.isEmpty() && Coeff.settings.publishHighlightFailures()) {
                attr("class", classes);
                if (isWeb() || isMail()) {
                    String titleVar = classes;
                    // For example, "unused edit" split on spaces gives the title "edit". A single
                    // class such as "fail" is used as it is.
                    if (titleVar.contains(" ")) {
                        String[] classNames = Engineering.splitString(classes, " ");
                        titleVar = classNames[classNames.length - 1];
                    }
                    attr("title", titleVar);
                }
            }
        }
        return this;
    }
    
    final Report klass(String klass) {
        if (klass != null && !klass.isEmpty()) {
            attr("class", klass);
        }
        return this;
    }
    
    /**
     * A span of 0 or 1 writes no attribute. For example, 3 writes colspan="3".
     */
    final Report colspan(int cols) {
        return (cols > 1) ? attr("colspan", "" + cols) : this;
    }
    
    final Report runHref(RunLink run) {
        return href(buildHref(run));
    }
    
    /**
     * Builds the run link target for the edition. The first matching case wins, and the last case
     * is an in-page anchor.
     */
    final String buildHref(RunLink ru) {
        String key = ru.databaseKey;
        if (!key.isEmpty()) {
            key += "_";
        } else {
            key = "";
        }
        
        // A mailed combined report without published run reports points into the project report.
        // For example, key "lab" and id 42 give Title.html#run_lab_42.
        if (edition == Edition.MAIL && !Coeff.settings.publishRunReports() && isCombinedTestSectionsReport()) {
            return ru.getProjectReportTitle() + ".html" +
                    "#" + "run_" + key + ru.runId;
        } else {
            // Web pages, and mail that has separate run pages, link to the run report file named
            // after the run's report title.
            if (edition == Edition.WEB_PAGE || (edition == Edition.MAIL && (Coeff.settings.publishRunReports() || isCombinedTestSectionsReport()))) {
                return ru.getRunReportTitle() + ".html";
            }
            
            if (isWebView()) {
                return "app:display_run?run=" + key + ru.runId;
            }
            
            // Mail Run Index.
            if (isMail() && isRunIndex()) {
                return ru.getProjectReportTitle() + ".html" + "#" + "run_" + key + ru.runId;
            }
        }
        // The fallback links to the anchor that buildRunName writes in the same page, for example
        // "#run_42".
        return "#" + "run_" + key + ru.runId;
    }
    
    final Report href(String href) {
        return attr("href", href);
    }
    
    final Report open() {
        return attr("open", "open");
    }
    
    final Report id(String id) {
        return attr("id", id);
    }
    
    final Report onclick(String onclick) {
        return attr("onclick", onclick);
    }
    
    final Report ontoggle(String ontoggle) {
        return attr("ontoggle", ontoggle);
    }
    
    final Report datetime(String datetime) {
        return attr("datetime", datetime);
    }
    
    final Report lang(String lang) {
        return attr("lang", lang);
    }
    
    final Report style(String style) {
        return attr("style", style);
    }
    
    final Report name(String name) {
        return attr("name", name);
    }
    
    final Report content(String content) {
        return attr("content", content);
    }
    
    /**
     * The type attribute on links is kept only for published editions. In-application views leave
     * it off a elements, and every other tag always gets it.
     */
    final Report type(String type) {
        String currentTag = getCurrentTag();
        if ( isPublished() || ! "a".equals(currentTag) ) {
            return attr("type", type);
        }
        return this;
    }
    
    /**
     * Throws EmptyStackException when no tag is open.
     */
    String getCurrentTag() {
        return tagStack.peek().name;
    }
    
    final Report checked() {
        return attr("checked", "checked");
    }
    
    final Report size(String size) {
        return attr("size", size);
    }
    
    final Report value(String value) {
        return attr("value", value);
    }
    
    final void min(String min) {
        attr("min", min);
    }
    
    final void max(String max) {
        attr("max", max);
    }
    
    final void step(String step) {
        attr("step", step);
    }
    
    final Report oninput(String oninput) {
        return attr("oninput", oninput);
    }
    
    final Report onkeyup(String onkeyup) {
        return attr("onkeyup", onkeyup);
    }
    
    /**
     * Writes a label with one of two glyph strings chosen by value, with no class.
     */
    final Report buildBoolean(String label, boolean value) {
        return buildLabelOutput(label,
                value ? "\u2714" : "\u274c");
    }
    
    final Report buildLabelOutput(String label, String outputString) {
        return buildClassLabelOutput(label, null, outputString);
    }
    
    final Report buildOutput(String outputString) {
        return output().text(outputString).end("output");
    }
    
    /**
     * Writes "label value plus" inside a label. The label text is raw, while the value and plus
     * are escaped. A value of exactly "N/A" gets no class and drops the plus.
     */
    final Report buildClassLabelOutputPlus(String label,
                                           String klass,
                                           String outputString,
                                           String plus) {
        boolean isNotApplicable = "N/A".equals(outputString);
        
        label().raw(label);
        if (!label.isEmpty()) {
            raw(" ");
        }
        
        output();
        if (!isNotApplicable) {
            classAndTitle(klass);
        }
        text(outputString).end("output");
        if (!isNotApplicable && plus != null && !plus.isEmpty()) {
            raw(" ");
            text(plus);
        }
        
        end("label");
        
        return this;
    }
    
    /**
     * Does the same as buildClassLabelOutputPlus, except that the value and plus are written raw
     * instead of escaped.
     */
    final Report buildClassLabelOutputPlusRaw(String label,
                                              String klass,
                                              String outputString,
                                              String plus) {
        boolean isNotApplicable = "N/A".equals(outputString);
        
        label().raw(label);
        if (!label.isEmpty()) {
            raw(" ");
        }
        
        output();
        if (!isNotApplicable) {
            classAndTitle(klass);
        }
        raw(outputString).end("output");
        if (!isNotApplicable && plus != null && !plus.isEmpty()) {
            raw(" ").raw(plus);
        }
        
        end("label");
        
        return this;
    }
    
    /**
     * Unlike the Plus variants, this applies the class even to an "N/A" value. classAndTitle
     * ignores a null class.
     */
    final Report buildClassLabelOutput(
            String label,
            String klass,
            String outputString) {
        label().raw(label);
        if (!label.isEmpty()) {
            raw(" ");
        }
        output().classAndTitle(klass);
        text(outputString).end("output");
        end("label");
        
        return this;
    }
    
    /**
     * Only EDIT turns the value into a link. Other editions write a plain label and output, and
     * ignore both klass and link.
     */
    final Report maybeBuildLinkedLabelOutput(String label,
                                             String klass,
                                             String link,
                                             String value) {
        if (edition == Edition.EDIT) {
            buildLinkedLabelOutput(label, klass, link, value);
        } else {
            buildLabelOutput(label, value);
        }
        return this;
    }
    
    /**
     * Outside EDIT, the class is dropped and the unit becomes escaped trailing text.
     */
    final Report maybeBuildLinkedLabelOutputUnit(String label,
                                                 String klass,
                                                 String link,
                                                 String number,
                                                 String unit) {
        if (edition == Edition.EDIT) {
            buildLinkedLabelOutputUnit(label, klass, link, number, unit);
        } else {
            buildClassLabelOutputPlus(label, null, number, unit);
        }
        
        return this;
    }
    
    /**
     * Outside EDIT, the number and unit are written raw. The EDIT link branch still escapes the
     * number and writes the unit raw.
     */
    final Report maybeBuildLinkedLabelOutputUnitRaw(String label,
                                                    String klass,
                                                    String link,
                                                    String number,
                                                    String unit) {
        if (edition == Edition.EDIT) {
            buildLinkedLabelOutputUnit(label, klass, link, number, unit);
        } else {
            buildClassLabelOutputPlusRaw(label, null, number, unit);
        }
        
        return this;
    }
    
    /**
     * The label text is written only when it is non-empty. The link carries the class, and its
     * text is the escaped value inside an output.
     */
    final Report buildLinkedLabelOutput(final String label,
                                        final String klass,
                                        final String link,
                                        String number) {
        label();
        if (!label.isEmpty()) {
            raw(label);
            raw(" ");
        }
        
        output();
        a().classAndTitle(klass)
           .href(link)
           .text(number)
           .end("a");
        end("output");
        end("label");
        
        return this;
    }
    
    /**
     * Like buildLinkedLabelOutput, with the unit written raw after the output but still inside the
     * label.
     */
    final Report buildLinkedLabelOutputUnit(final String label,
                                            final String klass,
                                            final String link,
                                            String number,
                                            String unit) {
        label();
        if (!label.isEmpty()) {
            raw(label);
            raw(" ");
        }
        
        output();
        a().classAndTitle(klass)
           .href(link)
           .text(number)
           .end("a");
        end("output");
        raw(" ").raw(unit);
        end("label");
        
        return this;
    }
    
    /**
     * Returns an empty title here. Published headers and write-failure logs use it.
     */
    String getReportTitle() {
        return "";
    }
    
    /**
     * Null, zero and negative bounds all give "N/A". For example, 12 gives "12".
     */
    String formatLimit(Integer bound) {
        if (bound != null && bound > 0) {
            return "" + bound;
        } else {
            return "N/A";
        }
    }
    
    /**
     * contents runs between the opening and closing div, so it must close every tag it starts.
     */
    void buildButteryBar(Runnable contents) {
        div().klass("buttery_bar");
        contents.run();
        end("div");
    }
    
    boolean isCombinedTestSectionsReport() {
        return transcludedPanel;
    }
    
    Report buildShortUnit() {
        return raw(run.device.getShortUnit());
    }
    
    <T extends Chore.Cargo> List<ReportColumn<T>> buildPropertyTableHeaderRow(
            List<ReportProperty<T>> properties, T first) {
        // Writes one header row. Each property fills its own th cell, using the sample datum, and
        // returns the column that later fills that property's td cells, in the same order.
        List<ReportColumn<T>> columns = new ArrayList<>(properties.size());
        tr();
        ReportColumn<T> column;
        for (ReportProperty<T> property : properties) {
            th().klass("above");
            column = property.buildHeader(this, first);
            columns.add(column);
            end("th");
        }
        end("tr");
        return columns;
    }
    
    /**
     * A failure to flush is ignored, and no log entry is made.
     */
    void flush() {
        try {
            getWriter().flush();
        } catch (IOException ig) {
        }
    }
    
    <T extends Chore.Cargo> Report buildPropTable(final List<ReportProperty<T>> properties,
                                                  final T[] datums,
                                                  final Consumer<Report> captionBuilder) {
        // The first non-null datum is the sample used for the header. If there is none, whether
        // the array is empty or holds only nulls, no table is written at all.
        Stream<T> stream = Arrays.stream(datums);
        T sample = stream.filter(Objects::nonNull)
                          .findFirst()
                          .orElse(null);
        if (sample == null) {    // no displayed rows
            return this;
        }

        final List<ReportColumn<T>> columns;
        // The caption is written after the body, and this style places it above the table.
        table().style("caption-side: top;");
        thead();
        columns = buildPropertyTableHeaderRow(properties, sample);
        end("thead");
        tbody();
        buildPropertyTableRows(columns, datums);
        end("tbody");
        // The caption is optional, and the builder writes its content between caption tags.
        if (captionBuilder != null) {
            caption();
            captionBuilder.accept(this);
            end("caption");
        }
        end("table");
        return this;
    }

    <T extends Chore.Cargo> void buildPropertyTableRows(final List<ReportColumn<T>> columns,
                                                        final T[] datums)
    {
        // Writes one row per array entry, null entries included, each passed as they are to the
        // columns.
        for ( T payload : datums)
            buildPropertyTableRow(columns, payload);
    }

    <T extends Chore.Cargo> void buildPropertyTableRow(final List<ReportColumn<T>> columns,
                                                       final T datum) {
        // Each column writes its cell for this datum inside its own td, in header order.
        tr();
        for (ReportColumn<T> column : columns) {
            td();
            column.buildCell(datum);
            end("td");
        }
        end("tr");
    }
    
    /**
     * Writes an empty span whose aria-label is the target that moveContent and appendContent look
     * for.
     */
    void buildAriaLabel(String label) {
        span().attr("aria-label", label);
        end("span").raw("\n");
    }
    
    /**
     * Builds content in place and, after DOMContentLoaded, copies its HTML into the aria-label
     * target with the same label. The original content stays where it is.
     */
    void buildAndCopyTo(String label, Consumer<Report> selfMaker) {
        // The random suffix tells apart several sources with the same label. It may be negative,
        // for example "_-57".
        String unique = "_" + (new Random().nextInt());
        span().attr("aria-owns", label + unique);
        selfMaker.accept(this);
        end("span");
        // The script is written raw, so label is inserted without escaping.
        raw(
                "<script defer=\"defer\" type=\"text/javascript\">" +
                        "document.addEventListener('DOMContentLoaded', " +
                        "function() { appendContent('" +
                        label + "', '" + unique + "'); });</script>\n");
    }
    
    /**
     * Builds content inside a hidden span, then after DOMContentLoaded moves the node to the
     * aria-label target, where it becomes visible. This needs the moveContent function from
     * buildReportHeader.
     */
    void buildAndMoveTo(String label, Consumer<Report> selfMaker) {
        String unique = "_" + (new Random().nextInt());
        // The outer span stays hidden after the move. Only the inner aria-owns span is moved out
        // of it.
        span().style("display: none;");
        span().attr("aria-owns", label + unique);
        selfMaker.accept(this);
        end("span");
        raw(
                "<script defer=\"defer\" type=\"text/javascript\">" +
                        "document.addEventListener('DOMContentLoaded', " +
                        "function() { moveContent('" +
                        label + "', '" + unique + "'); });</script>\n");
        // Closes the outer hidden span, which is still open after the script is written.
        end("span");
    }
    
    /**
     * These hooks return false here. Overriding one changes isRunIndex, buildRunName and
     * buildHref.
     */
    boolean isProjectReport() {
        return false;
    }
    
    boolean isRunReport() {
        return false;
    }
    
    boolean isSectionPopup() {
        return false;
    }
}
