/*
 * Exposes methods to JavaScript in a WebView, so page controls can change the charted run's
 * comparison with its donor run, join or unjoin donor steps, and save per-section settings. Most
 * work goes through the global app and its chart; main must be set before the methods that use it
 * are called. Calls from JavaScript arrive off the UI thread. setTruncation, saveComparison and
 * confirmJoinRuns' popups post their view work with runOnUiThread, while setCompareOffset and
 * checkGrayRamp repaint directly.
 */
package com.talvalix.planarinfinity;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import static com.talvalix.planarinfinity.Coeff.settings;
import static com.talvalix.planarinfinity.Engineering.convertMetresToFeet;
import static com.talvalix.planarinfinity.Engineering.createJSONObject;
import static com.talvalix.planarinfinity.Engineering.safelyParseDouble;
import static com.talvalix.planarinfinity.MarkupUtils.embiggen;
import static com.talvalix.planarinfinity.SurveyState.app;

@SuppressWarnings("WeakerAccess")
public final class JSInterface {
   /**
    * Used by most methods here for controls, popups and the truncation flag; this class never
    * assigns it.
    */
   @Deprecated
   MainActivity main;

   @JavascriptInterface
   public void setCompareOffset(String compareOffset) {
      Run endDonorRun = app.chart.run.analytics.getAnalyticDonorRun();
      // The offset is checked only when the donor's id is 0 or the run is joinable, and an invalid
      // one then leaves everything unchanged. Otherwise it is stored without the check.
      if((endDonorRun.id == 0 || app.chart.run.analytics.isJoinable)
            && ! main.detectValidOffset(compareOffset)) return;
      endDonorRun.setComparisonOffset(compareOffset);
      // With truncation on, the series are rebuilt to the new offset before the profile is
      // compared again and repainted.
      if(main.truncateResumeRecipientRun) truncateRecipientProfile();
      app.chart.reCompareProfile(0);
      app.chart.repaint(false, false);
   }

   @JavascriptInterface
   public void setTruncation(String truncateRecipientValue) {
      double comparisonOffset = safelyParseDouble(app.chart.run.analytics.getAnalyticDonorRun().compareOffset);
      boolean truncate = "true".equals(truncateRecipientValue);
      // Truncation needs a nonzero offset: with offset 0 and "true", the resume controls are
      // rebuilt, a red status appears and the flag is left as it was. Any value other than "true"
      // turns truncation off.
      if(comparisonOffset == 0.0 && truncate) {
         app.runOnUiThread(() -> {
            main.buildResumeControls();
            app.setRedStatusBar("Set a positive Offset to truncate a Run.");
         });
         return;
      }
      app.runOnUiThread(() -> {
         main.truncateResumeRecipientRun = truncate;
         truncateRecipientProfile();
         app.chart.chartArea.repaint();
      });
   }

   /**
    * Rebuilds both chart series from the run's steps. With truncation on and an offset of 12.5,
    * steps 0 to 12 are kept; with it off, every step is pushed.
    */
   public void truncateRecipientProfile() {
      LiveProfileChart chart = app.chart;
      double comparisonOffset = safelyParseDouble(chart.run.analytics.getAnalyticDonorRun().compareOffset);
      chart.longitudinalXYSeries.clear();
      chart.transverseXYSeries.clear();
      for(int index = 0; index < chart.run.steps.length; index++) {
         if(index < comparisonOffset || ! main.truncateResumeRecipientRun) {
            chart.pushStepIntoXYSeries(chart.run.steps[index]);
         }
      }
   }

   @JavascriptInterface
   public void saveComparison() {
      Run.Analytics analytics = app.chart.run.analytics;
      main.runOnUiThread(() -> {
         // confirmJoinRuns is passed as a callback; a null status means success and refreshes the
         // statistics, while any other string is shown in red.
         String status = analytics.saveDonorComparison(this::confirmJoinRuns);
         if(status == null) app.chart.refreshStatistics();
         else app.setRedStatusBar(status);
      });
   }

   void confirmJoinRuns() {
      Run recipientRun = app.chart.run;
      Run.Analytics analytics = recipientRun.analytics;
      Run donorRun = recipientRun.analytics.getAnalyticDonorRun();
      // One path either joins or unjoins: a donor not yet joined is offered for donating steps,
      // and a joined one for removing them.
      if(! recipientRun.isJoined(donorRun)) {
         String popup = "Donate Steps from " + embiggen(donorRun.name) + " into "
               + embiggen(recipientRun.name) + "?";
         main.joinRunConfirmation.popUp(popup, ignored -> {
            Run chartedRun = app.chart.run;
            // The donor in use before the change is captured so the comparison can be restored
            // after the run is reloaded.
            Run originalComparison = chartedRun.getDonorRun();
            analytics.joinRuns();
            reprofileRun();
            if(originalComparison != null) app.chart.compareProfile(originalComparison);
            return true;
         });
      } else {
         String popup = "Remove Steps in " + embiggen(donorRun.name) + " from "
               + embiggen(recipientRun.name) + "?";
         main.unjoinRunConfirmation.popUp(popup, ignored -> {
            Run chartedRun = app.chart.run;
            Run originalComparison = chartedRun.getDonorRun();
            recipientRun.analytics.unjoinRuns();
            reprofileRun();
            if(originalComparison != null) app.chart.compareProfile(originalComparison);
            return true;
         });
      }
   }

   void reprofileRun() {
      Run checkRun = new RunHandle(app.chart.run).loadRun();
      // Reloading from the run's handle picks up the changed steps; if the load returns null, the
      // chart is left as it was.
      if(checkRun != null) app.profileRun(checkRun);
   }

   @JavascriptInterface
   public void setThreshold(String runHandle, String threshold) {
      // The handle gives the project, surface and section whose first stash receives the
      // threshold; an unknown handle or a missing stash does nothing.
      Project handleProject = new RunHandle(runHandle).getProject();
      if(handleProject == null) return;
      SectionStash sectionStash = DataAccessObject.getFirstSectionStash(handleProject.project,
            handleProject.surface, handleProject.section);
      if(sectionStash != null) {
         // The stash JSON is parsed, updated under one key and written back as text for the same
         // section id.
         JSONObject savedSettings = createJSONObject(sectionStash.json);
         Engineering.putDouble(savedSettings, "Isopleth Elevation Threshold",
               safelyParseDouble(threshold));
         sectionStash.dao.putRunStash(sectionStash.sectionId, savedSettings.toString());
      }
   }

   @JavascriptInterface
   public void checkGrayRamp(boolean value) {
      settings.putGrayComparisonRamp(value);
      // Donor colors are reset after the setting is stored and before the repaint, so the new ramp
      // shows at once.
      main.chart.setDonorColors();
      main.chart.repaint(false, false);
      main.chart.refreshStatistics();
   }

   @JavascriptInterface
   public void setShortGapSpacing(String section, String shortGapSpacing) {
      // Here the section string alone picks the stash, unlike setThreshold, which parses a run
      // handle. The entry passes through safelyParseDouble and is converted from metres to feet
      // before saving.
      SectionStash sectionStash = DataAccessObject.getFirstSectionStash(section);
      if(sectionStash != null) {
         JSONObject savedSettings = createJSONObject(sectionStash.json);
         Engineering.putDouble(savedSettings, "Short Gap Spacing", convertMetresToFeet(safelyParseDouble(shortGapSpacing)));
         sectionStash.dao.putRunStash(sectionStash.sectionId, savedSettings.toString());
      }
   }

   @JavascriptInterface
   public void setLongGapSpacing(String section, String longGapSpacing) {
      // Same pattern as the short gap spacing, saved under its own key.
      SectionStash sectionStash = DataAccessObject.getFirstSectionStash(section);
      if(sectionStash != null) {
         JSONObject savedSettings = createJSONObject(sectionStash.json);
         Engineering.putDouble(savedSettings, "Long Gap Spacing", convertMetresToFeet(safelyParseDouble(longGapSpacing)));
         sectionStash.dao.putRunStash(sectionStash.sectionId, savedSettings.toString());
      }
   }
}
